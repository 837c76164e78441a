/*
 * Starts the app with no server and checks that it opens on the login screen in phase 0 and takes
 * typed text into its username.
 */
package com.dhexdev.ahlos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    @Test
    public void startsOnTheLoginScreenAndTakesTheTypedName() throws Exception {
        Device device = new Device();
        assertEquals(0, device.game.phase);
        assertTrue(device.screen(), device.texts().contains("Username:"));
        device.step("type tester");
        assertEquals("tester", device.game.loginScreen.username);
        // The typed name is drawn with a trailing '|'.
        assertTrue(device.screen(), device.texts().contains("tester|"));
    }
}
