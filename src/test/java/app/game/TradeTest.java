/*
 * Opens a trade with the server's Helper before each test. One test checks that offers on both
 * sides and two confirmations exchange items and gold; the other that cancelling ends the trade
 * and drops the request. All taps are raw screen pixels.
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

/** Trading with the stand-in's Helper: select it (2 s press), panel 1's trade button (038). */
@RunWith(RobolectricTestRunner.class)
public class TradeTest {
    Device device;

    @Before
    public void openTrade() throws Exception {
        Device.servers();
        device = new Device();
        device.login("tester", "secret1");
        // 110 frames are about 2.2 s, longer than the 2 s press that selects the Helper.
        for (String line : new String[]{"down 460 185", "frames 110", "up 460 185", "tap 687 349"})
            device.step(line);
        assertEquals(device.screen(), 6, device.game.menuMode);
        assertEquals(2, device.game.hud.getPartnerId());
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void offersOnBothSidesAndBothConfirmationsExchangeTheGoods() throws Exception {
        MainGame game = device.game;
        assertEquals("14,3,2,10", game.inventoryItems[0]);
        // 2 of the 3 Potions (slot 2, quantity dialog: plus, OK), then 1 gold (slot 1, OK).
        for (String line : new String[]{"tap 99 31", "tap 402 225", "tap 397 297", "tap 31 31", "tap 397 297", "frames 10"})
            device.step(line);
        // The own offer after the taps: two Potions and 1 gold; values holds 20 under "g", the
        // gold that arrives at the end.
        assertEquals("14,2,10!2;g!1;", game.menuState.serialize());
        assertEquals("g", game.menuState.nameAt(0));
        assertEquals(20, (int) game.menuState.values.get("g"));
        // The first confirmation closes and completes the offer; the second tap ends the trade.
        device.step("tap 25 458");
        device.frames(10);
        assertTrue(game.menuState.isClosed() && game.menuState.isCompleted());
        device.step("tap 550 458");
        device.frames(10);
        assertEquals(device.screen(), 2, game.menuMode);
        assertEquals("14,1,2,10", game.inventoryItems[0]);
        // 150 at the start, 1 given, 20 received: 169.
        assertEquals(150 - 1 + 20, game.player.getGold());
        assertEquals(0, game.hud.getPartnerId());
        // The Potion's quick slot follows (069).
        assertEquals("1", game.hud.getQuickSlot(0));
        assertTrue(device.screen(), device.texts().contains("x1"));
    }

    @Test
    public void cancelClosesTheTradeAndDropsTheRequestBalloon() throws Exception {
        // Partner 2 is queued on the board before the cancel and dropped after it.
        assertTrue(device.game.boardView.queuedIds.contains(2));
        device.step("tap 415 458");
        assertEquals(0, device.game.menuMode);
        assertEquals(0, device.game.hud.getPartnerId());
        assertFalse(device.game.boardView.queuedIds.contains(2));
    }
}
