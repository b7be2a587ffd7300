/*
 * Writes to logcat and queues error entries and selected info entries as LogItems, sending the
 * queue through IDataAccessor.sendLog. An error flushes at once, together with everything pending.
 * Info is queued only when its modules overlap StaticHelper.modules, and debug goes to logcat
 * only. The static block resolves the accessor from StaticHelper.injector when the class loads, so
 * the injector must be set before LogHelper is first used.
 */
package com.yh.dunno.helpers;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.models.LogItem;
import com.yh.dunno.services.IDataAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class LogHelper {

    private static final String TAG = "dunno";
    private static final String ERROR = "error";
    private static final String INFO = "info";

    private static IDataAccessor dataAccessor;
    /**
     * The queue is flushed once it holds this many items.
     */
    private static int logInfoQueueBeforeSending = 10;
    private static List<LogItem> logQueue;

    static {
        dataAccessor = StaticHelper.injector.getInstance(IDataAccessor.class);
        logQueue = new ArrayList<>();
    }

    public static void debug(final String message) {
        // The tag includes the thread name, so interleaved logs can be told apart.
        Log.d(TAG + ": " + Thread.currentThread().getName(), message);
    }

    public static void error(final String message, final Exception ex) {
        Log.e(TAG + ": " + Thread.currentThread().getName(), message);
        final String stackTrace;
        final String exception;
        if (ex == null) {
            exception = "";
            // Without an exception, the current thread's stack is recorded so the call site is
            // still known.
            stackTrace = "ST: " + StackTraceHelper.fromCurrentThread();
        } else {
            exception = ex.toString();
            stackTrace = StackTraceHelper.fromThrowable(ex);
        }
        final String messageText = exception + "::" + stackTrace;
        // Error items carry a module bit field of 0.
        final LogItem logItem = new LogItem(ERROR, message, messageText, 0L);
        addLogToQueue(logItem);
        Crashlytics.log(message);
    }

    public static void info(final String message, final EnumSet<LogModule> logModules) {
        Log.i(TAG + ": " + Thread.currentThread().getName(), message);
        // For example, if modules is {INIT} and logModules is {USER_POSTS}, the sets are disjoint
        // and the message only goes to logcat.
        boolean isDisjoined = Collections.disjoint(StaticHelper.modules, logModules);
        if (!isDisjoined) {
            long bitField = LogModule.toBitField(logModules);
            final LogItem logItem = new LogItem(INFO, message, null, bitField);
            addLogToQueue(logItem);
        }
    }

    /**
     * Synchronized so concurrent callers can't interleave an add with a flush.
     */
    private static synchronized void addLogToQueue(final LogItem logItem) {
        logQueue.add(logItem);
        final String summary = "LogHelper.addLogToQueue: add log item to queue. total queue = " + logQueue.size();
        debug(summary);
        boolean shouldSend =
                logQueue.size() >= logInfoQueueBeforeSending || ERROR.equals(logItem.severity);
        if (logQueue.size() >= logInfoQueueBeforeSending) {
            debug("LogHelper.addLogToQueue: log is full. sending logs to server");
        }
        if (ERROR.equals(logItem.severity)) {
            debug("LogHelper.addLogToQueue: got error log. sending logs to server");
        }
        if (shouldSend) {
            dataAccessor.sendLog(logQueue);
            // The list that was sent is replaced rather than cleared, so later adds don't touch
            // the object handed to sendLog.
            logQueue = new ArrayList<>();
        }
    }
}
