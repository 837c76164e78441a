/*
 * Robolectric tests of the item screens after logging in as tester. They cover opening the
 * inventory or the character sheet, equipping and unequipping by double taps, dropping gold and
 * items, picking up ground items and using a quick slot. Every tap goes through tap, which scales
 * a point of the game's virtual screen to device pixels and then waits 30 frames. That wait keeps
 * a later tap from joining an earlier one into a double tap.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.glutils.FileTextureData;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

/** Inventory, equipment, character sheet, ground items and quick slots against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    Device device;
    MainGame game;

    @Before
    public void login() throws Exception {
        Device.servers();
        device = new Device();
        device.login("tester", "secret1");
        game = device.game;
    }

    @After
    public void logout() {
        device.close();
    }

    /**
     * Taps the virtual point (x, y) of the game's 680x384 screen, twice for a double tap; then waits
     * out the double-tap time, so that the next tap is a tap of its own.
     */
    void tap(int x, int y, int times) throws Exception {
        // Points are scaled by Device.WIDTH over twice baseWidth: if that ratio is 1.25, virtual
        // (100, 40) is tapped at (125, 50).
        for (int i = 0; i < times; i++)
            device.step("tap " + (int) (x * Device.WIDTH / (game.baseWidth * 2f)) + " " + (int) (y * Device.WIDTH / (game.baseWidth * 2f)));
        device.frames(30);
    }

    /** The inventory's cell for slot n (1 gold, n >= 2 the item inventoryItems[n - 2]). */
    void tapSlot(int n, int times) throws Exception {
        // Slots run 7 to a row, 54 px wide and 50 px high: slot 5 is column 4 of row 0 at x
        // baseWidth - 26, and slot 8 starts row 1 at y baseHeight - 27.
        tap(game.baseWidth - 242 + (n - 1) % 7 * 54, game.baseHeight - 77 + (n - 1) / 7 * 50, times);
    }

    /** Double-taps the map tile (col, row), dx pixels right of its centre (handleInput's picking inverted). */
    void doubleTapTile(int col, int row, int dx) throws Exception {
        // Each column adds 32 px right and 16 px up, and each row adds 32 px right and 16 px down,
        // so tile (4, 5) sits at x 256, y -16.
        int x = 32 * (col + row - 1) + dx, y = 16 * (col - row);
        // The board point is moved by the same offsets the game's view uses, and y is flipped,
        // before tap scales it.
        tap((int) (x + game.baseWidth - 127 - game.offsetX - game.offsetX2), (int) (game.baseHeight - 20 + game.offsetY2 + game.offsetY - y), 2);
    }

    void openInventory() throws Exception {
        tap(game.baseWidth * 2 - 120, game.baseHeight * 2 - 145, 1);
        assertEquals(device.screen(), 2, game.menuMode);
    }

    void tapDrop() throws Exception {
        tap(game.baseWidth + 81, game.baseHeight - 125, 1);
    }

    @Test
    public void inventoryShowsTheServersItemsEquipsOneAndDropsGold() throws Exception {
        openInventory();
        assertEquals("14,3,2,10", game.inventoryItems[0]);
        assertEquals("4,1,2,2", game.inventoryItems[3]);
        assertTrue(device.screen(), device.texts().contains("x3"));
        // Slot 5 is inventoryItems[3]; the double tap equips it, which changes the sprite row and
        // the item's string.
        tapSlot(5, 2);
        assertEquals(2, game.player.spriteRow);
        assertEquals("4,1,1,0", game.inventoryItems[3]);
        tapSlot(1, 1);
        // With the gold cell picked, Drop asks for an amount (menu mode 5).
        tapDrop();
        assertEquals(5, game.menuMode);
        assertTrue(device.screen(), device.texts().contains("How much gold do you want to drop?"));
        // The amount button is found by its id "0" among the HUD's selection ids, and its x is
        // taken from the matching slot offset.
        for (int i = 0; i < game.hud.getSelectionIds().length; i++)
            if (game.hud.getSelectionIds()[i].equals("0"))
                tap(game.baseWidth - 188 + game.hud.getSlotOffsets()[i], game.baseHeight + 46, 1);
        assertEquals(149, game.player.getGold());
        // The dropped gold lies on 3,4, the player's login tile.
        assertTrue(game.groundItems.hasAt(3, 4));
    }

    @Test
    public void characterSheetShowsTheServersStatsSpendsAPointAndUnequips() throws Exception {
        Device.server.tell("tester", "078|2");
        tap(game.baseWidth * 2 - 120, game.baseHeight * 2 - 105, 1);
        assertEquals(4, game.menuMode);
        assertTrue(device.screen(), device.texts().containsAll(Arrays.asList("3", "Avbl: 4", "Lumber", "Port Michugo")));
        // Spending a point raises the stat shown as 3 to 4 and lowers the available points from 4
        // to 3.
        tap(game.baseWidth + 30, game.baseHeight + 125, 1);
        assertEquals(4, game.player.getMinX());
        assertTrue(device.screen(), device.texts().containsAll(Arrays.asList("4", "Avbl: 3")));
        // The double tap on the equipment cell unequips the weapon, and the sprite row returns to
        // 0.
        tap(game.baseWidth - 186, game.baseHeight + 22, 2);
        assertEquals(0, game.player.spriteRow);
    }

    @Test
    public void groundItemsArePickedUpAndADroppedItemReturns() throws Exception {
        assertEquals("shoes_fg.png", ((FileTextureData) game.groundItems.set[7].getTextureData()).getFileHandle().name());
        // The double tap picks up the gold on tile 4,5, which adds to the player's gold.
        doubleTapTile(4, 5, 0);
        assertFalse(game.groundItems.hasAt(4, 5));
        assertEquals(175, game.player.getGold());
        openInventory();
        // Slot 4 is inventoryItems[2]; dropping it puts it on tile 3,4.
        tapSlot(4, 1);
        tapDrop();
        assertTrue(game.groundItems.hasAt(3, 4));
        assertFalse(Arrays.asList(game.inventoryItems).contains("14,1,3,0"));
        tap(20, 20, 1);
        // This pick-up tap lands 24 px right of the tile's centre and still picks that tile.
        doubleTapTile(3, 4, 24);
        assertFalse(game.groundItems.hasAt(3, 4));
        assertTrue(device.screen(), device.texts().contains("Picked up Herb"));
        // The picked-up herb goes into quick slot 2.
        assertEquals("1,14,3,0", game.hud.getQuickSlot(2));
    }

    @Test
    public void quickSlotUsesItsItem() throws Exception {
        assertArrayEquals(new String[]{"3", "2", "0"}, game.hud.tradeSlots);
        tap(game.baseWidth * 2 - 26, game.baseHeight * 2 - 180, 2);
        assertEquals("2", game.hud.getQuickSlot(0));
        assertEquals("x2", device.texts().get(0));
    }
}
