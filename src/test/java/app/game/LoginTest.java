/*
 * Robolectric login tests against the test servers. Each test makes its own Device through login,
 * and the checks read MainGame's phase (0 login screen, 1 in game, 7 update, 9 retry dialog) and
 * the texts on screen. Some tests change the server's version and busy flags, and restore puts
 * them back so every test starts from the same server state.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    GameServer server;
    Device device;

    @Before
    public void servers() throws Exception {
        server = Device.servers();
    }

    @After
    public void restore() {
        // The web host and the game server both go back to version 0022, the version the other
        // tests assume.
        Device.web.version = server.version = "0022";
        server.busy = false;
        // device is null when a test never logged in.
        if (device != null)
            device.close();
    }

    Device login(String name, String password) throws Exception {
        device = new Device();
        device.login(name, password);
        return device;
    }

    /** Taps the phase 9 dialog's button with the given id ("2" retry, "3" back). */
    void tapDialogButton(String id) throws Exception {
        MainGame game = device.game;
        for (int i = 0; i < game.hud.getSelectionIds().length; i++)
            if (game.hud.getSelectionIds()[i].equals(id)) {
                // Virtual points are scaled into device pixels by Device.WIDTH over twice
                // baseWidth.
                float scale = (float) Device.WIDTH / (game.baseWidth * 2);
                // The tap lands 35 px right of the slot's offset, and 46 px below baseHeight (-113
                // + 159).
                int x = game.baseWidth - 153 + game.hud.getSlotOffsets()[i] + 35;
                device.step("tap " + (int) (x * scale) + " " + (int) ((game.baseHeight - 113 + 159) * scale));
            }
    }

    @Test
    public void knownAccountEntersTheGameOnTheServersMap() throws Exception {
        login("tester", "secret1");
        assertEquals(device.screen(), 1, device.game.phase);
        assertEquals(1, device.game.currentMap);
        assertEquals(10, device.game.boardState.mapWidth);
        assertEquals(8, device.game.boardState.mapHeight);
        assertEquals(3, device.game.tileX);
        assertEquals(4, device.game.tileY);
        // The avatar's frame buffer is drawn at 40% alpha; the batch's tint is white again after it.
        assertEquals(1f, device.game.batch.getColor().a, 0f);
    }

    @Test
    public void wrongPasswordShowsTheServersText() throws Exception {
        login("tester", "wrong99");
        assertEquals(0, device.game.phase);
        assertTrue(device.screen(), device.texts().contains("Wrong name or password."));
    }

    @Test
    public void noServerGivesTheRetryScreenAndRetryConnects() throws Exception {
        server.stop();
        try {
            login("tester", "secret1");
            assertEquals(9, device.game.phase);
            assertTrue(device.screen(), device.texts().contains("Connection Error, retry?"));
        } finally {
            // The server restarts in finally, so a failed assertion does not leave it down for
            // later tests.
            server.start();
        }
        tapDialogButton("2");
        // settle lets the retry's connection and login play out.
        device.settle();
        assertEquals(device.screen(), 1, device.game.phase);
    }

    @Test
    public void aBusyServerGivesItsScreenAndRetryConnects() throws Exception {
        server.busy = true;
        login("tester", "secret1");
        assertEquals(9, device.game.phase);
        assertTrue(device.screen(), device.texts().contains("Server busy, please try again."));
        server.busy = false;
        tapDialogButton("2");
        device.settle();
        assertEquals(device.screen(), 1, device.game.phase);
    }

    @Test
    public void logoutReturnsToTheLoginScreen() throws Exception {
        login("tester", "secret1");
        // This tap opens the logout menu, menu mode 15, and the next tap confirms it.
        device.step("tap 820 460");
        assertEquals(15, device.game.menuMode);
        device.step("tap 250 400");
        assertEquals(0, device.game.phase);
        assertTrue(device.screen(), device.texts().contains("Username:"));
    }

    @Test
    public void savedLoginLogsInByItselfOnTheNextStart() throws Exception {
        login("tester", "secret1");
        // The connection is closed without logging out, so the saved login stays for the next
        // Device, which then logs in with no input.
        device.game.analytics.connection.close();
        device = new Device();
        device.settle();
        assertEquals(device.screen(), 1, device.game.phase);
        assertEquals("tester", device.game.loginScreen.username);
    }

    @Test
    public void anotherServerVersionShowsTheUpdateScreen() throws Exception {
        // A server version other than the client's sends the game to the update screen, phase 7.
        server.version = "0023";
        login("tester", "secret1");
        assertEquals(7, device.game.phase);
    }
}
