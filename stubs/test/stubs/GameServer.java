/*
 * Stand-in for the game server (a plain stand-in, not the game). A KryoNet server on TCP 62148 and
 * UDP 50367 that speaks the client's protocol (the client side
 * is MainGame.ServerHandler.handleMessage): the Diffie-Hellman reply, the 001 login answered with
 * 002 chunks (a small map, the player, another player, ground items, NPCs), and for each request
 * code the client sends the reply its handler expects, computed from the request and from the
 * state kept per connection (position, inventory, gold, ground items, NPC hit points, ...).
 * Keys come from the project's own EncodedStrings.lookup, Helpers.md5 and the launcher's cipher.
 *
 * Maps (x,y 1-based; grid values as the client reads them: 1 wall, 8 teleport, 11 gathering,
 * 12 exit, 25 notice board):
 *   1 "Town" 10x8, track 1: walls on the border and at (5,3); teleport 8 at (7,3); herbs 11 at
 *     (3,7); exit 12 at (10,4) to map 2 (2,3). Start (3,4). NPCs: 101 Guide (talk) at (2,2),
 *     102 Merchant (shop) at (4,2), 103 Banker (storage) at (8,2), 104 Chest (object) at (2,5),
 *     105 Rat (monster, 40 hp) at (7,6). Player 2 "Helper" at (5,6). Ground: 25 gold at (4,5),
 *     a Potion at (6,4). Exit 12 at (1,4) to map 48 (3,3). Notice board 25 at (3,2) (text/1.txt).
 *   48 "Barbershop" 6x5, track 0: border walls; exit 12 at (1,3) to map 1 (2,4). NPC 481 Barber
 *     (group 1: the client opens its hair chooser) at (4,2).
 *   2 "Field" 8x6, track 0: border walls; exit 12 at (1,3) to map 1 (9,4); herbs 11 at (6,4).
 *     NPC 201 Slime (monster, 60 hp) at (5,2). Ground: 2 Herbs at (3,5).
 *   40 "Camp" 6x5, track 0: a new character's first map (its account's first login after
 *     registering; later logins start in the Town). Border walls; exit 12 at (6,3) to map 1 (3,4).
 */
package stubs;

import app.config.EncodedStrings;
import app.config.Helpers;
import com.dhexdev.ahlos.AndroidLauncher;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import game.net.Message;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

public class GameServer {
    public static final int TCP_PORT = 62148, UDP_PORT = 50367;
    /** The client's version, part of the DH message and of the keys. */
    static final String CLIENT_VERSION = "0022";
    static final int CHUNK = 900, HELPER = 2, BANK_CAPACITY = 20, LATENCY_MS = 50;
    static final String HELPER_NAME = "Helper";

    /** Item names: group, code as in "group,code", name. WebServer lists them in report.json. */
    public static final String[][] ITEMS = {
            {"1", "1", "Straw Hat"}, {"4", "1", "Cloth Shirt"}, {"5", "1", "Cloth Shirt"},
            {"4", "2", "Leather Vest"}, {"5", "2", "Leather Vest"}, {"6", "1", "Cloth Pants"},
            {"7", "1", "Cloth Pants"}, {"8", "1", "Sandals"}, {"9", "1", "Sandals"},
            {"10", "1", "Wooden Sword"}, {"10", "2", "Iron Sword"}, {"10", "3", "Herb Staff"},
            {"14", "2", "Potion"}, {"14", "3", "Herb"}, {"14", "4", "Rat Tail"}, {"14", "5", "Bread"}};
    /** The Merchant's rows: slot; 0 sell / 1 buy / 2 craft; group; code; price[; material; amount]. */
    static final String[][] SHOP = {
            {"1", "1", "14", "2,10", "10"}, {"2", "1", "10", "2,0,0", "100"}, {"3", "0", "14", "3,0", "4"},
            {"4", "0", "14", "4,0", "6"}, {"5", "2", "10", "3,0,1", "0", "14,3,0", "3"}};

    public static class Account {
        public final String name, hash, character;
        public final int gender, skin, hair, color;
        /** The chat filters of 071 (all, friends, privates, info; 1 = shown), kept over logins; saves counts 091, lastSeen is the last 999. */
        public String settings = "1,1,1,1";
        /** The map the next login starts on: 40 for a newly registered account's first login, then the Town. */
        public int firstMap = 1;
        public int saves;
        public long lastSeen;
        /** The tile of the last step (005) kept, "x,y". */
        public String lastStep;

        Account(String name, String hash, String character, int gender, int skin, int hair, int color) {
            this.name = name; this.hash = hash; this.character = character;
            this.gender = gender; this.skin = skin; this.hair = hair; this.color = color;
        }
    }

    static class Npc {
        final int id, kind, group, x, y, hp;
        final String name, role;

        Npc(int id, int kind, String name, int group, int x, int y, String role, int hp) {
            this.id = id; this.kind = kind; this.name = name; this.group = group;
            this.x = x; this.y = y; this.role = role; this.hp = hp;
        }
    }

    static class Item {
        final String group, code;
        final int x, y;
        int amount;

        Item(String group, String code, int x, int y, int amount) {
            this.group = group; this.code = code; this.x = x; this.y = y; this.amount = amount;
        }

        @Override
        public String toString() { return group + ";" + code + ";" + x + ";" + y + ";" + amount; }
    }

    static class Board {
        final int id, w, h, track, spawnX, spawnY;
        final String name;
        final int[][] grid;
        final Map<String, int[]> exits = new HashMap<>();
        final Map<String, String> spots = new HashMap<>();
        final List<Npc> npcs = new ArrayList<>();
        final List<Item> ground = new ArrayList<>();

        Board(int id, String name, int w, int h, int track, int spawnX, int spawnY) {
            this.id = id; this.name = name; this.w = w; this.h = h; this.track = track;
            this.spawnX = spawnX; this.spawnY = spawnY;
            grid = new int[w][h];
            for (int x = 0; x < w; x++)
                for (int y = 0; y < h; y++)
                    grid[x][y] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0;
        }

        void set(int x, int y, int value) { grid[x - 1][y - 1] = value; }
    }

    static final Map<Integer, Board> BOARDS = new HashMap<>();

