/*
 * Checks that LogModule sets convert to a long with one bit per module and back again. A null set
 * gives 0, and a set bit that matches no module is dropped.
 */
package com.yh.dunno.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.EnumSet;

public class LogModuleTest {

    @Test
    public void setsPackIntoOneBitEachAndBack() {
        // 17 is 1 + 16, so exactly bits 0 and 4 are set.
        assertEquals(17L, LogModule.toBitField(EnumSet.of(LogModule.INIT, LogModule.VOTING)));
        assertEquals(0L, LogModule.toBitField(null));
        assertEquals(EnumSet.of(LogModule.INIT, LogModule.VOTING), LogModule.fromBitField(17L));
        // Bit 40 matches no module, so only PERMISSIONS, from bit 13, comes back.
        assertEquals(EnumSet.of(LogModule.PERMISSIONS), LogModule.fromBitField((1L << 13) | (1L << 40)));
        assertEquals(EnumSet.allOf(LogModule.class),
                LogModule.fromBitField(LogModule.toBitField(EnumSet.allOf(LogModule.class))));
    }
}
