/*
 * Gives each logging module its own bit in a long, so a set of modules can be kept as one number.
 * fromBitField and toBitField convert between that number and a set.
 */
package com.yh.dunno.enums;

import java.util.EnumSet;
import java.util.Set;

public enum LogModule {
    /**
     * Bits 0 to 13 each belong to one module; a new module needs the next unused shift.
     */
    INIT(1L << 0),
    FEED(1L << 1),
    FEED_PREP(1L << 2),
    POSTING(1L << 3),
    VOTING(1L << 4),
    USER(1L << 5),
    NOTIFICATIONS(1L << 6),
    USER_POSTS(1L << 7),
    CAMERA(1L << 8),
    RESOURCES(1L << 9),
    SHARING(1L << 10),
    STORAGE(1L << 11),
    CONNECTION(1L << 12),
    PERMISSIONS(1L << 13)
    ;

    private final long value;

    LogModule(long value) {
        this.value = value;
    }

    public long getValue() { return value; }

    public static EnumSet<LogModule> fromBitField(long bitField) {
        EnumSet<LogModule> modules = EnumSet.noneOf(LogModule.class);

        for (LogModule module : LogModule.values()) {
            long logModuleValue = module.getValue();
            // A module is kept when its bit is set; 65 (bits 0 and 6) gives INIT and
            // NOTIFICATIONS, and bits above 13 are ignored.
            if ((logModuleValue & bitField) == logModuleValue)
                modules.add(module);
        }

        return modules;
    }

    public static long toBitField(Set<LogModule> modules) {
        long bitField = 0;
        for (LogModule module: LogModule.values()) {
            // A null set yields 0.
            if (modules == null || !modules.contains(module))
                continue;
            long logModuleValue = module.getValue();
            bitField |= logModuleValue;
        }

        return bitField;
    }
}