    static {
        Board town = new Board(1, "Town", 10, 8, 1, 3, 4);
        town.set(5, 3, 1);
        town.set(7, 3, 8);
        town.set(3, 7, 11);
        town.set(3, 2, 25);
        town.spots.put("3,7", "14,3,0");
        town.set(10, 4, 12);
        town.exits.put("10,4", new int[]{2, 2, 3});
        town.set(1, 4, 12);
        town.exits.put("1,4", new int[]{48, 3, 3});
        town.npcs.add(new Npc(101, 1, "Guide", 1, 2, 2, "talk", 1));
        town.npcs.add(new Npc(102, 1001, "Merchant", 1, 4, 2, "shop", 1));
        town.npcs.add(new Npc(103, 2, "Banker", 1, 8, 2, "bank", 1));
        town.npcs.add(new Npc(104, 3, "Chest", 2, 2, 5, "object", 1));
        town.npcs.add(new Npc(105, 4, "Rat", 3, 7, 6, "monster", 40));
        town.ground.add(new Item("g", "0", 4, 5, 25));
        town.ground.add(new Item("14", "2,10", 6, 4, 1));
        Board field = new Board(2, "Field", 8, 6, 0, 2, 3);
        field.set(1, 3, 12);
        field.exits.put("1,3", new int[]{1, 9, 4});
        field.set(6, 4, 11);
        field.spots.put("6,4", "14,3,0");
        field.npcs.add(new Npc(201, 5, "Slime", 3, 5, 2, "monster", 60));
        field.ground.add(new Item("14", "3,0", 3, 5, 2));
        Board shop = new Board(48, "Barbershop", 6, 5, 0, 3, 3);
        shop.set(1, 3, 12);
        shop.exits.put("1,3", new int[]{1, 2, 4});
        shop.npcs.add(new Npc(481, 1, "Barber", 1, 4, 2, "barber", 1));
        Board camp = new Board(40, "Camp", 6, 5, 0, 3, 3);
        camp.set(6, 3, 12);
        camp.exits.put("6,3", new int[]{1, 3, 4});
        BOARDS.put(40, camp);
        BOARDS.put(48, shop);
        BOARDS.put(1, town);
        BOARDS.put(2, field);
    }

    class Session {
        final Connection conn;
        byte[] inKey, outKey;
        String sharedKey, gather, partnerOffer;
        Account acc;
        int id, map, x, y, facing = 2, hp = 100, xp = 1000, gold = 150, stat1 = 3, stat2 = 3, kills,
                quest, helperHp = 100, lastMonster;
        boolean locked, petOut;
        Map<String, Integer> offer;
        final Map<String, Integer> inv = new LinkedHashMap<>(), bank = new LinkedHashMap<>(), stock = new HashMap<>();
        final Map<Integer, Integer> npcHp = new HashMap<>();
        final Map<Integer, String> equip = new HashMap<>();
        final Map<Integer, int[]> npcPos = new HashMap<>();
        final Map<Integer, List<Item>> ground = new HashMap<>();
        final Set<Integer> opened = new HashSet<>();
        final List<String> friends = new ArrayList<>(List.of(HELPER_NAME, "-Pest"));

        Session(Connection conn) {
            this.conn = conn;
            inKey = outKey = (strings.lookup(3) + CLIENT_VERSION).getBytes();
        }
    }

    /** Accounts: name to the stored password hash (as the client sends it in 001) and looks. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The version the server wants; a client with another one gets 003|V. */
    public String version = CLIENT_VERSION;
    /** Whether the server is busy: it answers a login (001) with a null payload. */
    public boolean busy;
    /** The gold a player starts with (the barber's 1000 is more). */
    public int startGold = 150;
    final EncodedStrings strings = new EncodedStrings();
    final Helpers helpers = new Helpers();
    final SecureRandom random = new SecureRandom();
    final Map<Connection, Session> sessions = new LinkedHashMap<>();
    final List<String> world = new ArrayList<>();
    Server server;
    Timer timer;

    /** Name and password pairs for the accounts table; none gives the test account tester/secret1. */
    public GameServer(String... namesAndPasswords) {
        if (namesAndPasswords.length == 0)
            namesAndPasswords = new String[]{"tester", "secret1"};
        for (int i = 0; i + 1 < namesAndPasswords.length; i += 2)
            addAccount(namesAndPasswords[i], passwordHash(namesAndPasswords[i + 1]), namesAndPasswords[i], 0, 1, 1, 0);
    }

    /** md5(password + salt), what the client sends in 001 and keeps as a saved login. */
    public String passwordHash(String password) {
        return helpers.md5(password + strings.lookup(4));
    }

    public void addAccount(String name, String hash, String character, int gender, int skin, int hair, int color) {
        accounts.put(name, new Account(name, hash, character, gender, skin, hair, color));
    }

    public boolean characterTaken(String character) {
        for (Account a : accounts.values())
            if (a.character.equalsIgnoreCase(character))
                return true;
        return false;
    }

    public static void main(String[] args) throws Exception {
        GameServer game = new GameServer(args);
        game.start();
        new WebServer(game).start();
        System.out.println("Stand-in servers: game TCP " + TCP_PORT + " / UDP " + UDP_PORT + ", web 443 / 80");
    }

