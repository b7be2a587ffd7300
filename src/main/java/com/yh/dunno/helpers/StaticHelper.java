/*
 * Process-wide mutable globals shared by the helpers: context, injector, version and device ids,
 * enabled log modules and user id. context and injector stay null until assigned, and the helpers
 * use them without checks.
 */
package com.yh.dunno.helpers;

import android.content.Context;

import com.google.inject.Injector;
import com.yh.dunno.enums.LogModule;

import java.util.EnumSet;

public class StaticHelper {

    public static Context context;
    public static Injector injector;
    public static String versionName = "not set";
    public static String deviceId = "not set";
    /**
     * LogHelper.info queues only entries whose modules intersect this set.
     */
    public static EnumSet<LogModule> modules = EnumSet.of(LogModule.INIT);
    public static String userId;
}
