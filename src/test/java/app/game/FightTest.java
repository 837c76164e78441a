/*
 * Robolectric fight tests that log in as tester on map 1. walk, attack and equip move the player,
 * strike and equip items by sending Device touch steps. The assertions read the hit points, modes
 * and positions that the server's answers left in MainGame. Facings are used as indexes into
 * TOWARD, and each helper waits a fixed number of frames so the server's replies are in before the
 * next step.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.g2d.Sprite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.GameServer;

/** Jobs 8, 9 and 28: attacks, spells, pets, the ghost and the king, against the stand-in's Rat (105) and Helper (2). */
@RunWith(RobolectricTestRunner.class)
public class FightTest {
    /**
     * The server's ids for the Rat and the Helper, as menuScreen and boardView key them.
     */
    static final int RAT = 105, HELPER = 2;
    /** Screen points away from the player's sprite (306,215) toward facings 1-4, not near an edge (a drag there runs); a tap there turns and attacks. */
    static final int[][] TOWARD = {{}, {500, 100}, {500, 360}, {100, 360}, {100, 100}};
    GameServer server;
    Device device;
    MainGame game;

    @Before
    public void login() throws Exception {
        server = Device.servers();
        device = new Device();
        game = device.game;
        device.login("tester", "secret1");
    }

    @After
    public void close() {
        device.close();
    }

    /** Drags the own sprite toward a facing for the given number of one-tile steps. */
    void walk(int facing, int tiles) throws Exception {
        // The starting tile, used to measure how far the drag has carried the player.
        int x = game.tileX, y = game.tileY;
        device.step("down 306 200");
        device.step("move " + TOWARD[facing][0] + " " + TOWARD[facing][1]);
        // The loop waits until the Manhattan distance reaches tiles - 1 and fadeAlpha is non-zero,
        // meaning a step is under way; so walk(1, 4) lets go during the fourth step.
        for (int i = 0; i < 300 && (Math.abs(game.tileX - x) + Math.abs(game.tileY - y) < tiles - 1 || game.fadeAlpha == 0); i++)
            device.frames(1); // released once the last step has begun: it runs to its end
        device.step("up " + TOWARD[facing][0] + " " + TOWARD[facing][1]);
        // Thirty frames let the final step run to its end before the next action.
        device.frames(30);
    }

    void attack(int facing) throws Exception {
        device.step("tap " + TOWARD[facing][0] + " " + TOWARD[facing][1]);
        // Twenty frames let the server answer the attack.
        device.frames(20);
    }

    /** Equips a weapon the stand-in first puts into the inventory, with the 029 a quick slot sends (inventory use is job 14). */
    void equip(String code) throws Exception {
        server.give("tester", "10," + code, 1);
        // The 029 message goes straight out through analytics.sendSecureTCP, as a quick slot would
        // send it.
        game.analytics.sendSecureTCP("029|10|" + code + "|1");
        device.frames(20);
    }

    @Test
    public void meleeHitsTheRatItsBarFallsAndItDies() throws Exception {
        walk(1, 4);
        walk(2, 1);
        // From the login tile 3,4, four steps in facing 1 (x+1) reach 7,4, and one step in facing
        // 2 (y+1) reaches 7,5, from where facing 2 attacks the Rat.
        assertEquals(device.screen(), "7,5", game.tileX + "," + game.tileY);
        attack(2);
        // After one exchange the Rat has 62 HP and the player 95.
        assertEquals(62, game.menuScreen.getHp(RAT));
        assertEquals(95, game.player.hp);
        attack(2);
        attack(2);
        assertEquals(0, game.menuScreen.getHp(RAT));
        assertEquals(7, (int) game.menuScreen.modes.get(RAT));
        assertEquals(1100, game.player.experience);
    }

    @Test
    public void tracedSpellOnTheRatIsSentAndAnswered() throws Exception {
        equip("3,0,1");
        assertEquals(1, game.player.getKind());
        // The press at the left edge is held for 60 frames before the stroke straight down and the
        // release.
        device.step("down 50 25");
        device.frames(60);
        device.step("move 50 120");
        device.step("move 50 240");
        device.step("move 50 360");
        device.step("up 50 360");
        int effects = game.animator.count;
        Sprite rat = game.menuScreen.sprites.get(RAT);
        // The Rat sprite's centre is taken relative to menuScreen's origin, plus the fixed 26 and
        // 5 px offsets.
        float relX = rat.getX() - game.menuScreen.originX + 26 + rat.getWidth() / 2, relY = rat.getY() - game.menuScreen.originY + 5 + rat.getHeight() / 2;
        // The board point becomes a virtual screen point through the view offsets, with y flipped
        // from baseHeight, the same way InventoryTest's doubleTapTile does it; the tap then scales
        // it by 1.25.
        float vx = relX + game.baseWidth - 95 - game.offsetX - game.offsetX2 - 32, vy = game.baseHeight - 20 + game.offsetY2 + game.offsetY - relY;
        device.step("tap " + (int) (vx * 1.25f) + " " + (int) (vy * 1.25f));
        device.frames(10);
        assertEquals(37, game.menuScreen.getHp(RAT));
        assertTrue(game.animator.count > effects);
    }

    @Test
    public void petShowsFightsReturnsAndKnockingOutTheHelperMakesAGhostAndAKing() throws Exception {
        equip("4,1,4");
        // getSelection holds the pet's id once the pet item is equipped; 0 would mean no pet.
        int pet = game.player.getSelection();
        assertTrue(pet != 0);
        assertEquals("Pet", game.menuScreen.getName(pet));
        assertTrue(game.player.enabled);
        // Two tiles in facing 2 and one in facing 1 lead from 3,4 to 4,6.
        walk(2, 2);
        walk(1, 1);
        attack(1);
        // Attacking sends the pet out: the player is disabled, and the pet moves to x 5.
        assertFalse(game.player.enabled);
        assertEquals(5, (int) game.menuScreen.xPositions.get(pet));
        walk(3, 1);
        // Walking away brings the pet back and enables the player again, with the pet in mode 3.
        assertTrue(game.player.enabled);
        assertEquals(3, (int) game.menuScreen.modes.get(pet));
        walk(1, 1);
        attack(1);
        attack(1);
        assertTrue(game.boardView.isGhost(HELPER));
        assertTrue(game.player.locked);
        // 088: the server moves the pet to (6,3) and takes it off the board there (mode 3), not carried;
        // the Helper, listed after the player, goes there too.
        server.tell("tester", "088|" + game.player.getId() + "," + HELPER + "|" + pet + "|6|3");
        device.frames(10);
        // prevX, prevY and modes hold the tile and the mode that the 088 gave the pet.
        assertEquals("6,3,3", game.menuScreen.prevX.get(pet) + "," + game.menuScreen.prevY.get(pet) + "," + game.menuScreen.modes.get(pet));
        assertFalse(game.player.enabled);
        assertEquals("6,3", game.boardView.getGridX(HELPER) + "," + game.boardView.getGridY(HELPER));
    }
}
