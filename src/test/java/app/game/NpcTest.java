/*
 * Checks the world's NPCs and places end to end. A Device runs the game against the shared game
 * server, and each test logs in, taps or walks to a place, then asserts on menuMode, the drawn
 * texts and the player's state. Helpers turn virtual board units into screen pixels (at), space
 * taps so they count as single or double, and undo MainGame's cursor offsets to hit an NPC's
 * sprite middle. login() must run first, since every helper reads the device and game it sets. The
 * server outlives each test, so close() restores what a test changed on it.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.g2d.Sprite;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.GameServer;

/** NPCs and places: talking, shop and crafting, storage, quests, gathering, barbershop. */
@RunWith(RobolectricTestRunner.class)
public class NpcTest {
    /**
     * The same instance in every test, because Device.servers() starts the server only once.
     */
    GameServer server;
    Device device;
    MainGame game;

    @Before
    public void servers() throws Exception {
        server = Device.servers();
    }

    @After
    public void close() {
        // Undoes the barber test's 1200; the shop test counts on 150 and expects 140 after one
        // Potion.
        server.startGold = 150;
        if (device != null)
            device.close();
    }

    /**
     * Every test calls this first: the helpers below read game and device, which stay null until
     * it has run.
     */
    void login() throws Exception {
        device = new Device();
        game = device.game;
        device.login("tester", "secret1");
    }

    /** The screen pixel "x y" of virtual (vx,vy). */
    String at(float vx, float vy) {
        // Virtual units to screen pixels; if baseWidth were 340, the scale would be 850 / 680 =
        // 1.25.
        float scale = (float) Device.WIDTH / (game.baseWidth * 2);
        return (int) (vx * scale) + " " + (int) (vy * scale);
    }

    /** A single tap at virtual (vx,vy), after the 500 ms in which it would count as a double tap. */
    void tap(float vx, float vy) throws Exception {
        // 26 frames move the clock 520 ms, past the 500 ms window, so no earlier tap pairs with
        // this one.
        device.frames(26);
        device.step("tap " + at(vx, vy));
    }

    /** Two taps within 500 ms: what picks an NPC or a row of a list. */
    void doubleTap(float vx, float vy) throws Exception {
        tap(vx, vy);
        // The first tap's step ran 7 frames (2 for down, 2 for up, 3 after), about 140 ms, which
        // is inside the window.
        device.step("tap " + at(vx, vy));
    }

    /** The middle of an NPC's sprite, relative to the player's tile as MainGame's taps are. */
    float[] middle(int id) {
        Sprite s = game.menuScreen.sprites.get(id);
        // Taken relative to menuScreen's origin, then moved to the sprite's centre by half its
        // width and height.
        return new float[]{s.getX() - game.menuScreen.originX + 26 + s.getWidth() / 2, s.getY() - game.menuScreen.originY + 5 + s.getHeight() / 2};
    }

    /** Double-taps the middle of an NPC's sprite (MainGame's cursor-to-board offsets undone). */
    void doubleTapNpc(int id) throws Exception {
        float[] m = middle(id);
        // m[1] is subtracted, so the y axis flips: a sprite higher on the board gives a smaller
        // tap y.
        doubleTap(m[0] + game.baseWidth - 127 - game.offsetX - game.offsetX2, game.baseHeight - 20 + game.offsetY2 + game.offsetY - m[1]);
        device.frames(10);
    }

    /** The message box button with the given id ("0" OK). */
    void tapButton(String id) throws Exception {
        // Taps each slot whose id matches and whose offset is not zero; with no match nothing is
        // tapped. The arrays are read again on every pass, so a tap that changes them changes the
        // rest of the loop.
        for (int i = 0; i < game.hud.getSelectionIds().length; i++)
            if (game.hud.getSelectionIds()[i].equals(id) && game.hud.getSlotOffsets()[i] != 0)
                tap(game.baseWidth - 223 + game.hud.getSlotOffsets()[i] + 35, game.baseHeight - 113 + 159);
        device.frames(10);
    }

    /** Drags from the own sprite by (dx,dy) until the player stands on x,y or a window opens. */
    void walk(int dx, int dy, int x, int y) throws Exception {
        device.step("down " + at(245, 150));
        device.step("move " + at(245 + dx, 150 + dy));
        // At most 300 frames, about 6 s. On the goal tile the walk goes on while fadeAlpha is not
        // yet 0, and any window opening stops it.
        for (int i = 0; i < 300 && !(game.tileX == x && game.tileY == y && game.fadeAlpha == 0) && game.menuMode == 0; i++)
            device.frames(1);
        device.step("up " + at(245 + dx, 150 + dy));
        device.frames(20);
    }

    /** The shop's and the gathering list's row z (0-4). */
    float rowY(int z) {
        // Row 0 lies at baseHeight - 77 and each further row 50 on, so row 4 is at baseHeight +
        // 123.
        return game.baseHeight - 150 + 50 + z * 50 + 23;
    }

    @Test
    public void theGuidesDialoguePagesThenClosesAndTheChestAnswers() throws Exception {
        login();
        // A unit that came in but is not drawn yet (no sprite) does not hide the Guide from taps.
        game.menuScreen.register(999, 1, "Newcomer", 1, 0);
        game.menuScreen.moveUnit(999, 3, 3);
        float[] m = middle(101);
        // Picking is checked directly at the Guide's middle, before any tap goes through the
        // screen.
        assertEquals(101, game.menuScreen.pickSpriteAt(game.deviceId, game.tileX, game.tileY, m[0], m[1]));
        doubleTapNpc(101);
        assertEquals(14, game.menuMode);
        assertTrue(device.screen(), device.texts().contains("Hello tester!"));
        // A tap below the centre pages the dialogue; on the last page the same tap closes it.
        tap(game.baseWidth, game.baseHeight + 55);
        assertTrue(device.screen(), device.texts().contains("A rat is eating our herbs. Please chase it away, it is south-east of here."));
        tap(game.baseWidth, game.baseHeight + 55);
        assertEquals(device.screen(), 0, game.menuMode);
        doubleTapNpc(104);
        assertEquals(14, game.menuMode);
        assertTrue(device.screen(), device.texts().contains("You open the chest and find 2 Bread."));
    }

