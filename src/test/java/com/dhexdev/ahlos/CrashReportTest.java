/*
 * Sends the client a message it cannot decrypt, then one its handler fails on. Both must be logged
 * under the ACRA tag while the game stays in phase 1.
 */
package com.dhexdev.ahlos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void anUndecryptableMessageIsReportedAndTheGameGoesOn() throws Exception {
        Device.servers();
        Device device = new Device();
        device.login("tester", "secret1");
        Device.server.sendRaw("tester", "not under the key");
        device.frames(20);
        // ShadowLog keeps every log line of the test, so the check needs no exact timing.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals("ACRA") && l.msg.contains("received cant decrypt")));
        assertEquals(1, device.game.phase);
        // 076 always fails in the handler: reported, and the game goes on.
        Device.server.tell("tester", "076");
        device.frames(20);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals("ACRA") && l.msg.contains("received 076")));
        assertEquals(1, device.game.phase);
        device.close();
    }
}
