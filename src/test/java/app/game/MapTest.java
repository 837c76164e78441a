/*
 * Robolectric tests of walking on the map. login sets the touchpad preference before the Device
 * starts. until runs frames until the player stands on a tile with no fade, then lets go of the
 * input. Drags, the touchpad, keys and server messages move the player, and the tests read
 * positions, facing and lock state back from MainGame. For the multiplayer test, Walker connects a
 * second KryoNet client to the GameServer and does a key exchange. It switches its AES keys in the
 * order the handshake needs, then sends messages and awaits decrypted ones, running device frames
 * while it waits.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.config.EncodedStrings;
import app.config.Helpers;
import com.dhexdev.ahlos.AndroidLauncher;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import game.net.Message;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.GameServer;

/** The map: walking, running, walls, teleport and exit tiles, turning, sitting and other players. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    GameServer server;
    Device device;
    MainGame game;
    Walker walker;

    void login(boolean touchpad) throws Exception {
        server = Device.servers();
        // The preference is written before the Device starts so the game reads it at start-up;
        // true puts the touchpad on screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("ahlos", 0).edit().putBoolean("nw", touchpad).commit();
        device = new Device();
        game = device.game;
        device.login("tester", "secret1");
        assertEquals(device.screen(), 1, game.phase);
    }

    @After
    public void close() {
        // The Walker's client is closed separately from the Device, since it holds its own
        // connection.
        if (walker != null)
            walker.client.close();
        if (device != null)
            device.close();
    }

    /** Runs frames until the player stands on x,y (or 200 frames pass), then lets go with "up"/"release". */
    void until(int x, int y, String letGo) throws Exception {
        // A player counts as standing on a tile only once fadeAlpha is back to 0, so a step still
        // under way does not end the wait early.
        for (int i = 0; i < 200 && !(game.tileX == x && game.tileY == y && game.fadeAlpha == 0); i++)
            device.frames(1);
        // The 30 frames after letting go let a step that has already begun finish before the
        // position is checked.
        device.step(letGo);
        device.frames(30);
        assertEquals(device.screen(), x + "," + y, game.tileX + "," + game.tileY);
    }

    void key(String key, int x, int y) throws Exception {
        device.step("press " + key);
        until(x, y, "release " + key);
    }

    @Test
    public void dragAndTouchpadWalkTileByTileARunMovesTwoAndWallsStop() throws Exception {
        login(true);
        assertNotNull(game.boardState.caches[0]);
        // Drag from the own sprite up and right: direction 1 (x+1), one tile.
        device.step("down 306 187");
        device.step("move 400 150");
        until(4, 4, "up 400 150");
        // The touchpad (pref nw) pushed up and right: direction 1 again.
        device.step("down 119 361");
        device.step("move 169 311");
        until(5, 4, "up 169 311");
        // Pushed up and left (direction 4, y-1): the wall at (5,3) stops the player, it only turns.
        device.step("down 119 361");
        device.step("move 69 311");
        device.frames(60);
        device.step("up 69 311");
        assertEquals("5,4,4", game.tileX + "," + game.tileY + "," + game.facing);
        // A drag to the screen's edge runs: one step of two tiles, never standing on (5,5).
        device.step("down 306 187");
        device.step("move 500 460");
        for (int i = 0; i < 100 && game.tileY != 6; i++) {
            device.frames(1);
            assertTrue(game.tileY != 5);
        }
        until(5, 6, "up 500 460");
    }

    @Test
    public void aTeleportTileMovesThePlayerAndAnExitLoadsTheSecondMap() throws Exception {
        login(false);
        // On the phone's keys RIGHT is direction 1 (x+1) and UP direction 4 (y-1).
        key("DPAD_RIGHT", 6, 4);
        key("DPAD_UP", 6, 3);
        // Walking right onto the teleport (7,3) (value 8: exit facing 2) jumps onto it at once,
        // facing 2; the next step leaves it.
        key("DPAD_RIGHT", 7, 3);
        assertEquals(2, game.facing);
        key("DPAD_DOWN", 7, 4);
        // The exit (10,4) sends 057; the stand-in answers 023 and 012 with map 2.
        device.step("press DPAD_RIGHT");
        for (int i = 0; i < 200 && game.currentMap != 2; i++)
            device.frames(1);
        device.step("release DPAD_RIGHT");
        device.frames(20);
        assertEquals(device.screen(), 2, game.currentMap);
        assertEquals(1, game.phase);
        assertEquals("2,3", game.tileX + "," + game.tileY);
        assertEquals(8, game.boardState.mapWidth);
    }

    @Test
    public void theServerWalksThePlayerPushesTheHelperAndHidesTheAvatar() throws Exception {
        login(false);
        // 084: a server-driven walk to (6,5); at its end the client tells the server the tile (005).
        server.tell("tester", "084|6|5|1");
        // The walk is over when lockState is 0 again and the server has recorded the final tile
        // from the 005.
        for (int i = 0; i < 200 && !(game.lockState == 0 && "6,5".equals(server.accounts.get("tester").lastStep)); i++)
            device.frames(1);
        assertEquals(device.screen(), "6,5,1", game.tileX + "," + game.tileY + "," + game.facing);
        assertEquals("6,5", server.accounts.get("tester").lastStep);
        // A walk straight left on the screen (x-1 and y-1) moves 4 px a frame, it does not end at once.
        server.tell("tester", "084|5|4|1");
        int walking = 0;
        for (int i = 0; i < 200 && !(game.lockState == 0 && "5,4".equals(server.accounts.get("tester").lastStep)); i++) {
            device.frames(1);
            // lockState 2 marks a frame of the server-driven walk; at least 10 such frames show
            // that it moved in steps.
            walking += game.lockState == 2 ? 1 : 0;
        }
        assertEquals(device.screen(), "5,4", game.tileX + "," + game.tileY);
        assertTrue("frames walking: " + walking, walking >= 10);
        // 085: the Helper is pushed to (4,6).
        server.tell("tester", "085|2|3|4|6");
        device.frames(10);
        assertEquals("4,6", game.boardView.getGridX(2) + "," + game.boardView.getGridY(2));
        // 066: the own avatar is hidden, then drawn again.
        server.tell("tester", "066|1");
        device.frames(10);
        assertTrue(game.player.hidden);
        server.tell("tester", "066|0");
        device.frames(10);
        assertFalse(game.player.hidden);
    }

    @Test
    public void anotherPlayerAppearsStepsTurnsAndLeavesAndSeesThePlayerTurnAndSit() throws Exception {
        login(false);
        walker = new Walker();
        // The 002 about the Walker carries its id as the sixth ';' field of its second '|' part.
        int id = Integer.parseInt(walker.await("002").split("\\|")[1].split(";")[5]);
        device.frames(10);
        assertTrue(game.boardView.hasPlayer(id));
        assertEquals("3,4", game.boardView.getGridX(id) + "," + game.boardView.getGridY(id));
        // A 005 from the Walker steps it to 3,5 on the device's board.
        walker.send("005|2|3|5|0");
        device.frames(10);
        assertEquals("3,5", game.boardView.getGridX(id) + "," + game.boardView.getGridY(id));
        // The 007 from the Walker is stored where boardView's getRank reads it, 4 here.
        walker.send("007|4");
        device.frames(10);
        assertEquals(4, game.boardView.getRank(id));
        // The player turns (007) and sits (the trace C-H-M-R sends 030): the walker hears 008.
        device.step("key DPAD_LEFT");
        // Turning left gives facing 3, and the Walker hears it as an 008 with the player's id, 3
        // and 0.
        assertTrue(walker.await("008|" + game.player.getId() + ",3,0").length() > 0);
        device.step("down 250 25");
        device.step("move 250 125");
        device.step("move 250 237");
        device.step("move 250 362");
        device.step("up 250 362");
        // The downward stroke sets actionCode 5, and the next 008 carries 3 and 4.
        assertEquals(5, game.actionCode);
        assertTrue(walker.await("008|" + game.player.getId() + ",3,4").length() > 0);
        // Closing the Walker's connection takes it off the device's board.
        walker.client.close();
        device.frames(10);
        assertFalse(game.boardView.hasPlayer(id));
    }

    /** A second player on the stand-in, with its own KryoNet client: the key exchange, 001, then requests. */
    class Walker extends Listener {
        final Client client = new Client();
        /**
         * heard is filled on KryoNet's thread and scanned and pruned on the test thread; the
         * copy-on-write list lets await remove a message while it iterates a snapshot.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();
        final EncodedStrings strings = new EncodedStrings();
        final Helpers helpers = new Helpers();
        /**
         * The keys are swapped during the handshake on the test thread and read in received on
         * KryoNet's thread, hence volatile; out encrypts and in decrypts.
         */
        volatile byte[] out, in;

        Walker() throws Exception {
            // The Walker's account is added with the same password hash it sends in its 001.
            server.addAccount("walker", server.passwordHash("secret2"), "Walker", 0, 1, 1, 0);
            // Both directions start with the same handshake key, built from an EncodedStrings
            // entry and the version.
            out = in = (strings.lookup(3) + "0022").getBytes();
            // Message has to be registered with Kryo before any message is sent or received.
            client.getKryo().register(Message.class);
            client.addListener(this);
            client.start();
            client.connect(5000, "127.0.0.1", GameServer.TCP_PORT, GameServer.UDP_PORT);
            // A Diffie-Hellman exchange: p and the base come from EncodedStrings, a is the
            // Walker's fixed secret, and base^a mod p goes out with the version and the name.
            BigInteger p = new BigInteger(strings.lookup(1)), a = BigInteger.valueOf(987654321);
            send(new BigInteger(strings.lookup(2)).modPow(a, p) + "-0022-walker");
            // The first message heard is the server's public value; raised to a mod p, it gives
            // the shared secret k.
            String k = new BigInteger(await("")).modPow(a, p).toString(), hash = server.passwordHash("secret2");
            // Both keys are MD5 hex strings of 32 characters, built from EncodedStrings entries,
            // the version, k and, for k2, the password hash.
            String k1 = helpers.md5(strings.lookup(5) + "0022" + k), k2 = helpers.md5(hash + strings.lookup(6) + "0022" + k);
            // Each direction takes 16 characters, which makes AES-128 keys: outgoing uses the
            // first half of k1, incoming the last half of k2.
            out = k1.substring(0, 16).getBytes();
            in = k2.substring(k2.length() - 16).getBytes();
            // The 001 login still goes out under the k1 key; only after it is sent does the
            // outgoing key become the first half of k2.
            send("001|walker|" + hash + "|1|test");
            out = k2.substring(0, 16).getBytes();
        }

        @Override
        public void received(Connection c, Object o) {
            try {
                // Each Message is decrypted with the current incoming key; anything else KryoNet
                // delivers is ignored.
                if (o instanceof Message)
                    heard.add(AndroidLauncher.decrypt(((Message) o).payload, in));
            } catch (Exception e) {
                // A failed decryption is recorded instead of being thrown on KryoNet's thread.
                heard.add("undecryptable");
            }
        }

        void send(String text) throws Exception {
            Message m = new Message();
            m.payload = AndroidLauncher.encrypt(text, out);
            client.sendTCP(m);
        }

        /** The first message heard that starts with the text (waiting up to 2 s while the device draws), or "". */
        String await(String start) {
            // The loop runs 100 rounds, each scanning heard and then drawing one device frame, so
            // the device keeps answering while the Walker waits.
            for (int i = 0; i < 100; i++) {
                for (String m : heard)
                    if (m.startsWith(start)) {
                        // The match is removed so a later await cannot return it again.
                        heard.remove(m);
                        return m;
                    }
                device.frames(1);
            }
            // An empty string means nothing matched within the 100 frames.
            return "";
        }
    }
}