    @Test
    public void theShopSellsAPotionIntoTheInventoryAndCraftingAsksForHerbs() throws Exception {
        login();
        doubleTapNpc(102);
        assertEquals(8, game.menuMode);
        doubleTap(game.baseWidth, rowY(0));
        assertEquals(9, game.menuMode);
        assertTrue(device.screen(), device.texts().contains("How many Potions do you want to buy?"));
        tapButton("0");
        assertEquals(8, game.menuMode);
        assertEquals("You bought 1 Potion", game.hud.tooltipText);
        // From 150 to 140, so one Potion costs 10; this holds only while close() restores
        // startGold.
        assertEquals(140, game.player.gold);
        doubleTap(game.baseWidth - 100, rowY(4));
        assertEquals(13, game.menuMode);
        tap(game.baseWidth - 200 + 166 + 35, game.baseHeight - 150 + 267 + 16);
        device.frames(10);
        assertTrue(device.screen(), device.texts().contains("You need 3 x Herb to craft a Herb Staff."));
        // tap() takes virtual units, so (550, 239) is not a screen pixel.
        tap(550, 239);
        device.frames(10);
        assertEquals(2, game.menuMode);
        assertTrue(Arrays.toString(game.inventoryItems), Arrays.asList(game.inventoryItems).contains("14,4,2,10"));
    }

    @Test
    public void storageTakesAPotionAndGivesBackABread() throws Exception {
        login();
        doubleTapNpc(103);
        assertEquals(22, game.menuMode);
        doubleTap(game.baseWidth - 340 + 25, game.baseHeight - 190 + 23);
        doubleTap(game.baseWidth - 62 + 25, game.baseHeight - 144 + 23);
        tap(game.baseWidth + 100, game.baseHeight + 175);
        device.frames(10);
        assertTrue(device.screen(), device.texts().contains("You stored 1 and took 1 items."));
    }

    @Test
    public void theQuestButtonListsTheQuests() throws Exception {
        login();
        tap(550, 319);
        device.frames(10);
        assertEquals(24, game.menuMode);
        assertEquals(Arrays.asList("Meet the Guide;Guide"), game.hud.quests);
    }

    @Test
    public void theHerbSpotListsCollectsAndRefreshes() throws Exception {
        login();
        // The herb list opening on tile 3,7 is what ends the walk.
        walk(60, 40, 3, 7);
        assertEquals(device.screen(), 12, game.menuMode);
        assertEquals("14,3,3,0", game.extraTexts[1]);
        // The herb is the list's only row; a tap on the empty row below it collects nothing.
        doubleTap(game.baseWidth, rowY(1));
        device.frames(10);
        assertEquals("14,3,3,0", game.extraTexts[1]);
        doubleTap(game.baseWidth, rowY(0));
        device.frames(10);
        assertEquals("Collected a Herb", game.hud.tooltipText);
        assertEquals("14,2,3,0", game.extraTexts[1]);
        // Waits up to 800 frames, about 16 s, for the spot's text to return; a slower refresh
        // fails the next assert.
        for (int i = 0; i < 800 && game.extraTexts[1].equals("14,2,3,0"); i++)
            device.frames(1);
        assertEquals("14,3,3,0", game.extraTexts[1]);
        // A listed weapon (group 10, whose ids may carry a flag) is named too.
        server.tell("tester", "059|10,1,1,0|3,7");
        device.frames(10);
        assertTrue(device.screen(), device.texts().contains("Wooden Sword"));
    }

    @Test
    public void theNoticeBoardShowsTheTownsTextAndATapOutsideClosesIt() throws Exception {
        login();
        walk(-60, -40, 3, 2);
        assertEquals(device.screen(), 25, game.menuMode);
        assertTrue(device.screen(), device.texts().contains("Town Notice Board"));
        assertTrue(device.screen(), device.texts().contains("The Guide by the well needs help with a rat. The Merchant buys herbs, and the Banker keeps what you leave with him."));
        tap(20, 20);
        assertEquals(device.screen(), 0, game.menuMode);
    }

    @Test
    public void theBarberChangesTheHairForAThousandGold() throws Exception {
        server.startGold = 1200;
        login();
        walk(-60, 40, 1, 4);
        // The walk stops on tile 1,4; the 60 frames let currentMap turn to 48 before it is
        // checked.
        device.frames(60);
        assertEquals(device.screen(), 48, game.currentMap);
        // The hat comes off first (character sheet, hat slot).
        tap(550, 279);
        device.frames(10);
        doubleTap(154, 114);
        device.frames(10);
        tap(20, 20);
        doubleTapNpc(481);
        assertEquals(device.screen(), 16, game.menuMode);
        // One haircut moves getCellX by exactly 1.
        int hair = game.player.getCellX();
        tap(424, 237);
        tap(430, 340);
        device.frames(20);
        assertEquals(hair + 1, game.player.getCellX());
        // 1200 - 1000 = 200.
        assertEquals(200, game.player.gold);
    }
}
