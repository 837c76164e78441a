/*
 * Robolectric tests that log in as tester and then work the chat and player-list screens through
 * Device input steps. They cover typed lines in the local, world and whisper channels, the online
 * and friends lists with an unfriend confirmation, and the inspect panel for the Helper. Helpers
 * turn panel button indexes and actor positions into screen taps. view joins the stage's labels so
 * that assertions can match lines that follow each other.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

/** Chat, the player lists and inspecting a player, through the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    Device device;

    @Before
    public void login() throws Exception {
        // The servers must be running before the Device is created, since its login connects to
        // them.
        Device.servers();
        device = new Device();
        device.login("tester", "secret1");
    }

    @After
    public void close() {
        device.close();
    }

    /** Taps button i (0-4 from the top) of the side panel shown. */
    void sideButton(int i) throws Exception {
        // Buttons are 40 virtual pixels apart starting at y 199, scaled by 1.25 to screen pixels:
        // button 0 is at y 248 and button 4 at y 448.
        device.step("tap 690 " + (int) ((384 - 185 + i * 40) * 1.25f));
    }

    /** Holds the stand-in's player "Helper" (on screen at 460,170) for over 2 s: panel 1 selects them. */
    void selectHelper() throws Exception {
        device.step("down 460 170");
        device.frames(110);
        device.step("up 460 170");
    }

    /** The chat view and the player lists: the labels on the stage, one a line. */
    String view() {
        // The trailing newline lets a match such as "Helper\ntester\n" hold for the last label as
        // well.
        return String.join("\n", device.labels()) + "\n";
    }

    /** Taps the first button of the list row with this name (in the friends list: unfriend). */
    void tapRowButton(String name) throws Exception {
        Actor a = device.game.stage.getRoot().findActor(name);
        // The point 13 px into the row and halfway up goes from local to stage to screen
        // coordinates, so the tap follows the row wherever the list has placed it.
        Vector2 v = device.game.stage.stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(13, a.getHeight() / 2)));
        device.step("tap " + (int) v.x + " " + (int) v.y);
    }

    @Test
    public void linesTypedInEachChannelComeBackIntoTheChatView() throws Exception {
        // Managed textures are counted first so the speech bubbles' textures can be measured
        // against this base.
        int textures = Texture.getNumManagedTextures();
        device.step("type hello there");
        device.step("key ENTER");
        device.frames(10);
        assertTrue(view(), view().contains("tester: hello there\nHelper: You said: hello there"));
        // The two speech bubbles' textures are freed once the bubbles expire.
        assertEquals(textures + 2, Texture.getNumManagedTextures());
        // Up to 1000 frames are allowed for both bubbles to expire.
        for (int i = 0; i < 1000 && Texture.getNumManagedTextures() > textures; i++)
            device.frames(1);
        assertEquals(textures, Texture.getNumManagedTextures());

        sideButton(0);
        sideButton(1);
        device.step("type world hi");
        device.step("key ENTER");
        device.frames(10);
        // Buttons 0 and then 1 switch the chat to the world channel, which hud.mode 1 records.
        assertEquals(1, device.game.hud.mode);
        assertTrue(view(), view().contains("tester: world hi\n0 players heard you on the world channel."));

        selectHelper();
        // With the Helper selected, button 0 starts a whisper to it, as targetName shows.
        sideButton(0);
        device.step("type psst");
        device.step("key ENTER");
        device.frames(10);
        assertEquals("Helper", device.game.hud.targetName);
        assertTrue(view(), view().contains("tester: psst\nHelper: You said: psst"));
    }

    @Test
    public void onlineAndFriendsListsShowTheServersPlayersAndUnfriendRemovesOne() throws Exception {
        // Button 4 opens the lists and button 0 the online list, menu mode 10.
        sideButton(4);
        sideButton(0);
        device.frames(10);
        assertEquals(device.screen(), 10, device.game.menuMode);
        assertTrue(view(), view().contains("Helper\ntester\n"));

        sideButton(1);
        device.frames(10);
        assertEquals(device.screen(), 18, device.game.menuMode);
        assertTrue(view(), view().contains("Helper\nPest\n"));

        // The first button of the Helper's friend row asks for a confirmation (menu mode 19).
        tapRowButton("Helper");
        device.frames(5);
        assertEquals(device.screen(), 19, device.game.menuMode);
        assertTrue(device.screen(), device.texts().contains("Are you sure you want to unfriend Helper?"));
        // Confirming reloads the friends list (menu mode 18) without the Helper.
        device.step("tap 240 297");
        device.frames(10);
        assertEquals(device.screen(), 18, device.game.menuMode);
        assertTrue(view(), view().contains("Pest") && !view().contains("Helper"));
    }

    @Test
    public void inspectingAPlayerShowsTheServersStats() throws Exception {
        selectHelper();
        assertEquals(1, device.game.hud.getActiveTab());
        assertEquals(2, device.game.boardView.getSelected());
        sideButton(1);
        device.frames(10);
        assertEquals(device.screen(), 17, device.game.menuMode);
        assertTrue(device.screen(), device.texts().contains("Lumber"));
        // The inspect panel (menu mode 17) holds the stats the server sent for player 2.
        assertEquals(4, device.game.boardView.getPlayer(2).minX);
        assertEquals(3, device.game.boardView.getPlayer(2).itemIndex);
        // A tap inside the panel leaves it open with the same content.
        device.step("tap 162 84");
        assertEquals(device.screen(), 17, device.game.menuMode);
        assertTrue(device.screen(), device.texts().contains("Lumber"));
    }
}
