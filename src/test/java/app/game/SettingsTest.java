/*
 * Logs in through a Device and checks several things end to end. Option toggles must reach the
 * server and the local prefs and survive a restart. The info filter must hide world-chat info
 * lines. A banner with a countdown and a picture must come and then go. Keep-alive and autosave
 * must reach the server. settings() and until() drive the game and wait on it, and the tester
 * account on the shared server is reset after each test.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.GameServer;

/** Settings (options box), notices and keep-alive, through the app and the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    GameServer server;
    Device device;

    @Before
    public void servers() throws Exception {
        server = Device.servers();
    }

    @After
    public void restore() {
        // The server is shared across tests, so the account's settings and counters are put back
        // for the next test.
        GameServer.Account tester = server.accounts.get("tester");
        tester.settings = "1,1,1,1";
        tester.saves = 0;
        tester.lastSeen = 0;
        if (device != null)
            device.close();
    }

    void login() throws Exception {
        device = new Device();
        device.login("tester", "secret1");
        assertEquals(device.screen(), 1, device.game.phase);
    }

    /** Opens the options box, taps the given toggles (0-6, 30 virtual px apart) and accepts. */
    void settings(int... toggles) throws Exception {
        // Unlike NpcTest's helpers, these taps are raw screen pixels; the options box must be open
        // as menuMode 15 before any toggle.
        device.step("tap 820 460");
        assertEquals(15, device.game.menuMode);
        for (int t : toggles)
            device.step("tap 212 " + Math.round((105 + 30 * t) * 1.25f));
        device.step("tap 375 400");
        assertEquals(0, device.game.menuMode);
    }

    /** Frames until the condition holds, at most about ten seconds. */
    void until(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // On the deadline it stops without failing; the caller's assertion reports the result.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            device.frames(5);
    }

    @Test
    public void musicTurnedOffIsSavedAndStaysOffAfterARestart() throws Exception {
        login();
        settings(4);
        assertFalse(device.game.prefs.getBoolean("music", true));
        assertFalse(device.game.boardState.musicPlaying);
        // Only the connection is closed, not device.close(), so the saved login stays and the new
        // Device reaches phase 1 on its own.
        device.game.analytics.connection.close();
        device = new Device();
        device.settle();
        assertEquals(device.screen(), 1, device.game.phase);
        device.step("tap 820 460");
        // Toggle 4 is still off after the restart, while toggle 5 is still on.
        assertFalse(device.game.hud.options[4]);
        assertTrue(device.game.hud.options[5]);
    }

    @Test
    public void theInfoFilterHidesTheWorldChannelsInfoLines() throws Exception {
        login();
        device.step("tap 687 249"); // chats
        device.step("tap 687 299"); // world
        device.step("type one");
        device.step("key ENTER");
        until(() -> device.game.hud.worldLog.contains("heard you"));
        assertTrue(device.game.hud.worldLog, device.game.hud.worldLog.contains("heard you"));
        settings(3);
        assertEquals("1,1,1,0", server.accounts.get("tester").settings);
        assertFalse(device.game.prefs.getBoolean("info", true));
        device.step("type two");
        device.step("key ENTER");
        device.frames(30);
        String log = device.game.hud.worldLog;
        assertTrue(log, log.contains("two"));
        // indexOf equals lastIndexOf, and the earlier assert proves "heard you" is present, so it
        // occurs once: nothing after "two" added another.
        assertEquals(log, log.indexOf("heard you"), log.lastIndexOf("heard you"));
    }

    @Test
    public void bannerCountdownAndPictureAreShownAndThenGo() throws Exception {
        login();
        server.announce("Restart soon", 2, "misc_b.png");
        until(() -> device.game.menuMode == 21);
        assertEquals(21, device.game.menuMode);
        assertEquals("Restart soon", device.game.messageText);
        assertTrue(device.screen(), device.texts().contains("Restart soon"));
        assertTrue(device.screen(), device.texts().stream().anyMatch(t -> t.startsWith("Restart soon ")));
        device.step("tap 424 309"); // the picture's close button
        assertEquals(0, device.game.menuMode);
        // Closing the picture leaves the banner up. It goes only when statusTimer and messageText
        // run out, and 2 more frames redraw, since texts() holds only the last frame.
        until(() -> device.game.hud.statusTimer == 0 && "".equals(device.game.messageText));
        device.frames(2);
        assertEquals("", device.game.messageText);
        assertFalse(device.screen(), device.texts().contains("Restart soon"));
        assertFalse(device.screen(), device.texts().stream().anyMatch(t -> t.startsWith("Restart soon")));
    }

    @Test
    public void keepAliveIsAnsweredAndTheAutosaveRuns() throws Exception {
        login();
        server.keepAlive();
        until(() -> server.accounts.get("tester").lastSeen > 0);
        assertTrue(server.accounts.get("tester").lastSeen > 0);
        assertTrue(device.game.hud.saveTimer > 0);
        device.game.hud.saveTimer = 101; // skips the wait to the next save (every 100 ticks of 250 ms)
        until(() -> server.accounts.get("tester").saves > 0);
        // Exactly one save: the raised timer fires once, and the wait stops at the first save.
        assertEquals(1, server.accounts.get("tester").saves);
    }
}
