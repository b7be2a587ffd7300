/*
 * Static bit-flag operations on ints: set, clear, toggle, test and mask.
 */
package com.yh.dunno.helpers;

public class BitHelper {

    public static int setFlag(final int flags, final int flag) {
        return flags | flag;
    }

    public static int unsetFlag(final int flags, final int flag) {
        return flags & ~flag;
    }

    public static int flip(final int flags, final int flag) {
        return flags ^ flag;
    }

    /**
     * True only when every bit of flag is present. For example, flags 0b0101 and flag 0b0110 give
     * 0b0100, which differs from flag, so the result is false. A zero flag always yields true.
     */
    public static boolean isFlagSet(final int flags, final int flag) {
        final int p = flags & flag;
        return p == flag;
    }

    public static int mask(final int flags, final int mask) {
        final int result = flags & mask;
        return result;
    }
}