    public synchronized void start() throws IOException {
        server = new Server();
        server.getKryo().register(Message.class);
        server.addListener(new Listener() {
            @Override
            public void connected(Connection c) {
                synchronized (GameServer.this) { sessions.put(c, new Session(c)); }
            }

            @Override
            public void disconnected(Connection c) {
                synchronized (GameServer.this) {
                    Session s = sessions.remove(c);
                    if (s != null)
                        leave(s);
                }
            }

            @Override
            public void received(Connection c, Object o) {
                if (o instanceof Message) {
                    // A network's round trip: the client applies replies on KryoNet's thread, and
                    // one arriving while the frame that sent the request still runs is not what a
                    // phone over a real network sees (that frame would close a window it opens).
                    try { Thread.sleep(LATENCY_MS); } catch (InterruptedException e) { return; }
                    receive(c, ((Message) o).payload);
                }
            }
        });
        InetAddress local = InetAddress.getLoopbackAddress();
        server.bind(new InetSocketAddress(local, TCP_PORT), new InetSocketAddress(local, UDP_PORT));
        server.start();
        timer = new Timer("keep-alive", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() { keepAlive(); }
        }, 20000, 20000);
    }

    public synchronized void stop() {
        if (timer != null)
            timer.cancel();
        if (server != null)
            server.stop();
        sessions.clear();
        server = null;
        timer = null;
    }

    /** Kicks the account's player with a plain 003|code|text, as a real server does. */
    public synchronized boolean kick(String account, String code, String text) {
        for (Session s : sessions.values())
            if (s.acc != null && s.acc.name.equals(account)) {
                sendPlain(s, "003|" + code + "|" + text);
                leave(s);
                return true;
            }
        return false;
    }

    /** An operator's message to the account's player, under its key (e.g. 066, 076, 078, 084, 085, 088). */
    public synchronized void tell(String account, String text) {
        for (Session s : players())
            if (s.acc.name.equals(account))
                send(s, text);
    }

    /** Sends the account's player a payload as it is, under no key. */
    public synchronized void sendRaw(String account, String payload) {
        for (Session s : sessions.values())
            if (s.acc != null && s.acc.name.equals(account))
                sendPlain(s, payload);
    }

    /** An operator's notice to every player: a banner (067) and a countdown (090) of seconds, after which the banner is taken down (067); a picture (077, a path under /assets/) unless null. */
    public synchronized void announce(String text, int seconds, String picture) {
        long id = System.currentTimeMillis();
        for (Session s : players()) {
            send(s, "067|" + text + "|" + id);
            send(s, "090|" + text + "|" + seconds);
            if (picture != null)
                send(s, "077|" + picture);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (GameServer.this) {
                    for (Session s : players())
                        send(s, "067");
                }
            }
        }, seconds * 1000L);
    }

    /** Whether s's player takes the filter's channel (0 all = world chat, 2 privates, 3 info lines). */
    boolean hears(Session s, int channel) {
        return s.acc.settings.split(",")[channel].equals("1");
    }

    public synchronized void keepAlive() {
        for (Session s : sessions.values())
            if (s.acc != null)
                send(s, "999");
    }

    synchronized void receive(Connection c, String payload) {
        Session s = sessions.get(c);
        if (s == null || payload == null || payload.isEmpty())
            return;
        String text;
        try {
            text = AndroidLauncher.decrypt(payload, s.inKey);
        } catch (Exception e) {
            return; // not under the expected key: nothing to answer
        }
        try {
            handle(s, text);
        } catch (RuntimeException e) {
            System.err.println("stand-in game server: could not answer a request: " + e);
        }
    }

    void send(Session s, String text) {
        try {
            sendPlain(s, AndroidLauncher.encrypt(text, s.outKey));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void sendPlain(Session s, String payload) {
        Message m = new Message();
        m.payload = payload;
        s.conn.sendTCP(m);
    }

    /** Bulk data as "code,idx,count|text" chunks that each fit KryoNet's object buffer. */
    void sendChunks(Session s, String code, String text) {
        int count = (text.length() + CHUNK - 1) / CHUNK;
        for (int i = 0; i < count; i++)
            send(s, code + "," + i + "," + count + "|" + text.substring(i * CHUNK, Math.min(text.length(), (i + 1) * CHUNK)));
    }

    List<Session> players() {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions.values())
            if (s.acc != null)
                list.add(s);
        return list;
    }

    /** Sends to the other players on s's map. */
    void others(Session s, String text) {
        for (Session o : players())
            if (o != s && o.map == s.map)
                send(o, text);
    }

    Session byId(int id) {
        for (Session o : players())
            if (o.id == id)
                return o;
        return null;
    }

    Session byName(String name) {
        for (Session o : players())
            if (o.acc.character.equalsIgnoreCase(name) || o.acc.name.equalsIgnoreCase(name))
                return o;
        return null;
    }

    void leave(Session s) {
        if (s.acc != null) {
            others(s, "009|" + s.id + "|0");
            s.acc = null;
        }
    }

    void handle(Session s, String text) {
        if (s.sharedKey == null) {
            handshake(s, text);
            return;
        }
        String[] f = text.split("\\|", -1);
        if (s.acc == null) {
            if (f[0].equals("001"))
                login(s, f);
            return;
        }
        switch (f[0]) {
            case "005": step(s, num(f[1]), num(f[2]), num(f[3]), f[4]); break;
            case "007": s.facing = num(f[1]); others(s, "008|" + s.id + "," + s.facing + ",0"); break;
            case "014": chat(s, f); break;
            case "016": send(s, inventory(s)); break;
            case "018": drop(s, f[1].split(",", 3)); break;
            case "021": pickUp(s, num(f[1].split(",")[0]), num(f[1].split(",")[1])); break;
            case "025": send(s, sheet(s)); break;
            case "027": unequip(s, num(f[1])); break;
            case "029": use(s, f[1], f[2], f.length > 3); break;
            case "030": others(s, "008|" + s.id + "," + s.facing + ",4"); break;
            case "031": attack(s, f); break;
            case "038": trade(s, num(f[1])); break;
            case "041": offer(s, f[1]); break;
            case "042": s.offer = null; break;
            case "043": lock(s); break;
            case "044": confirm(s); break;
            case "048": talk(s, num(f[1])); break;
            case "050": buyOrSell(s, num(f[1]), num(f[2]), num(f[3])); break;
            case "053": place(s, board(s).spawnX, board(s).spawnY); break;
            case "054":
                for (String line : world.isEmpty() ? List.of("No world messages yet.") : world)
                    send(s, "055|" + line);
                break;
            case "055": send(s, f[1].equals("1") ? "056|1|" + online() : "056|2" + (s.friends.isEmpty() ? "" : "|" + String.join(",", s.friends))); break;
            case "057": tile(s, num(f[2]), num(f[3])); break;
            case "059": gather(s, f[1] + "," + f[2]); break;
            case "060": craft(s, num(f[1])); break;
            case "061": statPoint(s, num(f[1])); break;
            case "062": if (f[2].equals("1")) open(s, num(f[1])); break;
            case "067": barber(s, f[1] + "," + f[2]); break;
            case "068": resync(s, num(f[1])); break;
            case "070": leave(s); s.conn.close(); break;
            case "071": s.acc.settings = f[1]; break;
            case "091": s.acc.saves++; break;
            case "072": case "074": send(s, stats(s, num(f[1]))); break;
            case "075": s.friends.remove(f[1]); s.friends.remove("-" + f[1]); send(s, "056|2" + (s.friends.isEmpty() ? "" : "|" + String.join(",", s.friends))); break;
            case "080": store(s, f); break;
            case "081": send(s, "082|" + quests(s)); break;
            case "087": moveMonster(s, num(f[1]), num(f[2])); break;
            case "999": s.acc.lastSeen = System.currentTimeMillis(); break;
            default: break; // the rest need no answer
        }
    }

    /** "<A>-0022-<userId>": answers B under the initial key, then expects 001 under K1. */
    void handshake(Session s, String text) {
        int dash1 = text.indexOf('-'), dash2 = text.indexOf('-', dash1 + 1);
        if (!text.substring(dash1 + 1, dash2).equals(version)) {
            sendPlain(s, "003|V" + version);
            return;
        }
        BigInteger p = new BigInteger(strings.lookup(1)), g = new BigInteger(strings.lookup(2));
        BigInteger secret = new BigInteger(p.bitLength() - 1, random);
        s.sharedKey = new BigInteger(text.substring(0, dash1)).modPow(secret, p).toString();
        send(s, g.modPow(secret, p).toString());
        s.inKey = helpers.md5(strings.lookup(5) + CLIENT_VERSION + s.sharedKey).substring(0, 16).getBytes();
    }

    /** "001|user|hash|device|info": the keys from the stored hash (LoginScreen.handshake), then 002. */
    void login(Session s, String[] f) {
        if (busy) {
            sendPlain(s, null);
            return;
        }
        Account acc = accounts.get(f[1]);
        if (acc == null || !acc.hash.equals(f[2])) {
            sendPlain(s, "003|01|Wrong name or password.");
            return;
        }
        String k2 = helpers.md5(acc.hash + strings.lookup(6) + CLIENT_VERSION + s.sharedKey);
        s.inKey = k2.substring(0, 16).getBytes();
        s.outKey = k2.substring(k2.length() - 16).getBytes();
        for (Session o : players())
            if (o.acc == acc)
                kick(acc.name, "02", "This account logged in elsewhere.");
        s.acc = acc;
        s.id = 100 + s.conn.getID();
        s.gold = startGold;
        int g = acc.gender;
        s.equip.put(0, acc.hair + "," + acc.color);
        s.equip.put(1, "1,0");
        s.equip.put(4 + g, "1,0");
        s.equip.put(6 + g, "1,0");
        s.equip.put(8 + g, "1,0");
        s.equip.put(10, "1,0,0");
        add(s.inv, "14,2,10", 3);
        add(s.inv, "14,5,0", 2);
        add(s.inv, "14,3,0", 1);
        add(s.inv, (4 + g) + ",2,2", 1);
        add(s.bank, "14,5,0", 4);
        enter(s, acc.firstMap, BOARDS.get(acc.firstMap).spawnX, BOARDS.get(acc.firstMap).spawnY);
        acc.firstMap = 1;
        sendChunks(s, "002", init(s) + "|" + boardText(s) + count(s.inv, "14,2,10") + "," + count(s.inv, "14,5,0") + ",0");
        others(s, "004|" + record(s) + "|" + s.map + "|0");
    }

    void enter(Session s, int map, int x, int y) {
        s.map = map;
        s.x = x;
        s.y = y;
        s.gather = null;
        s.offer = null;
        s.npcPos.clear();
        for (Npc n : board(s).npcs)
            s.npcHp.put(n.id, n.hp);
        if (!s.ground.containsKey(map)) {
            List<Item> items = new ArrayList<>();
            for (Item i : board(s).ground)
                items.add(new Item(i.group, i.code, i.x, i.y, i.amount));
            s.ground.put(map, items);
        }
    }

    Board board(Session s) { return BOARDS.get(s.map); }

    /** The 29 init fields of 002. */
    String init(Session s) {
        int g = s.acc.gender;
        return String.join(";", "" + s.x, "" + s.y, "" + s.map, "" + s.facing, s.acc.character, "" + s.id, "0",
                "" + g, "" + s.acc.skin, s.equip.get(0), s.equip.get(1), "0,0", s.equip.get(4 + g), s.equip.get(6 + g),
                "0,0", s.equip.get(10), "0,0", s.equip.get(8 + g), "0", "" + s.hp, "" + s.xp, "" + s.gold, "0", "0",
                "1", "0", "0", "0", "0");
    }

    /** A player record as 002/012/004 carry it (PlayerManager.createPlayer). */
    String record(Session s) {
        int g = s.acc.gender;
        return String.join(";", "" + s.id, s.acc.character, "" + s.x, "" + s.y, "" + s.facing, "0", "" + g,
                "" + s.acc.skin, s.equip.get(0), s.equip.get(1), "0,0", s.equip.get(4 + g), s.equip.get(6 + g), "0,0",
                s.equip.get(10), "0,0", s.equip.get(8 + g), "0", "1", "0");
    }

    static final String HELPER_RECORD = "2;" + HELPER_NAME + ";5;6;4;0;1;2;3,1;1,2;0,0;1,3;1,0;0,0;1,0,0;0,0;1,0;0;1;0";

    /** "map|players|items|npcs|" (sounds empty), shared by 002 and 012. */
    String boardText(Session s) {
        Board b = board(s);
        List<String> players = new ArrayList<>();
        if (s.map == 1)
            players.add(HELPER_RECORD);
        for (Session o : players())
            if (o != s && o.map == s.map)
                players.add(record(o));
        List<String> items = new ArrayList<>(), npcs = new ArrayList<>();
        for (Item i : s.ground.get(s.map))
            items.add(i.toString());
        for (Npc n : b.npcs) {
            int[] p = npcPos(s, n);
            npcs.add(n.id + "," + n.kind + "," + n.name + "," + n.group + "," + (s.npcHp.get(n.id) == 0 ? 7 : 0) + "," + p[0] + "," + p[1]);
        }
        String map = String.join(";", b.name, "" + b.w, "" + b.h, layer(b, v -> 1), layer(b, v -> 0), layer(b, v -> 0),
                layer(b, v -> v == 1 ? 1 : 0), layer(b, v -> 0), layer(b, v -> v), "" + b.track);
        return map + "|" + String.join("@", players) + "|" + String.join("@", items) + "|" + String.join(";", npcs) + "||";
    }

    /** One layer: w*h ints, row-major (y outer, x inner), from the grid value of each tile. */
    static String layer(Board b, IntUnaryOperator value) {
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < b.h; y++)
            for (int x = 0; x < b.w; x++)
                sb.append(sb.length() > 0 ? "," : "").append(value.applyAsInt(b.grid[x][y]));
        return sb.toString();
    }

    void step(Session s, int facing, int x, int y, String run) {
        Board b = board(s);
        s.facing = facing;
        s.gather = null;
        if (x < 1 || y < 1 || x > b.w || y > b.h || b.grid[x - 1][y - 1] == 1) {
            place(s, s.x, s.y);
            return;
        }
        s.x = x;
        s.y = y;
        s.acc.lastStep = x + "," + y;
        others(s, "006|" + s.id + "," + facing + "," + x + "," + y + "," + run);
        if (s.petOut) { // the pet that fought comes back to the player (086 ...|0: carried again)
            s.petOut = false;
            send(s, "086|" + s.id + "|0");
            others(s, "086|" + s.id + "|0");
        }
    }

    /** 011: puts the player on a tile (the list always holds the player, whom the client skips). */
    void place(Session s, int x, int y) {
        s.x = x;
        s.y = y;
        send(s, "011|" + x + "," + y + "|" + s.id + ";" + s.facing + ";" + x + ";" + y + ";0");
    }

    void chat(Session s, String[] f) {
        String name = s.acc.character, text = f[3];
        if (f[1].equals("0")) {
            for (Session o : players())
                if (o.map == s.map)
                    send(o, "015|" + s.id + "|0|" + text);
            if (s.map == 1) // Helper, who has no connection, answers as on the private channel
                send(s, "015|" + HELPER + "|0|You said: " + text);
        } else if (f[1].equals("1")) {
            String line = name + ": " + text;
            world.add(line);
            if (world.size() > 10)
                world.remove(0);
            int heard = 0;
            for (Session o : players())
                if (o != s && hears(o, 0)) {
                    send(o, "015|" + s.id + "|1|" + line);
                    heard++;
                }
            if (hears(s, 3))
                send(s, "055|" + heard + (heard == 1 ? " player" : " players") + " heard you on the world channel.");
        } else {
            Session to = byName(f[2]);
            if (to != null) {
                if (hears(to, 2))
                    send(to, "015|" + s.id + "|2|" + name + "|" + text);
            } else if (f[2].equalsIgnoreCase(HELPER_NAME)) {
                if (hears(s, 2))
                    send(s, "015|" + HELPER + "|2|" + HELPER_NAME + "|You said: " + text);
            }
            else
                send(s, "065|" + f[2] + " is not online.");
        }
    }

    /** The quick slots' own items, Potion and Bread (002 gives their counts). */
    static final String[] QUICK = {"14,2,10", "14,5,0"};

    int[] quick(Session s) {
        return new int[]{count(s.inv, QUICK[0]), count(s.inv, QUICK[1])};
    }

    /** 069 for each quick-slot item whose count is not the one before the change. */
    void quick(Session s, int[] before) {
        for (int i = 0; i < QUICK.length; i++)
            if (count(s.inv, QUICK[i]) != before[i])
                send(s, "069|14|" + QUICK[i].substring(3) + "|" + count(s.inv, QUICK[i]));
    }

    /** 017: "group,count,code" entries. */
    String inventory(Session s) {
        StringBuilder sb = new StringBuilder("017");
        for (Map.Entry<String, Integer> e : s.inv.entrySet()) {
            String[] k = e.getKey().split(",", 2);
            sb.append('|').append(k[0]).append(',').append(e.getValue()).append(',').append(k[1]);
        }
        return sb.toString();
    }

    /** "018|group,qty,code" or "018|g,qty,0": the item lands on the player's tile (019). */
    void drop(Session s, String[] d) {
        int qty = num(d[1]);
        int[] before = quick(s);
        if (d[0].equals("g") ? qty < 1 || qty > s.gold : !take(s.inv, d[0] + "," + d[2], qty))
            return;
        quick(s, before);
        Item item = null;
        for (Item i : s.ground.get(s.map))
            if (i.x == s.x && i.y == s.y && i.group.equals(d[0]) && i.code.equals(d[0].equals("g") ? "0" : d[2]))
                item = i;
        if (item == null)
            s.ground.get(s.map).add(item = new Item(d[0], d[0].equals("g") ? "0" : d[2], s.x, s.y, 0));
        item.amount += qty;
        send(s, "019|" + item.group + ";" + item.code + ";" + item.x + ";" + item.y + ";0;0;" + item.amount);
        if (d[0].equals("g")) {
            s.gold -= qty;
            send(s, "037|" + s.gold);
        } else
            send(s, inventory(s));
    }

    /** "021|x,y" next to the player: 022 per item taken, with the new count for the quick slot. */
    void pickUp(Session s, int x, int y) {
        if (Math.abs(x - s.x) > 1 || Math.abs(y - s.y) > 1)
            return;
        for (Iterator<Item> it = s.ground.get(s.map).iterator(); it.hasNext(); ) {
            Item i = it.next();
            if (i.x != x || i.y != y)
                continue;
            it.remove();
            if (i.group.equals("g")) {
                s.gold += i.amount;
                send(s, "022|" + i + "|1");
                send(s, "037|" + s.gold);
            } else {
                add(s.inv, i.group + "," + i.code, i.amount);
                send(s, "022|" + i.group + ";" + i.code + ";" + x + ";" + y + ";" + count(s.inv, i.group + "," + i.code) + "|1");
            }
        }
    }

    static int level(int xp) {
        return Math.max(1, (int) Math.floor(Math.log(xp / 500.0) / Math.log(2) * 5));
    }

    /** 026: stat1, stat2, profession (5 = Lumber), kills, misc. */
    String sheet(Session s) {
        return "026|" + s.stat1 + "|" + s.stat2 + "|5|" + s.kills + "|0";
    }

    void statPoint(Session s, int which) {
        if (level(s.xp) * 2 > s.stat1 + s.stat2) {
            if (which == 1)
                s.stat1++;
            else
                s.stat2++;
        }
        send(s, sheet(s));
    }

    /** 028 to the player; others get the same, hair as slot 2 (their handler's numbering); a pet weapon (kind 4) adds the pet's id. */
    void equipChanged(Session s, int slot) {
        String pet = slot == 10 && s.equip.get(10).endsWith(",4") ? "|" + pet(s) : "";
        send(s, "028|" + s.id + "|" + slot + "|" + s.equip.get(slot) + pet);
        others(s, "028|" + s.id + "|" + (slot == 0 ? 2 : slot) + "|" + s.equip.get(slot) + pet);
    }

    static int pet(Session s) { return 1000 + s.id; }

    /** For a pet weapon the pet jumps onto the target's tile (033 place form) until the next step. */
    void petAttack(Session s, int x, int y) {
        if (!s.equip.get(10).endsWith(",4"))
            return;
        s.petOut = true;
        String place = "033|" + pet(s) + "|" + x + "|" + y + "|1|" + s.facing + "|" + s.id;
        send(s, place);
        others(s, place);
    }

    /** Test set-up: puts n of an item ("group,code") into the logged-in account's inventory. */
    public synchronized void give(String account, String key, int n) {
        for (Session o : players())
            if (o.acc.name.equals(account))
                add(o.inv, key, n);
    }

    void unequip(Session s, int slot) {
        String code = s.equip.get(slot);
        if (slot == 0 || code == null || code.startsWith("0,"))
            return;
        add(s.inv, slot + "," + code, 1);
        s.equip.put(slot, slot == 10 ? "0,0,0" : "0,0");
        equipChanged(s, slot);
    }

    /** "029|group|code[|1]": equip (028) or use (050 + 069); the inventory (017) unless quick slot. */
    void use(Session s, String group, String code, boolean quick) {
        String key = group + "," + code;
        int g = num(group), gender = s.acc.gender;
        if (count(s.inv, key) == 0) {
            send(s, quick ? "069|" + group + "|" + code + "|0" : inventory(s));
            return;
        }
        if (g == 1 || g == 10 || g == 4 + gender || g == 6 + gender || g == 8 + gender) {
            take(s.inv, key, 1);
            String old = s.equip.get(g);
            if (old != null && !old.startsWith("0,"))
                add(s.inv, g + "," + old, 1);
            s.equip.put(g, code);
            equipChanged(s, g);
        } else if (key.equals("14,2,10") || key.equals("14,5,0")) {
            take(s.inv, key, 1);
            s.hp = Math.min(100, s.hp + (key.equals("14,2,10") ? 30 : 10));
            send(s, "050|" + s.hp);
            send(s, "069|14|" + code + "|" + count(s.inv, key));
        } else
            send(s, "065|You cannot use " + name(key) + ".");
        if (!quick)
            send(s, inventory(s));
    }

    int damage(Session s) {
        return 5 + 10 * num(s.equip.get(10).split(",")[0]);
    }

    int[] npcPos(Session s, Npc n) {
        return s.npcPos.getOrDefault(n.id, new int[]{n.x, n.y});
    }

    Npc npc(Session s, int id) {
        for (Npc n : board(s).npcs)
            if (n.id == id)
                return n;
        return null;
    }

    /** "031|facing|0/1/2" hits what stands ahead (5 tiles for ranged weapons); "031|0|1|npc|spell" and "031|0|2|player|spell" cast. */
    void attack(Session s, String[] f) {
        if (f.length > 4) {
            int anim = Math.max(1, Math.min(10, num(f[4]))), id = num(f[3]);
            Npc n = npc(s, id);
            if (f[2].equals("1") && n != null && n.group == 3)
                hitNpc(s, n, 25, anim);
            if (f[2].equals("2"))
                hitPlayer(s, id, 25, anim);
            return;
        }
        s.facing = num(f[1]);
        others(s, "032|" + s.id + "," + s.facing);
        int dx = s.facing == 1 ? 1 : s.facing == 3 ? -1 : 0, dy = s.facing == 2 ? 1 : s.facing == 4 ? -1 : 0;
        int range = s.equip.get(10).endsWith(",2") ? 5 : 1;
        for (int i = 1; i <= range; i++) {
            int x = s.x + dx * i, y = s.y + dy * i;
            if (f[2].equals("2")) {
                Session t = null;
                for (Session o : players())
                    if (o != s && o.map == s.map && o.x == x && o.y == y)
                        t = o;
                if (t != null || s.map == 1 && x == 5 && y == 6) {
                    petAttack(s, x, y);
                    hitPlayer(s, t == null ? HELPER : t.id, damage(s), 0);
                    return;
                }
            }
            for (Npc n : board(s).npcs) {
                int[] p = npcPos(s, n);
                if (n.group == 3 && p[0] == x && p[1] == y && s.npcHp.get(n.id) > 0) {
                    petAttack(s, x, y);
                    hitNpc(s, n, damage(s), 0);
                    return;
                }
            }
        }
    }

    /** 035 with the NPC's hp %; at 0 it is dead: 036 xp and a 020 loot drop; else it hits back (034, target 0 = the player). */
    void hitNpc(Session s, Npc n, int dmg, int anim) {
        if (s.npcHp.get(n.id) == 0)
            return;
        int hp = Math.max(0, s.npcHp.get(n.id) - dmg);
        s.npcHp.put(n.id, hp);
        int[] p = npcPos(s, n);
        send(s, "035|" + n.id + "," + hp * 100 / n.hp + (anim > 0 ? "|" + anim + ";" + p[0] + "," + p[1] : ""));
        if (hp == 0) {
            s.kills++;
            s.xp += 100;
            send(s, "036|" + s.xp);
            if (n.name.equals("Rat") && s.quest == 1)
                s.quest = 2;
            Item loot = new Item("14", "4,0", p[0], p[1], 1);
            s.ground.get(s.map).add(loot);
            send(s, "020|" + loot);
        } else {
            s.lastMonster = n.id;
            s.hp = Math.max(0, s.hp - 5);
            send(s, "034|" + n.id + "|1|" + s.x + "|" + s.y + "|0|" + s.hp);
            if (s.hp == 0)
                faint(s);
        }
    }

    /** 052 with the player's new hp, to the target and the attacker; the Helper recovers at 0 as a ghost (089 ...|1), its victor is king (089 ...|2|time). */
    void hitPlayer(Session s, int id, int dmg, int anim) {
        String a = anim > 0 ? "|" + anim + ";0" : "|0";
        if (id == HELPER && s.map == 1) {
            s.helperHp = s.helperHp > dmg ? s.helperHp - dmg : 100;
            send(s, "052|" + HELPER + "," + s.helperHp + a);
            if (s.helperHp == 100) {
                send(s, "089|" + HELPER + "|1");
                send(s, "089|" + s.id + "|2|" + System.currentTimeMillis());
            }
            return;
        }
        Session t = byId(id);
        if (t == null || t == s || t.map != s.map)
            return;
        t.hp = Math.max(0, t.hp - dmg);
        send(t, "052|" + t.id + "," + t.hp + a);
        send(s, "052|" + t.id + "," + t.hp + a);
        if (t.hp == 0)
            faint(t);
    }

    void faint(Session s) {
        s.hp = 100;
        place(s, board(s).spawnX, board(s).spawnY);
        send(s, "050|" + s.hp);
        send(s, "065|You fainted and woke up at the start.");
    }

    /** "087|x|y": the last monster that fought the player steps there (033). */
    void moveMonster(Session s, int x, int y) {
        Npc n = npc(s, s.lastMonster);
        if (n != null && s.npcHp.get(n.id) > 0) {
            s.npcPos.put(n.id, new int[]{x, y});
            send(s, "033|" + n.id + "|" + x + "|" + y);
        }
    }

    /** "038|player": the Helper accepts at once (039, 040 with the inventory); a player hears 039. */
    void trade(Session s, int id) {
        if (id == HELPER && s.map == 1) {
            s.offer = new LinkedHashMap<>();
            s.locked = false;
            s.partnerOffer = "";
            send(s, "039|" + HELPER);
            send(s, "040|" + HELPER + inventory(s).substring(3));
        } else {
            Session t = byId(id);
            if (t != null && t.map == s.map)
                send(t, "039|" + s.id);
        }
    }

    /** "041|name!n;...": the Helper answers (046) with 10 gold per item and a Bread per 10 gold. */
    void offer(Session s, String text) {
        if (s.offer == null || s.locked)
            return;
        s.offer.clear();
        int items = 0, gold = 0;
        for (String e : text.split(";"))
            if (!e.isEmpty()) {
                String[] p = e.split("!");
                s.offer.put(p[0], num(p[1]));
                if (p[0].equals("g"))
                    gold = num(p[1]);
                else
                    items += num(p[1]);
            }
        s.partnerOffer = (items > 0 ? "g!" + 10 * items + ";" : "") + (gold >= 10 ? "14,5,0!" + gold / 10 + ";" : "");
        send(s, "046|" + s.partnerOffer);
    }

    /** "043|": the offer is checked and locked; the Helper is ready too (047). */
    void lock(Session s) {
        if (s.offer == null)
            return;
        for (Map.Entry<String, Integer> e : s.offer.entrySet())
            if (e.getKey().equals("g") ? e.getValue() > s.gold : e.getValue() > count(s.inv, e.getKey())) {
                s.offer = null;
                send(s, "045|You do not have what you offered.");
                return;
            }
        s.locked = true;
        send(s, "047");
    }

    /** "044|": the exchange; the new gold (037) and inventory (017, which closes the window). */
    void confirm(Session s) {
        if (s.offer == null || !s.locked)
            return;
        int[] before = quick(s);
        for (Map.Entry<String, Integer> e : s.offer.entrySet()) {
            if (e.getKey().equals("g"))
                s.gold -= e.getValue();
            else
                take(s.inv, e.getKey(), e.getValue());
        }
        for (String e : s.partnerOffer.split(";"))
            if (!e.isEmpty()) {
                String[] p = e.split("!");
                if (p[0].equals("g"))
                    s.gold += num(p[1]);
                else
                    add(s.inv, p[0], num(p[1]));
            }
        s.offer = null;
        s.locked = false;
        quick(s, before);
        send(s, "037|" + s.gold);
        send(s, inventory(s));
    }

    /** "048|npc": the Guide talks (063), the Merchant opens the shop (049), the Banker storage (079). */
    void talk(Session s, int id) {
        Npc n = npc(s, id);
        String role = n == null ? "" : n.role;
        if (role.equals("talk"))
            send(s, "063|" + id + "|" + guide(s));
        else if (role.equals("shop"))
            send(s, shop(s));
        else if (role.equals("bank"))
            send(s, storage(s));
        else
            send(s, "056|0");
    }

    String guide(Session s) {
        switch (s.quest) {
            case 0:
                s.quest = 1;
                return "Hello @!>A rat is eating our herbs. Please chase it away, it is south-east of here.";
            case 1:
                return "The rat is still around, @. Attack it until it falls.";
            case 2:
                s.quest = 3;
                s.gold += 50;
                send(s, "037|" + s.gold);
                return "Well done, @! Here are 50 gold for your trouble.";
            default:
                return "Thank you again, @. Enjoy your stay.";
        }
    }

    String quests(Session s) {
        return new String[]{"Meet the Guide;Guide", "Chase away the Rat;", "Report to the Guide;Guide", ""}[s.quest];
    }

    /**
     * 049: five rows "slot;type;group;code;price;stock" (stock of a sell row = how many are
     * carried); a craft row adds its material "group,code!count".
     */
    String shop(Session s) {
        StringBuilder sb = new StringBuilder("049");
        for (String[] e : SHOP)
            sb.append('|').append(String.join(";", e[0], e[1], e[2], e[3], e[4],
                    e[1].equals("0") ? "" + count(s.inv, e[2] + "," + e[3]) : e[1].equals("1") ? "20" : "1"))
                    .append(e[1].equals("2") ? ";" + e[5] + "!" + e[6] : "");
        return sb.toString();
    }

    /** "050|slot|npc|qty": buy or sell, then the gold (051, with the result tooltip) and the shop again. */
    void buyOrSell(Session s, int slot, int npcId, int qty) {
        Npc n = npc(s, npcId);
        if (n == null || !n.role.equals("shop") || slot < 1 || slot > SHOP.length || qty < 1)
            return;
        String[] e = SHOP[slot - 1];
        String key = e[2] + "," + e[3];
        int price = num(e[4]) * qty;
        int[] before = quick(s);
        if (e[1].equals("1")) {
            if (price > s.gold) {
                send(s, "065|Not enough gold.");
                return;
            }
            s.gold -= price;
            add(s.inv, key, qty);
        } else if (e[1].equals("0")) {
            if (!take(s.inv, key, qty)) {
                send(s, "065|You do not have that many.");
                return;
            }
            s.gold += price;
        } else
            return;
        quick(s, before);
        send(s, "051|" + s.gold);
        send(s, shop(s));
    }

    /** "060|slot": crafts the row's item from its materials; the result in a message box (024). */
    void craft(Session s, int slot) {
        String[] e = slot >= 1 && slot <= SHOP.length ? SHOP[slot - 1] : null;
        if (e == null || !e[1].equals("2")) {
            send(s, "056|0");
            return;
        }
        String made = e[2] + "," + e[3];
        if (take(s.inv, e[5], num(e[6]))) {
            add(s.inv, made, 1);
            send(s, "024|0|Crafting|You crafted a " + name(made) + ".");
        } else
            send(s, "024|0|Crafting|You need " + e[6] + " x " + name(e[5]) + " to craft a " + name(made) + ".");
    }

    /** 079: capacity, 0, carried "count,key;" entries, bank "group,count,code" entries (or 0). */
    String storage(Session s) {
        StringBuilder items = new StringBuilder(), bank = new StringBuilder();
        for (Map.Entry<String, Integer> e : s.inv.entrySet())
            items.append(e.getValue()).append(',').append(e.getKey()).append(';');
        for (Map.Entry<String, Integer> e : s.bank.entrySet()) {
            String[] k = e.getKey().split(",", 2);
            bank.append(bank.length() > 0 ? "|" : "").append(k[0]).append(',').append(e.getValue()).append(',').append(k[1]);
        }
        return "079|" + BANK_CAPACITY + "|0|" + items + "|" + (bank.length() == 0 ? "0" : bank);
    }

    /** "080|capacity|count,key;...(stored)|count,key;...(taken)": moves them, reports in 024. */
    void store(Session s, String[] f) {
        int stored = 0, taken = 0;
        int[] before = quick(s);
        for (String e : f[2].split(";"))
            if (!e.trim().isEmpty()) {
                String[] p = e.trim().split(",", 2);
                if (take(s.inv, p[1], num(p[0]))) {
                    add(s.bank, p[1], num(p[0]));
                    stored += num(p[0]);
                }
            }
        for (String e : f.length > 3 ? f[3].split(";") : new String[0])
            if (!e.trim().isEmpty()) {
                String[] p = e.trim().split(",", 2);
                if (take(s.bank, p[1], num(p[0]))) {
                    add(s.inv, p[1], num(p[0]));
                    taken += num(p[0]);
                }
            }
        quick(s, before);
        send(s, "024|0|Storage|You stored " + stored + " and took " + taken + " items.");
    }

    /** "057|value|x|y": an exit changes the map (023 + 012); a gathering spot lists (058) or refreshes (059). */
    void tile(Session s, int x, int y) {
        String pos = x + "," + y;
        int[] exit = board(s).exits.get(pos);
        if (exit != null) {
            others(s, "009|" + s.id + "|0");
            enter(s, exit[0], exit[1], exit[2]);
            send(s, "023|0");
            sendChunks(s, "012", s.map + "," + s.x + "," + s.y + "|" + boardText(s));
            others(s, "004|" + record(s) + "|" + s.map + "|0");
        } else if (board(s).spots.containsKey(pos)) {
            String key = s.map + ":" + pos;
            if (pos.equals(s.gather))
                s.stock.put(key, Math.min(5, s.stock.get(key) + 1));
            else
                s.stock.putIfAbsent(key, 3);
            send(s, spot(s, pos.equals(s.gather) ? "059" : "058", pos));
            s.gather = pos;
        } else
            send(s, "056|0");
    }

    /** 058/059: "group,left,code" (or 0 when none is left) and the command "x,y" the client echoes. */
    String spot(Session s, String code, String pos) {
        String item = board(s).spots.get(pos);
        int left = s.stock.get(s.map + ":" + pos);
        String[] k = item.split(",", 2);
        return code + "|" + (left == 0 ? "0" : k[0] + "," + left + "," + k[1]) + "|" + pos;
    }

    /** "059|x|y": one item from the spot (064) and the list again (059). */
    void gather(Session s, String pos) {
        if (!pos.equals(s.gather))
            return;
        String item = board(s).spots.get(pos), key = s.map + ":" + pos;
        if (s.stock.get(key) == 0)
            send(s, "065|Nothing is left here.");
        else {
            s.stock.put(key, s.stock.get(key) - 1);
            add(s.inv, item, 1);
            String[] k = item.split(",", 2);
            send(s, "064|" + k[0] + "|" + k[1] + "|" + count(s.inv, item));
        }
        send(s, spot(s, "059", pos));
    }

    /** "062|id|1" on an object: the Chest gives 2 Bread once (063 + 069). */
    void open(Session s, int id) {
        Npc n = npc(s, id);
        if (n == null || !n.role.equals("object"))
            return;
        if (s.opened.add(id)) {
            add(s.inv, "14,5,0", 2);
            send(s, "063|" + id + "|You open the chest and find 2 Bread.");
            send(s, "069|14|5,0|" + count(s.inv, "14,5,0"));
        } else
            send(s, "063|" + id + "|The chest is empty.");
    }

    /** "067|hair|color": the barber takes 1000 gold (037) and changes the hair (028 slot 0). */
    void barber(Session s, String hair) {
        if (s.gold < 1000) {
            send(s, "065|Not enough money.");
            return;
        }
        s.gold -= 1000;
        s.equip.put(0, hair);
        equipChanged(s, 0);
        send(s, "037|" + s.gold);
    }

    /** "068|player": the player's true position (010). */
    void resync(Session s, int id) {
        Session t = byId(id);
        if (id == HELPER && s.map == 1)
            send(s, "010|" + HELPER + ";4;5;6;0");
        else if (t != null && t.map == s.map)
            send(s, "010|" + t.id + ";" + t.facing + ";" + t.x + ";" + t.y + ";0");
    }

    /** 073 with 8 stats as the 026 sheet gives them (profession, -, -, kills, -, misc, stat1, stat2); just "073" when unknown. */
    String stats(Session s, int id) {
        Session t = byId(id);
        if (id == HELPER && s.map == 1)
            return "073|5,0,0,3,0,0,4,4";
        if (t == null || t.map != s.map)
            return "073";
        return "073|5,0,0," + t.kills + ",0,0," + t.stat1 + "," + t.stat2;
    }

    String online() {
        List<String> names = new ArrayList<>();
        for (Session o : players())
            names.add(o.acc.character);
        names.add(HELPER_NAME);
        return String.join(",", names);
    }

    static String name(String key) {
        String[] k = key.split(",");
        for (String[] i : ITEMS)
            if (i[0].equals(k[0]) && i[1].equals(k[1]))
                return i[2];
        return "item";
    }

    static int num(String s) { return Integer.parseInt(s.trim()); }

    static int count(Map<String, Integer> m, String key) { return m.getOrDefault(key, 0); }

    static void add(Map<String, Integer> m, String key, int n) { m.merge(key, n, Integer::sum); }

    static boolean take(Map<String, Integer> m, String key, int n) {
        int have = count(m, key);
        if (n < 1 || have < n)
            return false;
        if (have == n)
            m.remove(key);
        else
            m.put(key, have - n);
        return true;
    }
}
