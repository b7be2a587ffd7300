/*
 * Turns stack traces into text: either the current thread's frames one per line, or a throwable's
 * printStackTrace output with its causes.
 */
package com.yh.dunno.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceHelper {

    public static String fromCurrentThread() {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            builder.append(element).append('\n');
        }
        return builder.toString();
    }

    public static String fromThrowable(final Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
