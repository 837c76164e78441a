/*
 * Robolectric tests that drive the registration dialog on a Device against the test servers, page
 * by page. toSignIn opens the dialog and agrees, then waits for the web host's answer to the
 * sign-in; toAccount continues and types the password twice. The tests check the dialog's page,
 * the account the GameServer stored, a login with the new account, and the refusals on pages 2 and
 * 3. Device.web.busy is static and shared between tests, so close clears it.
 */
package app.assets;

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

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    GameServer server;
    Device device;

    @Before
    public void servers() throws Exception {
        // Device.servers starts the servers and returns the game server, whose accounts map the
        // tests read back.
        server = Device.servers();
        device = new Device();
    }

    @After
    public void close() {
        Device.web.busy = false;
        device.close();
    }

    /** Register (bottom left), then "I Agree": page 2, where the sign-in window answers. */
    void toSignIn(String email) throws Exception {
        // The sign-in window reports this address; null makes it report no account.
        device.email = email;
        device.step("tap 60 460");
        assertEquals(1, device.game.activeDialog.page);
        device.step("tap 720 455");
        // Signed in: the account's details (over HTTPS), then its picture, come from the web host.
        for (int i = 0; i < 200 && email != null && !device.labels().contains("Continue"); i++)
            device.frames(1);
        // The wait allows 200 frames and is skipped for a null address, since no answer comes;
        // either way the dialog must still be on page 2.
        assertEquals(2, device.game.activeDialog.page);
    }

    /** Continue to page 3 (the name comes from the e-mail), the password twice, then Register. */
    void toAccount(String password) throws Exception {
        device.step("tap 720 455");
        assertEquals(3, device.game.activeDialog.page);
        // The two taps focus the first and then the second password field before each one is typed
        // into.
        device.step("tap 400 150");
        device.step("type " + password);
        device.step("tap 400 194");
        device.step("type " + password);
        device.step("tap 720 455");
        device.frames(10);
    }

    @Test
    public void newAccountIsRegisteredPageByPageAndLogsIn() throws Exception {
        toSignIn("new.player@gmail.com");
        assertTrue(device.screen(), device.labels().contains("new.player@gmail.com"));
        // 14 characters: the form allows up to 20. The first check fails (503): Register works again.
        Device.web.busy = true;
        toAccount("longpassword99");
        // requestPending clears once the refused check has come back; the dialog must then still
        // be on page 3.
        for (int i = 0; i < 200 && device.game.activeDialog.requestPending; i++)
            device.frames(1);
        assertEquals(3, device.game.activeDialog.page);
        Device.web.busy = false;
        // The same Register tap now goes through, because busy was cleared first.
        device.step("tap 720 455");
        device.frames(10);
        assertEquals(device.screen(), 4, device.game.activeDialog.page);
        device.step("tap 400 106");
        device.step("type Neo Hero");
        device.step("tap 720 455");
        device.frames(10);
        assertEquals(device.screen(), 5, device.game.activeDialog.page);
        // The account is stored under the part of the address before the @.
        assertEquals("Neo Hero", server.accounts.get("new.player").character);
        device.step("tap 720 455");
        assertEquals(0, device.game.phase);

        device.login("new.player", "longpassword99");
        assertEquals(device.screen(), 1, device.game.phase);
        assertEquals("Neo Hero", device.game.player.title);
        // A new character's first map welcomes it.
        assertEquals(40, device.game.currentMap);
        assertEquals(3, device.game.menuMode);
        assertTrue(device.screen(), device.texts().contains("Drag your character in any direction to move."));
    }

    @Test
    public void signedOutStaysOnPage2AndATakenNameIsRefusedOnPage3() throws Exception {
        toSignIn(null);
        device.frames(10);
        assertEquals(2, device.game.activeDialog.page);
        assertFalse(device.screen(), device.labels().contains("Continue"));
        // This tap leaves the dialog and returns to the login screen, phase 0.
        device.step("tap 130 455");
        assertEquals(0, device.game.phase);

        // The tester account already exists on the GameServer, so page 3 stays open with the
        // refusal.
        toSignIn("tester@gmail.com");
        toAccount("secret99");
        assertEquals(3, device.game.activeDialog.page);
        assertTrue(device.screen(), device.labels().contains("This username is not available. Please pick up another."));
    }
}
