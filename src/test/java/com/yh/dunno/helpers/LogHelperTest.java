/*
 * Checks how LogHelper sends log entries to the test server. Info messages are sent only if one of
 * their modules is enabled in StaticHelper.modules, and they go out in groups of ten. An error is
 * sent at once, and it also sends the info messages queued before it. serverLogs filters the
 * server's received entries by message prefix, holding the server's lock.
 */
package com.yh.dunno.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.JsonNode;
import com.yh.dunno.AppTest;
import com.yh.dunno.enums.LogModule;

import org.junit.Test;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

public class LogHelperTest extends AppTest {

    private static List<JsonNode> serverLogs(String prefix) {
        synchronized (server) {
            return server.logs.stream().filter(log -> log.get("message").asText().startsWith(prefix))
                    .collect(Collectors.toList());
        }
    }

    @Test
    public void infoOfChosenModulesGoesInBatchesOfTenAndErrorsAtOnce() throws InterruptedException {
        // The error sends now whatever earlier tests left queued, so it does not count toward this
        // test's group of ten.
        LogHelper.error("flush what earlier tests queued", null);
        // Only SHARING is enabled, so the CAMERA messages below are expected never to be sent.
        StaticHelper.modules = EnumSet.of(LogModule.SHARING);
        // Nine enabled messages stay below ten, so nothing should go out yet.
        for (int i = 0; i < 9; i++) {
            LogHelper.info("share " + i, EnumSet.of(LogModule.SHARING));
            LogHelper.info("camera " + i, EnumSet.of(LogModule.CAMERA));
        }
        // The pause gives a wrong early send time to arrive before the test checks that none did.
        Thread.sleep(300);
        assertTrue(serverLogs("share").isEmpty());

        // The tenth message carries two modules; one enabled module is enough to queue it, and it
        // fills the group of ten.
        LogHelper.info("share 9", EnumSet.of(LogModule.SHARING, LogModule.CAMERA));
        waitUntil(() -> serverLogs("share").size() == 10);
        // Modules are sent as the bit field toBitField makes from the message's module set.
        assertEquals(LogModule.toBitField(EnumSet.of(LogModule.SHARING, LogModule.CAMERA)),
                serverLogs("share 9").get(0).get("modules").asLong());

        // A single info message queued just before the error must be sent along with it.
        LogHelper.info("share 10", EnumSet.of(LogModule.SHARING));
        LogHelper.error("boom", new IllegalStateException("broken"));
        waitUntil(() -> serverLogs("boom").size() == 1);
        JsonNode error = serverLogs("boom").get(0);
        assertEquals("error", error.get("severity").asText());
        assertTrue(error.get("details").asText().contains("IllegalStateException: broken"));
        assertEquals(1, serverLogs("share 10").size());
        assertTrue(serverLogs("camera").isEmpty());
        // The error's message must also be in Crashlytics.messages.
        assertTrue(Crashlytics.messages.contains("boom"));
    }
}
