package app.game;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.dhexdev.ahlos.AndroidLauncher;

import app.assets.AssetLoader;
import app.assets.EffectAnimator;
import app.assets.EntityLayer;
import app.assets.GameWindows;
import app.assets.MapRenderer;
import app.assets.MusicPlayer;
import app.assets.PieceBoard;
import app.assets.PlayerManager;
import app.assets.RegisterScreen;
import app.assets.ScoreTable;
import app.assets.ScrollListener;
import app.assets.SlotInventory;
import app.assets.SpeechBubble;
import app.assets.UnitStats;
import app.config.GameConstants;
import app.config.Helpers;
import app.config.LoginScreen;
import app.config.SpriteGroup;
import game.net.ClientListener;
import game.net.ServerConnector;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Game application. drawFrame() picks the view by phase, then draws the board,
// the avatars, the menus and the overlays.
public class MainGame extends InputAdapter implements ApplicationListener {

    /**
     * The 20 letters form a 5 by 4 grid over the play area, read row by row. Index = column + 5 *
     * row, so column 2 in row 1 gives index 7, which is "H". The letter tracing code depends on
     * exactly 20 entries.
     */
    public static String[] traceLetters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T"};
    /**
     * Local player's stats and appearance. handleMessage fills it from the 002 login data and from
     * later updates. drawFrame2 builds the avatar sprites from it, and handleInput reads its kind,
     * gold, ghost and availability flags to decide what a tap, a drag or a cast does.
     */
    public UnitStats player = new UnitStats();
    /**
     * Bubble for the local player's last chat line. keyDown creates it on ENTER and drawFrame
     * draws it in HUD space. Once expired it is disposed and set back to null, so null means no
     * bubble. drawFrame2 also keeps its hidden flag in step with the avatar's flip.
     */
    public SpeechBubble ownBubble = null;
    /**
     * Dialog used for registration in phase 10 and for character creation in menuMode 16. Phase 10
     * draws it through its own stage, and render() returns to the login form when its page becomes
     * 0. The registration tap builds it once and reuses it on later taps.
     */
    public RegisterScreen activeDialog = null;
    /**
     * Shared tables read by index: channelNames for the chat label, colorHexes for tinted effects
     * and petKinds for pet units. Its privateKey is non-null only until the first server message
     * arrives, which handleMessage treats as the handshake before clearing it.
     */
    public GameConstants constants = new GameConstants();
    public LoginScreen loginScreen = new LoginScreen();
    /**
     * Turns on extra logging, the tile coordinates next to the caption in the HUD, stack traces on
     * a failed connect, and the raw exception text in the connection dialog.
     */
    public Boolean debugMode = Boolean.FALSE;
    /**
     * Direction held by the arrow keys or the touchpad, 1 to 4, with 0 for none. handleInput turns
     * it into a synthetic drag once animCounter counts down to 1. keyUp clears it only when the
     * released key matches it, so releasing another arrow keeps the move going.
     */
    public int direction = 0;
    /**
     * True once a 012 map payload is fully assembled. It is set false when phase 5 starts building
     * from it and when a 023 transition begins. Phase 11 reads it after the transition animation
     * to choose phase 5 (build the map) or phase 6 (wait).
     */
    public boolean ready = false;
    /**
     * Set when a tap starts an attack and cleared on every 250 ms tick in render(). A set flag
     * blocks the tap-attack branch in handleInput, so taps give at most one attack per tick
     * however fast the player taps.
     */
    public boolean tapAttacked = false;
    /**
     * Animation frame for layers 3 and 5 and for the other players' sprites. It is advanced on
     * each 250 ms tick and wrapped to 0 once it passes 3, so drawing code sees 0 to 3 after the
     * first wrap.
     */
    public int animTick = 0;
    /**
     * Ticks left before the gather command in extraTexts[0] is sent again as 057|11, with 0 for
     * idle. Stepping onto a tile valued 11 to 15 sets it to 40. render() counts it down only while
     * menuMode is 12, and any other mode except the wait mode 1 cancels it.
     */
    public int gatherTimer = 0;
    /**
     * Joined chunks of a 012 message. Phase 5 splits it on '|' into position, layer data, players,
     * ground items, units and sounds before building the map.
     */
    public String assembledText;
    /**
     * Letters collected while tracing over the 5 by 4 grid left of the side bar. handleInput
     * compares it with fixed sequences for action 5 and for casting. A release clears it unless a
     * kind 1 cast is still pending, and its length also decides whether a release turns the
     * player.
     */
    public String pendingText = "";
    /**
     * Open panel or dialog, 0 for none. drawFrame picks what to draw from it, handleInput picks
     * which hit boxes apply, and rebuildChatView adds stage actors for modes 10, 11, 16, 18 and
     * 24. Mode 1 draws the wait message while a server reply is expected, and many handlers in
     * handleMessage set the next mode when the reply arrives.
     */
    public int menuMode = 0;

    /**
     * Half the virtual screen width in world units; cameras and stages span twice this. create()
     * changes both half sizes to 340 by 192 on Android and iOS before any camera or stage is
     * built. Every hit box in handleInput is measured from these values rather than from device
     * pixels.
     */
    public int baseWidth = 425;
    public int baseHeight = 240;

    public String chatText = "";
    public int attackCount = 0;


    /**
     * Seconds per logic step in render(), about 30 steps a second. A walk step takes 16 logic
     * steps and an attack 8 or 16, so changing this value changes walking and attack speed.
     */
    public static double FRAME_STEP = 0.033;
    /**
     * True while a drag steers movement, started by touching the player sprite or faked from keys
     * and the touchpad. While it is set, handleInput maps the touch position around the player
     * anchor to a direction on every call and starts or continues walking.
     */
    public boolean dragging = false;
    /**
     * Stamped at the start of each press, so the gap between presses (double tap) and the time a
     * press is held (long press) are both measured from it.
     */
    public long lastTapTime;
    /**
     * World camera. Walking translates it by the same step vectors as offsetX2/offsetY2, so the
     * player stays centred. Teleports, step ends, map loads and position resets snap it to
     * logger.pixelX/pixelY of the tile to discard drift.
     */
    public OrthographicCamera camera;
    /**
     * Fixed camera for the login form, loading screens, menus, bubbles and the HUD. Its position
     * stays at the origin, so HUD coordinates run from -baseWidth to baseWidth across and
     * -baseHeight to baseHeight up.
     */
    public OrthographicCamera cameraHud;
    /**
     * Camera of uiStage's FitViewport. create() moves it to the origin, like the HUD camera.
     */
    public OrthographicCamera cameraFit;
    /**
     * The one SpriteBatch for every view and for drawFrame2's frame buffer pass. It must be ended
     * before the ShapeRenderer or a stage draws, and begun again afterwards; drawFrame does this
     * around each health bar and shadow pass.
     */
    public SpriteBatch batch;
    public MusicPlayer soundPlayer;
    public EffectAnimator animator;
    /**
     * Items lying on the map, drawn per tile in the diagonal pass. Map loads and the 019, 020 and
     * 084 messages add items, and 022 removes them.
     */
    public EntityLayer groundItems;
    /**
     * Window size in device pixels, set in create() and updated in resize(). Touches are scaled
     * from these into virtual units, so a stale value would shift every hit box.
     */
    public float screenWidth;
    public float screenHeight;
    public int viewWidth;
    public int viewHeight;
    /**
     * Main text font, drawn in black. It is used for the loading text, the chat input, bubble text
     * and the player title handed to UnitStats.
     */
    public BitmapFont font;
    public BitmapFont font2;
    public BitmapFont smallFont;
    public BitmapFont fontDark16;
    public BitmapFont fontMedium;
    public BitmapFont fontHeader;
    /**
     * Trade state, created fresh by each 040 message with the partner's id. Menu modes 6 and 7
     * draw its offers and flags, and taps in handleInput and the 046 and 047 messages change it.
     */
    public ScoreTable menuState;
    /**
     * Scene units registered from map data and server messages. Besides drawing them with health
     * bars, the code uses it for tap picking, for blocking steps, as attack targets and for the
     * dialogue selector sprite.
     */
    public PieceBoard menuScreen;
    /**
     * Layers, caches, sprites and audio of the current map. loadBoard fills the layer arrays,
     * buildMap the caches and sprites, and drawFrame draws them every frame in phases 1 and 11.
     */
    public MapRenderer boardState;
    /**
     * Box contents for menuMode 22. A 079 message creates it, and confirming the box sets it back
     * to null whether or not anything is sent.
     */
    public SlotInventory storage;

    /**
     * Caption drawn at the top left of the wait screen, and before the tile coordinates in debug
     * mode. Sending a chat line clears it.
     */
    public String caption = "";
    /**
     * Line handed to the login screen for display. A 003 message with code 01 sets it from its
     * third field.
     */
    public String statusLine = "";
    /**
     * Preferences store. It is read for the saved login, the 'nw' control choice and the 'sfx'
     * switch, and written when a login is remembered or the options are saved.
     */
    public Preferences prefs;
    /**
     * 35 inventory entries of the form 'a,b,c', filled by 017 and 040 messages with '0' for empty
     * slots. Grids that number slots from 1 read slot n from index n - 2, because slot 1 stands
     * for gold and has no entry here.
     */
    public String[] inventoryItems;

    /**
     * Five ';'-separated shop rows filled by a 049 message, with '0' for an empty row that cannot
     * be picked.
     */
    public String[] shopEntries;
    /**
     * Indexed [x][y] from 0, one less than `tileX`/`tileY`. Values 1, 7-15, 22-24 and 25 block a
     * normal step. 7-10, 11-15, 22-24 and 25 are also checked when a walk starts.
     */
    public int[][] tileGrid;
    /**
     * Gather list from 058/059: index 0 holds the command with ',' separators, indices 1 to 5 the
     * rows, and '0' marks unused entries.
     */
    public String[] extraTexts;
    /**
     * Banner under the gold display; null hides it. 067 messages set it, turning '>' into line
     * breaks.
     */
    public String messageText = null;
    /**
     * Id of the last numbered 067 banner. A numbered banner is shown only when its id is 0 or
     * larger than this, so late duplicates of older banners are ignored.
     */
    public Long lastMessageId = 0L;

    /**
     * Id of the loaded map, set whenever a map is built from 002 or 012 data. Maps 7, 40 and 48
     * get extra handling in other methods.
     */
    public int currentMap = 1;

    /**
     * Pixel offset accumulated during the current step. After a full step it is snapped back so
     * that `offsetX + offsetX2` matches the tile position again.
     */
    public float offsetX2 = 0, offsetY2 = 0;
    /**
     * `tileX` and `tileY` are 1-based tile coordinates. The tile under the player is
     * `tileGrid[tileX - 1][tileY - 1]`.
     */
    public int tileX = 1, tileY = 1;

    /**
     * Stage for the chat pane, the friend and quest lists and the appearance controls, stretched
     * to the virtual size. rebuildChatView clears and refills it.
     */
    public Stage stage;
    /**
     * Stage that holds only the touchpad, letterboxed to the virtual size by its FitViewport.
     */
    public Stage uiStage;
    /**
     * Draws health bars, the track 18 shadow and HUD shapes. Every use sits between batch.end()
     * and batch.begin(), since both cannot draw at once.
     */
    public ShapeRenderer shapeRenderer;
    /**
     * Other players on the current map: their sprites, states, bubbles, selection, pets and queued
     * trade requests.
     */
    public PlayerManager boardView;
    /**
     * Sprites of the local avatar in its current pose. drawFrame2 rebuilds it and drawFrame
     * positions and draws it, so drawFrame2 must run before phase 1 is drawn; buildMap calls it
     * for that reason.
     */
    public SpriteGroup avatar;
    /**
     * HUD windows and menus. It holds the chat logs, dialog texts, quantity, selection, tooltip
     * and active side panel that drawFrame draws and handleInput changes.
     */
    public GameWindows hud;
    /**
     * Server connection created in ServerHandler.run(). All outgoing protocol strings go through
     * it; movement and facing use sendSecureUDP, everything else sendSecureTCP.
     */
    public ClientListener analytics;
    /**
     * Avatar action: 0 idle, 1 walking, 4 finishing a step after release, 5 the state entered by
     * tracing CHMR, 6 attack or cast, 7 the teleport exit step, 8 holding on a teleport tile.
     * drawFrame2 picks the animation from it, and handleInput moves between these states.
     */
    public int actionCode = 0;
    /**
     * Seconds accumulated since the last logic step. render() keeps only the remainder after each
     * step, so at most one step runs per frame.
     */
    public double elapsed;
    /**
     * Time in milliseconds of the last 250 ms tick in render().
     */
    public double lastTickTime;
    /**
     * Step mode while walking. 0 moves one tile per step. 1 turns into 4 at the next step start. 2
     * forces one tile and turns into 1 at the next step start. 4 and 5 move two tiles per step,
     * and 5 falls back to 0 when the current step lands.
     */
    public int chatTab = 0;
    /**
     * Frame counter of the current step or attack, kept as a float. 0 means between steps, a walk
     * step lands at 16, and attacks end at 8 or 16. drawFrame2 picks animation frames from its
     * bands of 4.
     */
    public float fadeAlpha = 0;
    /**
     * Direction the avatar faces, 1 to 4, as sent in 005 and 007 messages.
     */
    public int facing = 3;
    /**
     * Direction of the step in progress, 0 to 4. A new drag direction only replaces it when a step
     * ends or when the player turns in place.
     */
    public int itemId = 0;
    public GlyphLayout glyphLayout;
    /**
     * Cast outcome for the current press: 1 matched, -1 matched nothing, 0 after release. A -1
     * makes the release of a kind 1 player report its facing even if it did not change.
     */
    public int spellResult = 0;
	//phase = 0 > login screen
	//phase = 1 > draw real map
	//phase = 3 > show keyboard
	//phase = 4 > ensure no map transitions are going on and show tutorial
	//phase = 5 > run the real maps initialization code
	//phase = 8 > connect to server
	//phase = 9 > draw connection screen
	//phase = 10 > register screen
	//phase = 11 > leaving map
    public int phase = 0;
    /**
     * Logging, the tile-to-pixel projection pixelX/pixelY, and number formatting for the gold
     * display.
     */
    public Helpers logger = new Helpers();

    /**
     * Chunks of a multi-part 002 or 012 message keyed by their index. Both message types share
     * this one map, and it is cleared once all chunks are joined.
     */
    public Map<Integer, String> buffer = new HashMap<Integer, String>();
    /**
     * 64 by 128 target for the avatar drawn by drawFrame2. drawFrame lays its texture over the
     * avatar position at 40% alpha.
     */
    public FrameBuffer frameBuffer;
    /**
     * Host passed to the constructor. It is cast to AndroidLauncher for error reports and device
     * information.
     */
    public GameHost activity;
    /**
     * On-screen joystick, created only for playerType 2, in create() or when the options switch to
     * that scheme; null otherwise.
     */
    public Touchpad touchpad;
    /**
     * True after the first handled frame of a touch and cleared on release, so one-shot taps act
     * on the first frame only. The synthetic drag from keys also sets it.
     */
    public boolean menuPressed = false;
    /**
     * Long-press stage of the current touch: 0 none, 1 once the press has been held 1 s or when a
     * tap must stop later frames of the same press from acting again. A release resets it to 0.
     */
    public int actionDone = 0;
    /**
     * Pixels added per step frame. Sixteen frames of (2, 1) give (32, 16), which is one tile in
     * the projection used when a step snaps to its tile.
     */
    public float stepX = 2;
    public float stepY = 1;
    /**
     * Last letter appended while tracing. It stops a finger resting in one grid cell from adding
     * that letter every frame.
     */
    public String lastLetter;
    /**
     * Map size in tiles, copied from boardState by buildMap. It bounds the drawing passes and the
     * map edge checks.
     */
    public int boardCols = 0;
    public int boardRows = 0;
    /**
     * Last touch in virtual units with y growing downward from the top edge. 0 marks a touch
     * already used this frame, and ±99999 marks a synthetic touch from keys or the touchpad.
     */
    public int touchX = 0;
    public int touchY = 0;
    /**
     * 0 on desktop, 1 on Android or iOS. It picks sizes, layouts, the chat input position and the
     * picking rules of the boards.
     */
    public int deviceId;
    /**
     * True while a touch or a touchpad push is being processed. A release turns the player only
     * when a touch set it.
     */
    public boolean joystickActive = false;
    public boolean joystickMuted = false;
    /**
     * Asset downloader. Phase 8 and menuMode 20 poll its state (3 done, 1 failed), and its percent
     * shows on the loading screen.
     */
    public AssetLoader downloader;
    /**
     * Control scheme: 0 plain desktop keys, 1 arrow keys rotated one step clockwise, 2 the
     * touchpad. It comes from the 'nw' preference and from setting 6 in the options menu.
     */
    public int playerType = 0;
    /**
     * Manhattan radius in tiles for units, the avatar and layer 1; other layers use wider windows.
     * create() lowers it to 15 on touch devices.
     */
    public int viewRadius = 17;
    /**
     * Pixel position of the current tile from `logger.pixelX`/`pixelY`. The camera is aligned to
     * it after teleports and after each completed step.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Calls left before a held key or touchpad push produces a synthetic drag. A turn sets 4, so
     * turning doesn't step at once; 1 moves on the next call.
     */
    public int animCounter;
    /**
     * Server-driven move from an 084 message. 1 waits for the current step to end, 2 slides the
     * player to bonusA/bonusB, 0 is normal input.
     */
    public int lockState;
    public ServerConnector pendingConnection;

    /**
     * Keeps only the host. Everything else is built in create(), which libGDX calls once the GL
     * context exists.
     */
    public MainGame(GameHost parent) {
        this.activity = parent;
    }

    public static BitmapFont getFont(MainGame game) {
        return game.font;
    }

    /**
     * Sends '070|action' on a new thread so the caller does not wait on the network. Calls outside
     * phase 1 are ignored.
     */
    public void sendMessage(int action) {

        if (phase == 1) {
            ClientListener.SendTask task = new ClientListener.SendTask(analytics, "070|" + String.valueOf(action));
            new Thread(task).start();
        }
    }

    /**
     * Builds everything once the GL context exists. Device-dependent sizes are set first, because
     * the cameras, stages, HUD and login layout are all sized from baseWidth and baseHeight.
     */
    @Override
    public void create() {

        lastTickTime = TimeUtils.millis();

        screenWidth = Gdx.graphics.getWidth();
        screenHeight = Gdx.graphics.getHeight();

        prefs = Gdx.app.getPreferences("ahlos");

        deviceId = 0; // desktop

        if (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS) {

            deviceId = 1; // Android or iOS
            viewRadius = 15;
            baseWidth = 340;
            baseHeight = 192;

            // The 'nw' flag picks the alternative controls: the touchpad (2) on touch devices,
            // rotated arrow keys (1) on desktop.
            playerType = prefs.getBoolean("nw",false)?2:1;
        } else {
            playerType = prefs.getBoolean("nw", false) ? 1 : 0;
        }

        assembledText = "";
        lastTapTime = 0;
        // All three cameras span twice the base size, so each shows -base to +base around its
        // position.
        camera = new OrthographicCamera(baseWidth * 2, baseHeight * 2);
        cameraHud = new OrthographicCamera(baseWidth * 2, baseHeight * 2);
        cameraFit = new OrthographicCamera(baseWidth * 2, baseHeight * 2);
        batch = new SpriteBatch();
        glyphLayout = new GlyphLayout();
        // Nearest filtering keeps the bitmap fonts sharp at any scale; fontMedium keeps its
        // default filter.
        font = new BitmapFont(Gdx.files.internal("fonts/macondo-14.fnt"), false);
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        font.setColor(Color.BLACK);
        font.getData().setScale(1f);

        smallFont = new BitmapFont(Gdx.files.internal("fonts/groundthirty-16.fnt"), false);
        smallFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        smallFont.setColor(Color.WHITE);

        fontDark16 = new BitmapFont(Gdx.files.internal("fonts/groundthirty-16.fnt"), false);
        fontDark16.getRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        fontDark16.setColor(Color.BLACK);

        fontMedium = new BitmapFont(Gdx.files.internal("fonts/groundthirty-s-16.fnt"), false);

        font2 = new BitmapFont(Gdx.files.internal("fonts/groundthirty-s-24.fnt"), false);
        font2.getRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        font2.setColor(Color.BLACK);

        fontHeader = new BitmapFont(Gdx.files.internal("fonts/macondoy-23.fnt"), false);
        fontHeader.getRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        fontHeader.setColor(Color.WHITE);

        // The login screen lays itself out from the half sizes and the device type.
        loginScreen.labelX = baseWidth;
        loginScreen.labelY = baseHeight;
        loginScreen.mode = deviceId;

        shapeRenderer = new ShapeRenderer();
        // The -95, 20 origin given to every board layer matches the player anchor used in
        // handleInput, 95 left of and 20 above the screen centre.
        boardView = new PlayerManager(font, -95, 20, constants);
        soundPlayer = new MusicPlayer();
        hud = new GameWindows(smallFont, fontDark16, font, baseWidth * 2, baseHeight * 2, shapeRenderer, deviceId);

        if (playerType == 2) {
            int size = Math.round((baseWidth*2)/screenWidth);
            touchpad = hud.createTouchpad(touchpad);
        }

        menuScreen = new PieceBoard(-95, 20);
        groundItems = new EntityLayer(-95, 20);
        animator = new EffectAnimator(-95, 20);
        menuPressed = false;
        actionDone = 0;
        // These sizes fix the panels: 35 slots fill the 7 by 5 inventory grid, 5 shop rows, and
        // the gather command plus 5 rows.
        inventoryItems = new String[35];
        shopEntries = new String[5];
        extraTexts = new String[6];


        boardState = new MapRenderer(-95, 20);

        // The stretch stage fills the window at the virtual size. The fit stage keeps the aspect
        // ratio and is centred on the origin like the HUD camera.
        stage = new Stage(new StretchViewport(baseWidth * 2, baseHeight * 2));

        uiStage = new Stage(new FitViewport(baseWidth * 2, baseHeight * 2, cameraFit));
        uiStage.getViewport().getCamera().position.x = 0;
        uiStage.getViewport().getCamera().position.y = 0;
        uiStage.getViewport().getCamera().update();


        // This object comes first, so its key handlers run before the stages. keyDown always
        // returns true, which stops the multiplexer, so key-down events never reach the stages.
        // Touches fall through to the stages because touchDown is not overridden.
        InputMultiplexer inputMultiplexer = new InputMultiplexer();

        inputMultiplexer.addProcessor(0, this);
        inputMultiplexer.addProcessor(1, stage);
        inputMultiplexer.addProcessor(2, uiStage);

        Gdx.input.setInputProcessor(inputMultiplexer);

        // The asset download starts here, before any session; startSession starts it again.
        downloader = new AssetLoader();
        downloader.start(prefs, deviceId);

        Gdx.input.setOnscreenKeyboardVisible(true);

        // A stored login skips the form and connects at once.
        if (loginScreen.load(prefs)) {
            startSession();
        }

        // A first buffer is begun and ended with nothing drawn, so drawFrame has a texture before
        // drawFrame2 first runs. buildMap replaces it.
        frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, 64, 128, false);
        frameBuffer.begin();

        frameBuffer.end();
    }

    /**
     * Decodes one map from its ';'-separated fields into boardState. Fields 1 and 2 are width and
     * height, 9 the music track, 10 an optional 'type,percent' effect, and 3 to 8 and 11 are
     * run-length-encoded tile layers. It only fills arrays; buildMap must run afterwards to make
     * sprites and caches. It also resets attackCount and unlocks the player for the new map.
     */
    public void loadBoard(String[] data) {

        MapRenderer board = this.boardState;
        String bytes = "";
        String[] result = null;

        // Without field 10 the effect string is '0', which gives effect type 0.
        if (data.length > 10) {
            bytes = data[10];
        } else {
            bytes = "0";
        }
        // Slots left null are the layers expanded below. Slot 11 is filled only when data has a
        // twelfth field.
        result = new String[]{data[0], data[1], data[2], null, null, null, null, null, null, data[9], bytes, null};
        // Width times height, computed in long so the product cannot overflow. It bounds how many
        // values a run may add.
        long tileLimit = (long) Integer.parseInt(data[1]) * Integer.parseInt(data[2]);
        // Expand the remaining layers; a token "valuexcount" stands for the value repeated count + 1 times
        for (int i = 0; i < data.length; i++) {
            if (result[i] == null) {
                // Example: '0x2,4' expands to '0,0,0,4,'.
                String chunk = data[i].trim();
                String[] tokens = chunk.split(",");
                StringBuilder bytesStr = new StringBuilder();
                long produced = 0;
                for (String token : tokens) {
                    if (token.contains("x")) {
                        String[] values = token.split("x");
                        // The cap keeps runs from adding more than tileLimit + 1 values in total.
                        // Once that is used up, repeat is zero or negative, the loop adds nothing
                        // and produced is not reduced. Plain tokens are not capped.
                        long repeat = Math.min(Integer.parseInt(values[1]) + 1L, tileLimit + 1 - produced);
                        for (long j = 0; j < repeat; j++) {
                            bytesStr.append(values[0]).append(",");
                        }
                        produced += Math.max(repeat, 0);
                    } else {
                        bytesStr.append(token).append(",");
                        produced++;
                    }
                }
                // Every value keeps a trailing comma. split(',') later drops the final empty
                // string, so the count equals the number of values.
                result[i] = bytesStr.toString();
            }
        }

        // Width and height come from fields 1 and 2 as received, not from an expanded layer.
        board.mapWidth = Integer.parseInt(result[1]);
        board.mapHeight = Integer.parseInt(result[2]);
        board.track = Integer.parseInt(result[9].trim());
        board.effectType = 0;
        board.effectChance = 0.1f;
        // "type[,percent]"
        if (result[10] != null && !result[10].trim().equals("")) {
            String[] effect = result[10].split(",");
            board.effectType = Integer.parseInt(effect[0].trim());
            if (effect.length > 1 && effect[1] != null && !effect[1].equals("")) {
                // Example: '2,25' gives effectType 2 and effectChance 0.25. Without a percent the
                // chance stays 0.1.
                board.effectChance = Integer.parseInt(effect[1].trim()) / 100.0f;
            }
        }
        // Example: 100 by 45 = 4500 tiles gives 5 chunks of up to 1000 tiles and 10 caches,
        // because each chunk has a ground cache and an overlay cache.
        double tileCount = board.mapWidth * board.mapHeight;
        board.chunkCount = (int) Math.ceil(tileCount / 1000.0);
        int cacheCount = board.chunkCount * 2;
        board.caches = new SpriteCache[cacheCount];
        board.cacheIds = new int[cacheCount];
        board.objectTypes = new HashMap<>();

        // Layers 3 and 4 are read together, and only when layer 3 has exactly width * height
        // values; layer 4 must then have at least as many. The strings are row-major, so value
        // index = col + row * width, stored as [col][row].
        if (result[3].split(",").length == board.mapWidth * board.mapHeight) {
            board.layer0Flags = new int[board.mapWidth][board.mapHeight];
            board.layer0Ids = new int[board.mapWidth][board.mapHeight];
            String[] tiles1 = result[3].split(",");
            String[] tiles2 = result[4].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer0Flags[col][row] = Integer.parseInt(tiles1[index]);
                    board.layer0Ids[col][row] = Integer.parseInt(tiles2[index]);
                    index++;
                }
            }
        }

        // Layer 5 fills layer1Flags, the decoration sprites. A wrong length leaves an all-zero
        // layer, which creates no sprites.
        board.layer1Flags = new int[board.mapWidth][board.mapHeight];
        if (result[5].split(",").length == board.mapWidth * board.mapHeight) {
            String[] tiles = result[5].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer1Flags[col][row] = Integer.parseInt(tiles[index]);
                    index++;
                }
            }
        } else {
            for (int col = 0; col < board.mapWidth; col++) {
                for (int row = 0; row < board.mapHeight; row++) {
                    board.layer1Flags[col][row] = 0;
                }
            }
        }

        // Layer 6 fills layer4Flags, the tall object sprites, under the same length rule.
        board.layer4Flags = new int[board.mapWidth][board.mapHeight];
        if (result[6].split(",").length == board.mapWidth * board.mapHeight) {
            String[] tiles = result[6].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer4Flags[col][row] = Integer.parseInt(tiles[index]);
                    index++;
                }
            }
        } else {
            for (int col = 0; col < board.mapWidth; col++) {
                for (int row = 0; row < board.mapHeight; row++) {
                    board.layer4Flags[col][row] = 0;
                }
            }
        }

        // Layer 11 fills layer2Flags, the walls. It may be null when the field was missing, hence
        // the extra null check.
        board.layer2Flags = new int[board.mapWidth][board.mapHeight];
        if (result[11] != null && result[11].split(",").length == board.mapWidth * board.mapHeight) {
            String[] tiles = result[11].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer2Flags[col][row] = Integer.parseInt(tiles[index]);
                    index++;
                }
            }
        } else {
            for (int col = 0; col < board.mapWidth; col++) {
                for (int row = 0; row < board.mapHeight; row++) {
                    board.layer2Flags[col][row] = 0;
                }
            }
        }

        // Layer 7 fills layer5Flags, the blocks whose kind buildMap reads from the sheet.
        board.layer5Flags = new int[board.mapWidth][board.mapHeight];
        if (result[7].split(",").length == board.mapWidth * board.mapHeight) {
            String[] tiles = result[7].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer5Flags[col][row] = Integer.parseInt(tiles[index]);
                    index++;
                }
            }
        } else {
            for (int col = 0; col < board.mapWidth; col++) {
                for (int row = 0; row < board.mapHeight; row++) {
                    board.layer5Flags[col][row] = 0;
                }
            }
        }

        // Layer 8 fills layer6Flags, which becomes tileGrid: the values that walking, teleports
        // and the avatar tint test.
        board.layer6Flags = new int[board.mapWidth][board.mapHeight];
        if (result[8].split(",").length == board.mapWidth * board.mapHeight) {
            String[] tiles = result[8].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer6Flags[col][row] = Integer.parseInt(tiles[index]);
                    // Marker keys start with the flag value; store where that flag lies (1-based, as
                    // updateVolumes compares it with tileX/tileY)
                    for (String key : board.pendingSounds.keySet()) {
                        String[] parts = key.split(",");
                        if (board.layer6Flags[col][row] == Integer.parseInt(parts[0])) {
                            board.pendingSounds.put(key, (col + 1) + "," + (row + 1));
                        }
                    }
                    index++;
                }
            }
            // Sounds load only once every marker has its position, so this runs after the whole
            // layer has been read.
            board.loadSounds();
        } else {
            for (int col = 0; col < board.mapWidth; col++) {
                for (int row = 0; row < board.mapHeight; row++) {
                    board.layer6Flags[col][row] = 0;
                }
            }
        }

        board.layer1Sprites = new Sprite[board.mapWidth][board.mapHeight];
        board.layer2Sprites = new Sprite[board.mapWidth][board.mapHeight];
        board.layer3Sprites = new Sprite[board.mapWidth][board.mapHeight];
        board.layer4Sprites = new Sprite[board.mapWidth][board.mapHeight];

        boardState.setMusicEnabled(prefs.getBoolean("sfx", true));
        // tileGrid is the same array as layer6Flags, so walking and drawing read the values
        // decoded here.
        tileGrid = boardState.layer6Flags;
        attackCount = 0;
        // A new map clears the ghost state and any lock the player held.
        player.ghost = false;
        player.setLocked(false, 0L);

        // Track 19 starts with the step mode at 0.
        if(boardState.track==19)
            chatTab = 0;
    }


	/**
	 * Draws one frame for the current phase. Each view tests the phase on its own, and phases 3, 4
	 * and 5 draw nothing here. Phases 1 and 11 draw the map in depth order, then menus, HUD and
	 * chat, then the two stages.
	 */
	public final void drawFrame () {
		int currentPhase = phase;
		int spriteIdx = 0;

		if(currentPhase==0){
			// Stage viewports applied at the end of a frame change the GL viewport, so each view
			// resets it to the full screen first.
			Gdx.gl.glViewport(0, 0, Math.round(screenWidth), Math.round(screenHeight));

			batch.setProjectionMatrix(cameraHud.combined);
			// The version code passed here is the same one render() compares the downloaded
			// version with.
			loginScreen.render(batch, hud, font, statusLine, "0022");
		}

		if(phase==2||phase==8||phase==9){
			// Phases 2 and 8 show the download percent; phase 9 shows the connection error whose
			// buttons render() tests.
			int loadPercent = downloader.percent;
			Gdx.gl.glViewport(0, 0, Math.round(screenWidth), Math.round(screenHeight));

			Gdx.gl.glClearColor(1, 1, 1, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			batch.setProjectionMatrix(cameraHud.combined);

			batch.begin();
			// The keyboard is hidden on every frame of these phases.
			Gdx.input.setOnscreenKeyboardVisible(false);

			if(phase==9){
				hud.drawMessage(batch, hud.titleText, hud.bodyText, true);
			} else {
				font.draw(batch, "Loading " + loadPercent + "%", -70, 150, 200, 8, true);
			}
			batch.end();
		}

		// Phase 6 is the wait screen and phase 7 asks for an update; both show the caption at the
		// top left.
		if(phase==6||phase==7){
			Gdx.gl.glViewport(0, 0, Math.round(screenWidth), Math.round(screenHeight));

			Gdx.gl.glClearColor(0, 0, 0, 0);

			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			batch.setProjectionMatrix(cameraHud.combined);

			batch.begin();

			if(phase==7){
				smallFont.draw(batch, "Please update to version "+loginScreen.versionText, -70, 130, 200, 8, true);
			} else {
				smallFont.draw(batch, "Please Wait...", -70, 130, 200, 8, true);
			}

			fontMedium.draw(batch, caption, -baseWidth+10, baseHeight-10);
			batch.end();
		}

		if(phase==10){
			Gdx.gl.glViewport(0, 0, Math.round(screenWidth), Math.round(screenHeight));

			Gdx.gl.glClearColor(0, 0, 0, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			// Blending lets the dialog background and the character preview use alpha.
			Gdx.gl.glEnable(GL20.GL_BLEND);

			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

			batch.setProjectionMatrix(cameraHud.combined);
			batch.begin();
			// The batch is ended before the dialog stage draws, so the background and the preview
			// sit beneath the stage's actors.
			activeDialog.drawBackground(batch);

			if(activeDialog.page==4){
				SpriteGroup spr = boardView.buildSprites(0, 0, true, activeDialog.character, 0);

				// On page 4 the character preview is mirrored horizontally.
				spr.setFlip(true, false);
				spr.setPosition(-20, -50);

				spr.drawAll(batch);
			}
			batch.end();
			// The dialog's own stage is acted and drawn here, separately from the two main stages.
			activeDialog.stage.act();
			activeDialog.stage.draw();
		}
		// In-game view. Ground caches come first, then a diagonal pass over the tiles, the layer 4
		// and 5 passes, an optional shadow, the bubble pass and the avatar overlay in world space.
		// Menus and HUD follow with the fixed camera.
		if(phase==1||phase==11){
			Gdx.gl.glViewport(0, 0, Math.round(screenWidth), Math.round(screenHeight));
			Gdx.gl.glClearColor(0, 0, 0, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			Gdx.gl.glEnable(GL20.GL_BLEND);

			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

			// Cameras are updated here so translations made by handleInput in this step show in
			// this frame.
			camera.update();
			cameraHud.update();
			// The ground and overlay caches are drawn first with their own projection, beneath
			// everything the batch draws.
			boardState.drawCaches(camera);
			batch.setProjectionMatrix(camera.combined);
			batch.begin();

			// Avatar position in world units: the -132, -3 base plus the tile's pixel position
			// offsetX/offsetY and the walk progress offsetX2/offsetY2.
			float _x=-132+offsetX2+ offsetX, _y=-3+offsetY2+ offsetY;
			// xinv/yinv is the tile slot in which the avatar joins the depth order; it starts at
			// the player's own tile.
			int xinv=tileX;
			int yinv=tileY;
			// While moving with fadeAlpha past 8, facing 2 or 4 moves the avatar's draw slot one
			// row down or up, so it is drawn in the depth order of the row it is entering.
			if(actionCode !=0){
				if(facing ==2&&fadeAlpha >8){
					yinv++;
				}
				if(facing ==4&&fadeAlpha >8){
					yinv--;
				}
			}

			// player ids per tile, for the speech-bubble pass below
			HashMap<String, int[]> uuidSpriteMap = new HashMap<String, int[]>();
			int xcoor, ytemp;
			// walk the board diagonal by diagonal
			for(int ycounter = 1; ycounter< boardCols +boardRows; ycounter++){
				// Diagonal k holds the tiles whose column minus row equals boardCols - k, row 1
				// first, from (boardCols, 1) to (1, boardRows). With boardCols 4 the first
				// diagonals are (4,1); then (3,1),(4,2); then (2,1),(3,2),(4,3).
				if(ycounter< boardCols){
					xcoor=1;
					ytemp=ycounter;
				}
				else{
					xcoor= ycounter - boardCols +1;
					ytemp= boardCols;
				}
				for(int xcounter=xcoor;xcounter<Math.min(ycounter, boardRows)+1;xcounter++){
					int i = boardCols - (ytemp - (xcounter - xcoor)) + 1;

					// Tiles are drawn only within a Manhattan distance of viewRadius from the
					// player. The layer calls take i-1 and xcounter-1 because layers are 0-based.
					if(Math.abs(i- tileX)+Math.abs(xcounter- tileY)<= viewRadius) {
						groundItems.draw(batch, i, xcounter);

						if(menuScreen.isOccupied(i,xcounter)){

							Object[] spr = menuScreen.getSpritesAt(i,xcounter);
							// getSpritesAt returns parallel arrays: index 0 holds the sprites,
							// index 1 their unit ids.
							Sprite[] sprites = (Sprite[])spr[0];
							int[] uuids = (int[])spr[1];
							for(;spriteIdx <sprites.length; spriteIdx++){
								sprites[spriteIdx].draw(batch);
								// Draw name label for the same sprites the loop above drew
								if(actionDone == 1){
									String charName = menuScreen.getName(uuids[spriteIdx]);
									// Align 1 centres the name in a 140-wide box that starts 52
									// left of the sprite. The shadow is offset by +1,-2.
									float labelX = sprites[spriteIdx].getX() - 52f;
									float labelY = sprites[spriteIdx].getY();
									// Drop shadow
									fontDark16.draw(batch, charName, labelX + 1f, labelY - 2f, 140f, 1, false);
									// Name text
									smallFont.draw(batch, charName, labelX, labelY, 140f, 1, false);
								}
							}

							// Flush current batch to draw health bars on top with ShapeRenderer
							batch.end();
							shapeRenderer.setProjectionMatrix(camera.combined);
							shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

							// Bars go only to units that isActive reports: a half-transparent 35
							// by 4 background with a 2 px fill inset by 1.
							for(int idx = 0; idx < sprites.length; idx++){
								int charUuid = uuids[idx];
								if(!menuScreen.isActive(charUuid)) continue;

								int health = menuScreen.getHp(charUuid);
								// Bar width is 34% of the value
								int barWidth = health * 34 / 100;

								float barX = sprites[idx].getX() + menuScreen.hpBarOffsetX(charUuid);
								float barY = sprites[idx].getY() + sprites[idx].getHeight();

								// Background
								shapeRenderer.setColor(0f, 0f, 0f, 0.5f);
								shapeRenderer.rect(barX, barY, 35f, 4f);

								// Health bar color based on health level
								if(barWidth < 8){
									shapeRenderer.setColor(0.9f, 0.37f, 0.31f, 0.8f); // Red
								} else if(barWidth > 17){
									shapeRenderer.setColor(0.4f, 0.54f, 0.36f, 0.8f); // Green
								} else {
									shapeRenderer.setColor(0.87f, 0.66f, 0.5f, 0.8f); // Yellow/Orange
								}

								// Health fill
								shapeRenderer.rect(barX + 1f, barY + 1f, barWidth, 2f);
							}

							shapeRenderer.end();

							// Resume SpriteBatch for subsequent drawing
							batch.setProjectionMatrix(camera.combined);
							batch.begin();
						}

						// drawSprites draws every player standing on this tile at once; their ids
						// are kept for the bubble pass.
						if(boardView.isAt(i, xcounter)){
							Object[] spr = boardView.getPlayersAt(i,xcounter);
							int[] uuidLookup = (int[])spr[1];

							boardView.drawSprites(batch, spr, i, xcounter, animTick, boardState.track, player.town, actionDone, smallFont);

							// cache player ids for the speech-bubble pass drawn later this frame
							if(uuidLookup.length!=0){
								uuidSpriteMap.put(i + "," + xcounter, uuidLookup);
							}

							// flush batch so the ShapeRenderer can draw
							if(boardView.hasActiveEmotes()){
								batch.end();
								shapeRenderer.setProjectionMatrix(camera.combined);
								boardView.drawHealthBars(shapeRenderer, spr);
								batch.setProjectionMatrix(camera.combined);
								batch.begin();
							}
						}

						// Phase 11 shows the board without the local avatar or its frame buffer
						// overlay.
						if(xinv==i&&yinv==xcounter&& !player.hidden &&phase!=11){
							avatar.setPosition(_x +19,_y +19);

							// Apply action-specific x/y nudge to the avatar
							if(actionCode ==7) {
								if(facing ==1) avatar.setPosition(_x +28,_y +10);
								else if(facing ==2) avatar.setPosition(_x +25,_y +8);
								else if(facing ==3) avatar.setPosition(_x +22,_y +8);
								else avatar.setPosition(_x +20,_y +10);
							} else {
								avatar.setPosition(_x +19,_y +19);
							}

							// tileGrid uses 0-based indices while tileX and tileY are 1-based. On
							// a type-3 tile the avatar is drawn once fully with the tint, then its
							// saved colours are restored and it is drawn again clipped. Restoring
							// the colours keeps the tint from leaking into later frames.
							if(tileGrid[tileX -1][tileY -1]==3){
								Color[] colors = avatar.getColors();

								avatar.setColorByHex("324954", 1f); // tint for the first pass

								avatar.drawAll(batch);

								avatar.setColors(colors);
								avatar.drawClipped(batch);
							} else if(tileGrid[tileX -1][tileY -1]==6){
								avatar.drawClipped(batch);
							} else {
								avatar.drawAll(batch);
							}
						}

						// Effects on this tile are drawn over the units and the avatar, and layer
						// 1 decoration over the effects.
						animator.drawAt(batch, i, xcounter);

						boardState.drawLayer(1, batch, i - 1, xcounter - 1,0);

					}

					// Layers 2 and 3 use a wider window of viewRadius+4, centred one column left
					// and one row down of the player.
					if(Math.abs(i - tileX +1)+Math.abs(xcounter - tileY -1)<= viewRadius + 4){

						boardState.drawLayer(2, batch, i - 1, xcounter - 1,0);
						boardState.drawLayer(3, batch, i - 1, xcounter - 1,animTick);
					}

					// The sprite loop above has no initialiser and starts from this shared index,
					// so it must be zeroed before the next tile or that tile's sprites would be
					// skipped.
					spriteIdx = 0;
				}

			}

			// Layer 4 pass: row by row, columns from right to left, after all diagonals, so tall
			// objects overlap everything drawn before them.
			for(int xcounter = 0; xcounter< boardRows; xcounter++) {
				for (int i = boardCols -1; i>=0; i--) {

					if(boardView.isBusy()&&boardView.isAt(i, xcounter)){

						Object[] spr = boardView.getPlayersAt(i,xcounter);
						SpriteGroup[] sa = (SpriteGroup[])spr[0];
						int[] uuidLookup = (int[])spr[2];
						for(int idx = 0; idx< sa.length; idx++) {
							SpriteGroup spriteGroup = sa[idx];

							// While the board is busy, players in states 12 to 14 are drawn again
							// after the diagonal pass so they sit above the board layers.
							if(spriteGroup!=null&&boardView.getState(uuidLookup[idx])>=12&&boardView.getState(uuidLookup[idx])<=14) {

								spriteGroup.drawAll(batch);
							}
						}
					}

					// In the quadrant left of and below the player, layer 4 reaches viewRadius+14.
					// Everywhere else it uses the viewRadius+4 window.
					if(tileX >i&& tileY < xcounter&&(tileX + xcounter - tileY -i)<=viewRadius+14){
						boardState.drawLayer(4, batch, i, xcounter,0);
					} else {

						if(Math.abs(i - tileX)+Math.abs(xcounter - tileY )<= viewRadius + 4){

							boardState.drawLayer(4, batch, i, xcounter, 0);
						}
					}
				}
			}
			// Layer 5 is drawn last, animated by animTick, with no distance limit.
			for(int xcounter = 0; xcounter< boardRows; xcounter++){
				for(int i = boardCols -1; i>=0; i--){

					boardState.drawLayer(5, batch, i, xcounter,animTick);
				}
			}

			// Track 18 draws a shadow in HUD coordinates after layers 4 and 5 and before the
			// bubbles. The batch must be closed while the ShapeRenderer draws.
			if(boardState.track ==18){
				batch.end();
				Gdx.gl.glEnable(GL20.GL_BLEND);

				Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
				shapeRenderer.setProjectionMatrix(cameraHud.combined);
				boardState.drawShadow(shapeRenderer, baseWidth, baseHeight);

				batch.setProjectionMatrix(camera.combined);
				batch.begin();
			}

			// A second diagonal pass draws only speech bubbles, so bubbles lie above every tile,
			// layer and shadow. Only tiles cached in the first pass with at least one id have
			// entries.
			for(int ycounter = 1; ycounter< boardCols +boardRows; ycounter++){

				if(ycounter< boardCols){
					xcoor=1;
					ytemp=ycounter;
				}
				else{
					xcoor= ycounter - boardCols +1;
					ytemp= boardCols;
				}

				for(int xcounter=xcoor;xcounter<Math.min(ycounter, boardRows)+1;xcounter++){

					int i = boardCols - (ytemp - (xcounter - xcoor)) + 1;

					if(Math.abs(i - tileX +1)+Math.abs(xcounter - tileY -1)<= viewRadius + 4) {

						// draw speech bubbles of the players cached above
						if(uuidSpriteMap.containsKey(i + "," + xcounter)) {
							int[] nameOwnerUuids = uuidSpriteMap.get(i + "," + xcounter);
							for(int nu : nameOwnerUuids) {
								// A bubble that is not yet built is skipped; a hidden bubble uses
								// its reversed tail.
								SpeechBubble bubble = boardView.getBubble(nu);
								if(bubble != null && bubble.built){
									bubble.content.drawAll(batch);
									font.draw(batch, bubble.message, bubble.ox + 6, bubble.oy + bubble.height + 5, 140f, 8, true);
									(bubble.hidden ? bubble.revtail : bubble.tail).draw(batch);
								}
							}
						}
					}
				}
			}

			// draw the frame buffer over the avatar at reduced alpha
			if(phase!=11) {
				batch.setColor(1, 1, 1, 0.4f);
				// Frame buffer textures are stored upside down, hence flipY. The 64x128 image is
				// placed at the same _x,_y origin as the avatar.
				batch.draw(frameBuffer.getColorBufferTexture(),_x, _y, 64, 128, 0,0,frameBuffer.getColorBufferTexture().getWidth(), frameBuffer.getColorBufferTexture().getHeight(),false,true);
				batch.setColor(1, 1, 1, 1);
			}
			batch.end();
			// The rest uses the fixed HUD camera, so the player's bubble, menus and text stay in
			// place while the world camera moves.
			batch.setProjectionMatrix(cameraHud.combined);
			batch.begin();

			// Draw the local player's speech bubble
			if(ownBubble != null){
				ownBubble.layoutAt(-111, 20);
				// The bubble is laid out before the expiry check. Once expired it is cleared and
				// not drawn again.
				if(ownBubble.isExpired()){
					ownBubble.dispose();
					ownBubble = null;
				} else {
					ownBubble.content.drawAll(batch);
					font.draw(batch, ownBubble.message, ownBubble.ox + 6, ownBubble.oy + ownBubble.height + 5, 140f, 8, true);
					(ownBubble.hidden ? ownBubble.revtail : ownBubble.tail).draw(batch);
				}
			}

			// menuMode picks the main panel. Modes 5, 7 and 9 then add the quantity dialog, and
			// modes 13 to 25 add their own window.
			if(menuMode ==1||menuMode ==20){
				hud.resetState();
				hud.drawMessage(batch, "", "PLEASE WAIT...", false);
			} else if(menuMode ==2){
				hud.drawInventory(batch, inventoryItems, player.gold);
			} else if(menuMode ==3||menuMode ==19){
				hud.drawMessage(batch, hud.titleText, hud.bodyText, false);
			} else if(menuMode ==4){
				hud.drawCharacterSheet(batch, player, false);
			} else if(menuMode ==6||menuMode ==7){
				hud.drawTrade(batch, inventoryItems, menuState.scores, menuState.order, menuState.values, menuState.names, menuState.closed, menuState.completed, player.gold);
			} else if(menuMode ==8||menuMode ==9||menuMode ==13){
				hud.drawShopSlots(batch, shopEntries);
			} else if(menuMode ==10||menuMode ==11||menuMode ==18){
				hud.drawPlayers(batch, 1);
				// A confirmation in these modes switches to mode 19, which shows the message from
				// the next frame.
				if(hud.isConfirmPending()){
					hud.resetPending();
					menuMode =19;
				}
			} else if(menuMode ==12){
				hud.drawGatherList(batch, extraTexts);
			}

			// The quantity dialog lies over its parent's panel: 7 over the trade panel, 9 over the
			// shop list. Mode 5 has no panel below it.
			if(menuMode ==5||menuMode ==7||menuMode ==9){
				hud.drawDialog(batch);
			}

			if(menuMode ==13){
				hud.drawCraftRecipe(batch);
			} else if(menuMode ==14){
				// A zero partner id draws the dialogue with no selector sprite.
				if(hud.partnerId ==0){
					hud.drawDialogue(batch, null);
				} else {
					hud.drawDialogue(batch, menuScreen.getSelectorSprite(hud.partnerId));
				}
			} else if(menuMode ==15){
				hud.drawOptionToggles(batch);
			} else if(menuMode ==16){
				hud.barbershopFrame.draw(batch);
			} else if(menuMode ==17){
				hud.drawCharacterSheet(batch, boardView.getPlayer(boardView.selectedId), true);
			} else if(menuMode ==21){
				hud.drawPortrait(batch);
			} else if(menuMode ==22){
				hud.drawStorage(batch, storage.size, storage.getMirror(), storage.getSlots());
			} else if(menuMode ==23){
				hud.drawOptionToggles(batch);
			} else if(menuMode ==24){
				hud.drawPlayersFrame(batch);
			} else if(menuMode ==25){
				hud.drawBoard(batch);
			}

			// The side panel and quick slots are drawn in every menu mode.
			hud.drawSidePanel(batch);
			hud.drawQuickSlots(batch);

			batch.setShader(null);

			glyphLayout.setText(fontDark16, chatText + "|");

			// The height is measured with the cursor appended. One character is dropped per frame
			// while it exceeds 50, so an oversized text shrinks over several frames.
			if(glyphLayout.height >50){
				chatText = chatText.substring(0, chatText.length() - 1);
			}

			// On touch devices the chat input sits 13 units higher.
			if(deviceId==0){
				font.draw(batch, chatText + "|", baseWidth -174, 23, 160, 8, true);

			} else {
				font.draw(batch, chatText + "|", baseWidth -174, 36, 160, 8, true);

			}

			hud.drawStatBar(batch, player.hp, player.percent, player.charLevel);
			String goldText = logger.formatNumber(player.gold);
			fontHeader.draw(batch, goldText, -baseWidth +30, baseHeight -10);
			// Measuring the formatted gold puts the 'g' right after it, whatever its width.
			glyphLayout.setText(fontHeader, goldText);
			fontMedium.draw(batch, "g", -baseWidth +35 + glyphLayout.width, baseHeight -20);
			if(messageText !=null) {
				smallFont.draw(batch, messageText, -baseWidth + 30, baseHeight - 40);
			}
			// debugMode is a Boolean, so it must be set before phase 1 or 11 is drawn, or unboxing
			// it throws.
			if(debugMode) {
				fontMedium.draw(batch, caption + " " + tileX + "," + tileY, -baseWidth + 30, baseHeight - 90);
			}

			hud.drawTooltip(batch, cameraHud);

			hud.drawStatus(batch);

			// The channel label is drawn at half alpha; the font is set back to opaque white
			// afterwards for its other users.
			smallFont.setColor(1, 1, 1, 0.5f);
			// mode 2 shows the target's name as its label
			if(hud.getMode() == 2) {
				// Slot 2 of channelNames is overwritten every frame while mode 2 is shown. getMode()
				// must stay a valid index into channelNames.
				constants.channelNames[2] = hud.getTargetName();
			}

			smallFont.draw(batch, constants.channelNames[hud.getMode()], baseWidth -110, baseHeight -10, 100, 16, false);
			smallFont.setColor(1, 1, 1, 1);

			batch.end();
			// The chat is rebuilt only when the HUD marks it dirty, since a rebuild clears both
			// stages.
			if(hud.consumeDirty()){
				rebuildChatView();
			}

			// The stages draw last, so their actors lie above everything the batch drew.
			stage.getViewport().apply();
			stage.act(); // Perform ui logic
			stage.draw(); // Draw the ui

			uiStage.getViewport().apply();
			uiStage.act();
			uiStage.draw();
		}
	}


	/**
	 * Builds render data for the map that loadBoard loaded. It places the camera on the start
	 * tile, fills the ground and overlay sprite caches chunk by chunk, and creates the sprites of
	 * layers 1 to 4. It then redraws the avatar and checks the start tile. The map's textures must
	 * already be loaded.
	 */
	public final void buildMap() {
		MapRenderer map = this.boardState;
		// The drawing passes and the edge checks use these copies.
		boardCols = map.mapWidth;
		boardRows = map.mapHeight;
		offsetX2 = 0.0F;
		offsetY2 = 0.0F;
		Vector3 position = camera.position;
		position.x = 0.0F;
		position.y = 0.0F;
		// The camera was just moved to the origin, so this translation places it exactly on the
		// start tile rather than adding to an earlier offset.
		offsetX = logger.pixelX(this.tileX, this.tileY);
		int screenY = offsetY = logger.pixelY(this.tileX, this.tileY);
		camera.translate(offsetX, screenY);
		MapRenderer gameMap = this.boardState;
		// Caches 0..cacheCount-1 hold ground tiles and cacheCount..2*cacheCount-1 hold the overlay
		// for the same tiles, so caches and cacheIds need 2*cacheCount slots.
		for (int c = 0; c < gameMap.chunkCount; c++) {
			gameMap.caches[c] = new SpriteCache();
			gameMap.caches[gameMap.chunkCount + c] = new SpriteCache();
			gameMap.caches[c].beginCache();
			gameMap.caches[gameMap.chunkCount + c].beginCache();
		}
		//Ground tiles, split over caches of 1000 tiles each; overlay caches follow the ground caches
		int floorColumns = (int) Math.floor(gameMap.isoTexture.getWidth() / 64);
		// Each map row starts 32 right and 16 below the one before, beginning at (-32, -16).
		int rowX = -32;
		int rowY = -16;
		int cacheIndex = 0;
		int cacheFill = 0;
		for (int ty = 0; ty < gameMap.mapHeight; ty++) {
			for (int tx = 0; tx < gameMap.mapWidth; tx++) {
				// Isometric placement: tile (2,1) gives drawX = 64 + 0 and drawY = 32 - 32, so
				// (64, 0) before the map offset.
				int drawX = tx * 64 / 2 + rowX + gameMap.offsetX;
				int drawY = tx * 32 / 2 + rowY + gameMap.offsetY;
				int[][] floorTiles = gameMap.layer0Flags;
				boolean flipFloor = floorTiles[tx][ty] < 0;
				boolean flipOverlay = gameMap.layer0Ids[tx][ty] < 0;
				// A tile value's sign selects a horizontal flip and its magnitude minus one is the
				// sheet index; an overlay value of 0 yields -1 and is skipped.
				int floorTile = Math.abs(floorTiles[tx][ty]) - 1;
				int overlayTile = Math.abs(gameMap.layer0Ids[tx][ty]) - 1;
				// With a 512-wide sheet (8 columns), index 10 reads source (128, 33). The overlay
				// uses floorColumns too, so both sheets must share the column count.
				int floorRow = (int) Math.floor(floorTile / floorColumns);
				SpriteCache cache = gameMap.caches[cacheIndex];
				Texture texture = gameMap.isoTexture;
				float fx = drawX;
				float fy = drawY;
				cache.add(texture, fx, fy, 64.0F, 33.0F, (floorTile - floorColumns * floorRow) * 64, floorRow * 33, 64, 33, flipFloor, false);
				if (overlayTile >= 0) {
					int overlayRow = (int) Math.floor(overlayTile / floorColumns);
					gameMap.caches[gameMap.chunkCount + cacheIndex]
							.add(gameMap.animTexture, fx, fy, 64.0F, 33.0F, (overlayTile - floorColumns * overlayRow) * 64, overlayRow * 33, 64, 33, flipOverlay, false);
				}
				// Rolls over every 1000 tiles, so cacheCount must cover width*height/1000 rounded
				// up, or the overlay index runs past its half.
				if (++cacheFill > 999) {
					cacheIndex++;
					cacheFill = 0;
				}
			}
			rowX += 32;
			rowY -= 16;
		}
		// Caches must be ended before they can be drawn; each id goes into the same slot as its
		// cache.
		for (int c = 0; c < gameMap.chunkCount; c++) {
			gameMap.cacheIds[c] = gameMap.caches[c].endCache();
			int[] ids = gameMap.cacheIds;
			int overlayIndex = gameMap.chunkCount + c;
			ids[overlayIndex] = gameMap.caches[overlayIndex].endCache();
		}
		// Column counts come from each sheet's cell width: walls 68 by 208, tall objects 128 by
		// 275, decoration and blocks 64.
		int wallColumns = (int) Math.floor(gameMap.objectsTexture2.getWidth() / 68);
		int tallColumns = (int) Math.floor(gameMap.objectsTexture4.getWidth() / 128);
		int decorColumns = (int) Math.floor(gameMap.decorationTexture.getWidth() / 64);
		int blockColumns = (int) Math.floor(gameMap.objectsTexture1.getWidth() / 64);
		// For each map column, four passes build the sprites of layers 1, 3 (blocks), 2 (walls)
		// and 4 (tall). A zero tile gets no sprite and a negative one is flipped. Positions come
		// from gameMap.aids at the 1-based cell.
		for (int tx = 0; tx < gameMap.mapWidth; tx++) {
			for (int ty = 0; ty < gameMap.mapHeight; ty++) {
				int[][] decorTiles = gameMap.layer1Flags;
				if (decorTiles[tx][ty] != 0) {
					boolean flip = decorTiles[tx][ty] < 0;
					int tile = Math.abs(decorTiles[tx][ty]) - 1;
					int row = (int) Math.floor(tile / decorColumns);
					// Decoration cells are 64 by 64; the sprite sits 32 left of and 16 below the
					// cell's pixel position.
					gameMap.layer1Sprites[tx][ty] = new Sprite(gameMap.decorationTexture, (tile - decorColumns * row) * 64, row * 64, 64, 64);
					Sprite sprite = gameMap.layer1Sprites[tx][ty];
					Helpers proj = gameMap.aids;
					int cellX = tx + 1;
					int cellY = ty + 1;
					sprite.setPosition(proj.pixelX(cellX, cellY) - 32 + gameMap.offsetX, gameMap.aids.pixelY(cellX, cellY) - 16 + gameMap.offsetY);
					gameMap.layer1Sprites[tx][ty].flip(flip, false);
				}
			}
			for (int ty = 0; ty < gameMap.mapHeight; ty++) {
				int[][] blockTiles = gameMap.layer5Flags;
				if (blockTiles[tx][ty] != 0) {
					boolean flip;
					if (blockTiles[tx][ty] < 0) {
						flip = true;
					} else {
						flip = false;
					}
					int tile = Math.abs(blockTiles[tx][ty]) - 1;
					int row = (int) Math.floor(tile / blockColumns);
					int column = tile - blockColumns * row;
					int kind;
					// Kinds are keyed by the signed tile value, so flipped and unflipped uses of a
					// block are sampled and stored separately.
					if (gameMap.objectTypes.containsKey(gameMap.layer5Flags[tx][ty])) {
						kind = gameMap.objectTypes.get(gameMap.layer5Flags[tx][ty]).intValue();
					} else {
						// consumePixmap needs prepared texture data.
						if (!gameMap.objectsTexture1.getTextureData().isPrepared()) {
							gameMap.objectsTexture1.getTextureData().prepare();
						}
						//The bottom-left pixel of each block marks its kind
						Pixmap pixmap = gameMap.objectsTexture1.getTextureData().consumePixmap();
						// Pixmap y grows downward, so row*64+63 is the block's bottom row. The
						// sprite below takes only 63 rows, which leaves this marker row out of the
						// drawing.
						Color color = new Color(pixmap.getPixel(column * 64, row * 64 + 63));
						color.toString();
						// Color.toString gives RGBA8888 hex; any other colour gives kind 0.
						if (color.toString().equals("ffff00ff")) {
							kind = 1;
						} else if (color.toString().equals("ff0000ff")) {
							kind = 2;
						} else if (color.toString().equals("00ffffff")) {
							kind = 3;
						} else {
							kind = 0;
						}
						gameMap.objectTypes.put(gameMap.layer5Flags[tx][ty], kind);
					}
					gameMap.layer3Sprites[tx][ty] = new Sprite(gameMap.objectsTexture1, column * 64, row * 64, 64, 63);
					Sprite sprite = gameMap.layer3Sprites[tx][ty];
					Helpers proj = gameMap.aids;
					int cellX = tx + 1;
					int cellY = ty + 1;
					// Kinds other than 1 and 3 sit 32 pixels lower, and flipped kind-2 blocks move
					// 4 pixels left.
					sprite.setPosition(proj.pixelX(cellX, cellY) - 32 + gameMap.offsetX - (kind == 2 && flip ? 4 : 0),
							gameMap.aids.pixelY(cellX, cellY) - 16 + 1 + gameMap.offsetY + (kind != 1 && kind != 3 ? 32 : 0));
					gameMap.layer3Sprites[tx][ty].flip(flip, false);
				}
			}
			for (int ty = 0; ty < gameMap.mapHeight; ty++) {
				int wallTile = gameMap.layer2Flags[tx][ty];
				if (wallTile != 0) {
					int shift;
					boolean flip;
					if (wallTile < 0) {
						// Flipped walls move 4 pixels left to line up after mirroring.
						shift = 4;
						flip = true;
					} else {
						shift = 0;
						flip = false;
					}
					int tile = Math.abs(wallTile) - 1;
					int row = (int) Math.floor(tile / wallColumns);
					// Example with 3 columns: tile value 5 gives index 4, which reads the cell at
					// (68, 208).
					gameMap.layer2Sprites[tx][ty] = new Sprite(gameMap.objectsTexture2, (tile - wallColumns * row) * 68, row * 208, 68, 208);
					Sprite sprite = gameMap.layer2Sprites[tx][ty];
					Helpers proj = gameMap.aids;
					int cellX = tx + 1;
					int cellY = ty + 1;
					// Walls sit 32 below the cell's pixel position, 16 lower than decoration.
					sprite.setPosition(proj.pixelX(cellX, cellY) - 32 + gameMap.offsetX - shift, gameMap.aids.pixelY(cellX, cellY) - 32 + gameMap.offsetY);
					gameMap.layer2Sprites[tx][ty].flip(flip, false);
				}
			}
			for (int ty = 0; ty < gameMap.mapHeight; ty++) {
				int[][] tallTiles = gameMap.layer4Flags;
				int tallTile = tallTiles[tx][ty];
				if (tallTiles[tx][ty] != 0) {
					boolean flip = tallTile < 0;
					int tile = Math.abs(tallTile) - 1;
					int row = (int) Math.floor(tile / tallColumns);
					// Example with 4 columns: tile value 6 gives index 5, which reads the cell at
					// (128, 275).
					gameMap.layer4Sprites[tx][ty] = new Sprite(gameMap.objectsTexture4, (tile - tallColumns * row) * 128, row * 275, 128, 275);
					Sprite sprite = gameMap.layer4Sprites[tx][ty];
					Helpers proj = gameMap.aids;
					int cellX = tx + 1;
					int cellY = ty + 1;
					sprite.setPosition(proj.pixelX(cellX, cellY) + gameMap.offsetX - 32, gameMap.aids.pixelY(cellX, cellY) - 16 + gameMap.offsetY);
					gameMap.layer4Sprites[tx][ty].flip(flip, false);
				}
			}
		}
		System.nanoTime();
		// A fresh buffer replaces the previous one before drawFrame2 draws the avatar into it.
		frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, 64, 128, false);
		try {
			int[][] cells = tileGrid;
			int startTileX = this.tileX;
			// Start tiles are 1-based; a start outside tileGrid throws and is handled by the
			// catch below.
			int[] column = cells[startTileX - 1];
			int startTileY = this.tileY;
			// Cell values 7 through 10 inclusive queue action 7.
			if (column[startTileY - 1] >= 7 && cells[startTileX - 1][startTileY - 1] <= 10) {
				actionCode = 7;
			}
			// The avatar is drawn in its start pose, including action 7 when the start tile queued
			// it.
			drawFrame2();
			float cameraX = camera.position.x;
		} catch (Exception ex) {
			analytics.sendSecureTCP("053|");
			phase = 6;
		}
	}

/**
 * Input handler for the game screen. It reads the libGDX touch state, and the optional scene2d
 * Touchpad, once per call. It updates menu, walking and attack state and sends the resulting
 * commands through `analytics`. Counters such as `fadeAlpha` and `animCounter` count calls, so
 * `handleInput` must be called once per frame for walking and attack timing to work.
 */
    public final void handleInput() {
        // Local copy of the selected slot. Slot 1 is gold; slot n >= 2 maps to `inventoryItems[n -
        // 2]`. Some branches reset it to 0 to drop the selection.
        int arg1 = hud.getSelectedSlot();
        int playerOffsetX, playerOffsetY, screenPadX, screenPadY;
        int slotCell;
        // Set by any action that gives feedback; the tap sound plays once at the end.
        boolean result = false;
        // True when the touchpad handled pointer 0 in this call.
        boolean touchpadProcessed = false;
        // `baseWidth`/`baseHeight` are half the virtual screen, so the player is drawn at the
        // centre. All hit boxes below are in these virtual units, not device pixels.
        playerOffsetX = baseWidth;// centrado de jugador ancho
        playerOffsetY = baseHeight;// centrado de jugador alto
        screenPadX = baseWidth * 2;// ancho pantalla
        screenPadY = baseHeight * 2;// alto pantalla
        // Screen anchor of the player sprite. Drag directions are measured from this point and it
        // sits 95 px left and 20 px above centre. The player tap box, the tile picking and the
        // spell targeting repeat the same -95/-20 offsets.
        int popupX = playerOffsetX - 95;// posicion en pantalla del globo
        int popupY = playerOffsetY - 20;//posicion en pantalla del globo
        // The joystick is read only with `playerType` 2, no menu open, and `menuPressed` already
        // set by an earlier frame of the same press. A press that opened a menu therefore never
        // also moves the player.
        if (playerType == 2 && touchpad != null && menuMode == 0 && menuPressed && lockState == 0) {
            if (touchpad.isTouched()) {

                // `joystickMuted` is set when a run is cut short in front of an obstacle, a teleport
                // starts or the map edge is near. The joystick is then ignored until it is
                // released, which clears the flag below.
                if (!joystickMuted) {

                    logger.log(touchpad.getKnobPercentX() + " " + touchpad.getKnobPercentY());

                    // Knob values run from -1 to 1, and both axes must pass 0.3 in magnitude. Only
                    // diagonal pushes map to a key, because each diagonal of the pad is one axis
                    // of the isometric map. A push straight along one axis falls through to the
                    // "not 0" branch and produces no key.
                    if (touchpad.getKnobPercentX() > 0.3F && touchpad.getKnobPercentY() > 0.3F) {//arriba
                        keyDown(Input.Keys.UP);
                        joystickActive = true;
                    } else if (touchpad.getKnobPercentX() > 0.3F && touchpad.getKnobPercentY() < -0.3F) {//derecha
                        keyDown(Input.Keys.RIGHT);
                        joystickActive = true;
                    } else if (touchpad.getKnobPercentX() < -0.3F && touchpad.getKnobPercentY() < -0.3F) {//abajo
                        keyDown(Input.Keys.DOWN);
                        joystickActive = true;
                    } else if (touchpad.getKnobPercentX() < -0.3F && touchpad.getKnobPercentY() > 0.3F) {//izquierda
                        keyDown(Input.Keys.LEFT);
                        joystickActive = true;
                    } else if (touchpad.getKnobPercentX() != 0 || touchpad.getKnobPercentY() != 0) {
                        logger.log("something not 0");
                        // A push between two diagonals produces no key: joystickActive is cleared
                        // and animCounter set to 1.
                        animCounter = 1;
                        joystickActive = false;
                    } else {
                        logger.log("EVERYTHING ZERO");
                        // A centred knob stops walking, and a running two-tile move (4) is marked
                        // to end after its step (5).
                        direction = 0;
                        if (chatTab == 4) {
                            chatTab = 5;
                        }
                    }

                    // Marks the touch as belonging to the joystick so the same pointer is not also
                    // handled as a screen tap below.
                    touchpadProcessed = true;
                }
            } else {
                // Joystick released: stop walking and let the next joystick touch be processed.
                // `chatTab` 4 becomes 5 and 2 becomes 0, the same changes a released screen touch
                // makes further down.
                joystickMuted = false;
                logger.log("RUNST " + chatTab);
                direction = 0;
                if (chatTab == 4) {
                    chatTab = 5;
                } else if (chatTab == 2) {
                    chatTab = 0;
                }
                touchpadProcessed = false;
            }
            // A walk that the joystick started is cancelled once the knob is no longer being
            // handled this frame.
            if (direction != 0 && !touchpadProcessed && joystickActive) {
                logger.log("walking " + dragging + " dragg " + menuPressed + " w " + actionCode);
                direction = 0;
                animCounter = 0;

            }
        }
        // Pointer 0 is read again here. When the joystick consumed the touch, this whole tap
        // branch is skipped.
        if (Gdx.input.isTouched(0) && (!touchpadProcessed)){//capturar click
            logger.log("TOUCHED " + direction);
            joystickActive = true;
            // Device pixels are scaled to virtual units. Example: `screenPadX` 800, `screenWidth`
            // 1600 px, raw x 800 gives `touchX` 400. Y is not flipped, so `touchY` grows downward
            // from the top edge.
            touchX=(int) ((((float) screenPadX) / screenWidth) * Gdx.input.getX());
            touchY=(int) ((((float) screenPadY) / screenHeight) * Gdx.input.getY());
            logger.log("DRAGGIN " + menuPressed);
            // The one-shot tap handling below runs only on the first frame of a press, and never
            // during a drag.
            if (!menuPressed && !dragging ) {
                // lastTapTime still holds the start of the previous press here, because it is
                // restamped after this block. So this block runs for the second tap of a pair less
                // than 500 ms apart.
                if (System.currentTimeMillis() < lastTapTime + 500) {
                    // Cursor position relative to the pixel origin of the player's tile, taking
                    // the camera offset and the walk offset into account. Y is negated so that up
                    // is positive, as in map space.
                    float cursorRelativeX = touchX - (playerOffsetX - 95 - offsetX - offsetX2 - 32);
                    float cursorRelativeY = playerOffsetY - 20 + offsetY2 + offsetY - touchY;
                    // Inverse of the isometric projection: (h + 2v) / 64 and (h - 2v) / 64 give
                    // 0-based tile offsets, and the + 1 makes them 1-based. Example: h 96, v 0
                    // gives column 2, row 2.
                    float verticalTerm = ((cursorRelativeY) * 2);
                    float horizontalTerm = cursorRelativeX;
                    int tappedCol = (int) Math.floor((horizontalTerm + verticalTerm) / 64f) + 1;
                    int tappedRow = (int) Math.floor((horizontalTerm - verticalTerm) / 64f) + 1;
                    int spriteHit = 0;

                    int itemCount = hud.getUnreadTotal();

                    // When chat targets exist, only the 30 by 27 box near the top right counts as
                    // a click on the popup. Any other tap leaves the targets as they are.
                    if (itemCount > 0 && !(touchX > screenPadX - 220 && touchX < screenPadX - 190 && touchY > 0 && touchY < 27)) {//clic en globo
                    } else if (itemCount > 0) {
                        // One unread sender clears the target name. Several open the sender list
                        // (mode 11) with the touch zeroed, so later hit tests ignore it.
                        if (itemCount == 1) {
                            hud.setTargetName(null);
                        } else {
                            touchX = touchY = 0;
                            menuMode = 11;
                        }//para que salga el popup
                        hud.refreshMenu();
                    }

                    // Menu mode 0 means no menu is open. Here a double tap picks a scene sprite,
                    // an adjacent tile, or one of the quick slot buttons.
                    if (menuMode == 0) {
                        // pickSpriteAt returns the unit id under the cursor, or 0.
                        spriteHit = menuScreen.pickSpriteAt(deviceId, tileX, tileY, cursorRelativeX, cursorRelativeY);//valor del sprite
                        if (spriteHit != 0) {
                            if (menuScreen.getGroup(spriteHit) == 1) {
                                // On map 48, a group 1 sprite opens character creation instead of
                                // the normal interaction, and only while `player.getSpriteIndex()`
                                // is 0.
                                if (currentMap == 48) {
                                    if (player.getSpriteIndex() == 0) {
                                        activeDialog = new RegisterScreen(activity);
                                        activeDialog.showCharacterCreation(player, screenPadX, screenPadY, deviceId, stage, smallFont, font2, boardView.getBodyTextures(), boardView.getHairTextures());
                                        menuMode = 16;
                                        touchY = touchX = 0;
                                    } else {
                                        hud.setTooltipText("Please remove your hat first.");
                                        hud.setHoverState(15);
                                    }
                                } else {
                                    // Group 1 units outside map 48 put the menu into the wait mode
                                    // 1 and ask the server with 048; the partner is set for the
                                    // reply.
                                    menuMode = 1;
                                    hud.setPartner(spriteHit, menuScreen.getName(spriteHit));
                                    analytics.sendSecureTCP("048|" + spriteHit);
                                }
                            }
                            // Group 2 units send 062 with the unit id and 1.
                            if (menuScreen.getGroup(spriteHit) == 2) {
                                analytics.sendSecureTCP("062|" + spriteHit + "|1");
                            }
                        }
                        // Only reacts when the tapped tile is at most one tile away on each axis:
                        // a difference of -1, 0 or 1 in both column and row.
                        if (groundItems.hasAt(tappedCol, tappedRow) && tileX - tappedCol > -2 && tileX - tappedCol < 2 && tileY - tappedRow > -2 && tileY - tappedRow < 2) {

                            analytics.sendSecureTCP("021|" + tappedCol + "," + tappedRow);
                        }
                        // Quick slot column: the 53 px at the right edge, split into three rows
                        // about 50 px high. An empty slot leaves `actionCommand[0]` null, and
                        // nothing is sent.
                        if (touchX > screenPadX - 53) {
                            // Default command: field 1 '14', field 2 '0'. The first two slots keep
                            // '14' and set field 2 when they hold something.
                            String[] actionCommand = new String[]{null, "14", "0"};
                            if (touchY > screenPadY - 202 && touchY < screenPadY - 157) {
                                actionCommand[0] = hud.getQuickSlot(0);//salida del boton 1
                                if (actionCommand[0] != null) {
                                    actionCommand[2] = "2,10";
                                }
                            }
                            if (touchY > screenPadY - 150 && touchY < screenPadY - 105) {
                                actionCommand[0] = hud.getQuickSlot(1);
                                if (actionCommand[0] != null) {
                                    actionCommand[2] = "5,0";
                                }
                            }
                            if (touchY > screenPadY - 101 && touchY < screenPadY - 53) {
                                actionCommand[0] = hud.getQuickSlot(2);
                                if (actionCommand[0] != null) {
                                    // The third quick slot holds a full comma-separated command.
                                    // Split with limit 3, it replaces the whole default array, and
                                    // any commas after the second are kept in the last field.
                                    actionCommand = actionCommand[0].split(",", 3);
                                }
                            }
                            if (actionCommand[0] != null) {
                                analytics.sendSecureTCP("029|" + actionCommand[1] + "|" + actionCommand[2] + "|" + 1);
                                result = true;
                            }
                        }
                    } else {//menu abierto - globo
                        logger.log("CLIC ON POP");
                        if (menuMode == 4) {
                            // Popup origin is 292 px left of and 150 px above the screen centre.
                            // The button offsets below are relative to it.
                            int basePopupX = screenPadX / 2 - 292;
                            int basePopupY = screenPadY / 2 - 150;
                            // The value from getGender shifts three of the codes: with 1, those
                            // buttons send 5, 7 and 9.
                            int playerLevel = player.getGender();
                            if (touchX > basePopupX + 82 && touchX < basePopupX + 130 && touchY > basePopupY + 49 && touchY < basePopupY + 96) {
                                analytics.sendSecureTCP("027|" + "1");
                                result = true;
                            }
                            if (touchX > basePopupX + 82 && touchX < basePopupX + 130 && touchY > basePopupY + 147 && touchY < basePopupY + 196) {
                                analytics.sendSecureTCP("027|" + (playerLevel + 4));
                                result = true;
                            }
                            if (touchX > basePopupX + 82 && touchX < basePopupX + 130 && touchY > basePopupY + 199 && touchY < basePopupY + 246) {
                                analytics.sendSecureTCP("027|" + (playerLevel + 6));
                                result = true;
                            }
                            if (touchX > basePopupX + 82 && touchX < basePopupX + 130 && touchY > basePopupY + 249 && touchY < basePopupY + 297) {
                                analytics.sendSecureTCP("027|" + (playerLevel + 8));
                                result = true;
                            }
                            if (touchX > basePopupX + 137 && touchX < basePopupX + 175 && touchY > basePopupY + 147 && touchY < basePopupY + 196) {
                                analytics.sendSecureTCP("027|10");
                                result = true;
                            }
                        }
                        if (menuMode == 2 && arg1 > 1) {//clic en inventario mostrar arma
                            // Inventory entries are "a,b,c". Split with limit 3, the third field
                            // keeps any further commas.
                            String[] itemData = inventoryItems[arg1 - 2].split(",", 3);
                            analytics.sendSecureTCP("029|" + itemData[0] + "|" + itemData[2]);
                            menuMode = 1;
                            hud.selectSlot(0);
                            arg1 = 0;
                        }
                        // Shop list: a tap on a non-empty row opens the dialog that matches its
                        // entry.
                        if (menuMode == 8) {
                            int slotIndex = 0;
                            // Five rows with a 50 px pitch and 47 px height, starting 100 px above
                            // centre. A row whose label is "0" is empty and cannot be picked.
                            // `slotIndex` is 1-based so that 0 means nothing was hit.
                            for (int z = 0; z < 5; z++) {
                                if (touchY > screenPadY / 2 - 150 + 50 + z * 50 && touchY < screenPadY / 2 - 150 + 50 + z * 50 + 47 && touchX > screenPadX / 2 - 108 - 80 && touchX < screenPadX / 2 - 108 - 80 + 211) {
                                    if (shopEntries != null && !shopEntries[z].equals("0")) {
                                        slotIndex = z + 1;
                                    }
                                }
                            }
                            // The picked entry is ';'-separated. Fields 4 and 5 must parse as a
                            // double and an int, or `parseDouble`/`parseInt` throws. Field 1
                            // selects sell ("0"), buy ("1") or item dialog ("2"). Selling also
                            // requires a non-zero field 5.
                            if (slotIndex != 0) {
                                String[] item = shopEntries[slotIndex - 1].split(";");
                                int maxStack = Integer.parseInt(item[5]);
                                double stackCost = Double.parseDouble(item[4]);
                                if (item[1].equals("2") || item[1].equals("1") || (item[1].equals("0") && maxStack != 0)) {
                                    hud.resetState();
                                    // Field 0 becomes the selected slot, which the later 050
                                    // message sends.
                                    hud.selectSlot(Integer.parseInt(item[0]));
                                    hud.setSelection("0,1");
                                    // Fields 2 and 3 name the item for the dialog texts.
                                    String slotInfo = hud.describeItem(item[2] + "," + item[3]);
                                    switch (item[1]) {
                                        case "0":
                                            hud.setTitleText("Selling " + slotInfo + "s");
                                            hud.setBodyText("How many " + slotInfo + "s do you want to sell?");
                                            hud.setResultText("You sold {q} " + slotInfo);
                                            hud.setMaxQuantity(maxStack);
                                            hud.setQuantity(1);
                                            menuMode = 9;
                                            result = true;
                                            break;
                                        case "1":
                                            hud.setTitleText("Buying " + slotInfo + "s");
                                            hud.setBodyText("How many " + slotInfo + "s do you want to buy?");
                                            hud.setResultText("You bought {q} " + slotInfo);
                                            // `getGold` is used as the amount that pays for the
                                            // purchase, so max = floor(amount / cost), capped at
                                            // 20. Example: 250 / 30 = 8.33 gives 8. A cost of 0
                                            // gives Infinity, which the int cast turns into
                                            // `Integer.MAX_VALUE` before the cap brings it to 20.
                                            int maxPurchase = (int) (Math.floor(((double) player.getGold()) / (stackCost)));
                                            if (maxPurchase > 20) {
                                                maxPurchase = 20;
                                            }
                                            hud.setMaxQuantity(maxPurchase);
                                            hud.setQuantity(1);
                                            menuMode = 9;
                                            result = true;
                                            break;
                                        case "2":
                                            hud.setSelection("0,1");
                                            hud.setCraftRecipe(item);
                                            menuMode = 13;
                                            result = true;
                                            break;
                                    }
                                }
                            }
                        }
                        logger.log("TEST");
                        // `actionDone` 0 keeps the press that opened this list from also choosing
                        // an entry.
                        if (menuMode == 12 && !menuPressed && actionDone == 0) {
                            int targetIndex = 0;
                            for (int z = 0; z < 5; z++) {
                                if (touchY > screenPadY / 2 - 150 + 50 + z * 50 && touchY < screenPadY / 2 - 150 + 50 + z * 50 + 47 && touchX > screenPadX / 2 - 108 - 80 && touchX < screenPadX / 2 - 108 - 80 + 211) {
                                    if (extraTexts != null && !extraTexts[z + 1].equals("0")) {
                                        targetIndex = z + 1;
                                    }
                                }
                            }
                            if (targetIndex != 0) {
                                // Any non-empty row sends the command in index 0 with its commas
                                // turned into '|'; the row itself is not sent.
                                String targetName = extraTexts[0].replace(",", "|");

                                analytics.sendSecureTCP("059|" + targetName);
                                result = true;
                            }
                        }
                        if (menuMode == 22) {
                            // Grid of 5 columns by 7 rows, 54 by 50 px cells. `arg1` is 0-based
                            // here (x + 5y). A false return from `restore` clears the selection.
                            for (int x = 0; x < 5; x++) {
                                for (int y = 0; y < 7; y++) {
                                    if (touchY > playerOffsetY - 190 + y * 50 && touchY < playerOffsetY - 190 + y * 50 + 47 && touchX > playerOffsetX - 340 + x * 54 && touchX < playerOffsetX - 340 + x * 54 + 50) {
                                        arg1 = x + y * 5;
                                        logger.log("selected " + arg1);
                                        soundPlayer.play("selected");
                                        if (!storage.restore(arg1, 1)) {
                                            arg1 = 0;
                                        }
                                    }
                                }
                            }
                            // Box grid of 4 columns by 6 rows, index x + 4y. A non-zero result
                            // from `consume` clears the selection, and result 2 also shows the
                            // no-space message.
                            for (int x = 0; x < 4; x++) {//seleccion en caja
                                for (int y = 0; y < 6; y++) {
                                    if (touchY > playerOffsetY - 144 + y * 50 && touchY < playerOffsetY - 144 + y * 50 + 47 && touchX > playerOffsetX - 62 + x * 54 && touchX < playerOffsetX - 62 + x * 54 + 50) {
                                        arg1 = x + y * 4;
                                        logger.log("box selected " + arg1);
                                        soundPlayer.play("selected");
                                        int resultCode = storage.consume(arg1, 1);
                                        if (resultCode != 0) {
                                            arg1 = 0;
                                        }

                                        if (resultCode == 2) {
                                            hud.setTooltipText("No space on your overall inventory");
                                            hud.setHoverState(15);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // Re-stamped every frame while the press lasts only if an action other than 0 or 6 is
            // running. Otherwise the stamp from the first frame stands, so the 1 s and 2 s
            // long-press tests below measure from the start of the press.
            if (menuPressed && actionCode != 0 && actionCode != 6) {
                lastTapTime = System.currentTimeMillis();
                actionDone = 0;
            } else if (!menuPressed) {
                lastTapTime = System.currentTimeMillis();
                actionDone = 0;
            }
            // Held for 1 s with nothing running: mark the press as handled (`actionDone` 1). With
            // kind 1 and no menu open, `031` is also sent. The `actionDone` value then blocks the
            // mode-closing checks and changes the quantity step.
            if (System.currentTimeMillis() > lastTapTime + 1000 && actionCode == 0 && actionDone == 0) {
                actionDone = 1;
                if (menuMode == 0 && player.getKind() == 1) {

                    analytics.sendSecureTCP("031|" + facing + "|0");
                }
            }
            // Held for 2 s: pick a board entity under the finger, select it and switch the side
            // panel to its actions.
            if (System.currentTimeMillis() > lastTapTime + 2000 && actionCode == 0 && actionDone == 1) {
                float cursorRelativeX = touchX - (playerOffsetX - 95 - offsetX - offsetX2 - 32);
                float cursorRelativeY = playerOffsetY - 20 + offsetY2 + offsetY - touchY;
                int selectedTarget = boardView.findAt(deviceId, tileX, tileY, cursorRelativeX, cursorRelativeY);
                if (selectedTarget != 0) {
                    soundPlayer.play("select");
                    boardView.setSelected(selectedTarget);
                    hud.setActiveTab(1);
                }
            }
            if (!dragging) {
                // Tapping the player sprite starts a drag, in a box 50 px wide reaching 65 px
                // above and 12 px below the anchor. It is ignored while letters are being traced.
                // `actionCode` 7 survives so that a teleport step in progress is not lost.
                if (pendingText.equals("") && touchX > playerOffsetX - 95 - 25 && touchX < playerOffsetX - 95 + 25 && touchY > playerOffsetY - 20 - 65 && touchY < playerOffsetY - 20 + 12) {
                    if (menuMode == 0) {
                        if (actionCode == 5) {
                            analytics.sendSecureUDP("007|" + facing);
                        }
                        if (actionCode != 7) {
                            actionCode = 0;
                        }
                        dragging = true;
                        itemId = 0;
                        chatTab = 0;
                    }
                }
                // acciones
                if (touchX > playerOffsetX * 2 - 190 && menuPressed == false) {

                    // The right 190 px of the screen is the side bar. `actualMode` is kept so that
                    // a mode change caused here resets and redraws the player once at the end.
                    int actualMode = menuMode;
                    // Touches in the upper part of the side bar, more than 214 px above the
                    // bottom, open the on-screen keyboard. Lower touches close it.
                    if (touchY < screenPadY - 214) {
                        logger.log("opening keyboard..");
                        Gdx.input.setOnscreenKeyboardVisible(true);
                    } else {
                        Gdx.input.setOnscreenKeyboardVisible(false);
                    }
                    int panelMode = hud.getActiveTab();
                    if (menuMode != 1) {// listado de opciones
                        // The bottom-right corner opens the options menu (15). actionDone 1 keeps
                        // the same press from closing it or from pressing logout or accept, which
                        // all need actionDone 0.
                        if (touchX > screenPadX - 53 && touchY > screenPadY - 49) {
                            hud.loadOptions(prefs);
                            actionDone = 1;
                            menuMode = 15;
                            result = true;
                        }
                        // Five side bar buttons with a 40 px pitch and 30 px height, starting 200
                        // px above the bottom. What each one does depends on the panel shown
                        // (`hud.getActiveTab()` 0-3).
                        for (int i = 0; i < 5; i++) {
                            if (touchX < screenPadX - 55) {
                                logger.log("panel " + panelMode);
                                if (touchY > screenPadY - 200 + (i * 40) && touchY < screenPadY - 170 + (i * 40)) {
                                    if (panelMode == 0) {//general

                                        // Panel 0: button 0 shows panel 2, 1 sends 016, 2 sends
                                        // 025|0, 3 sends 081, 4 shows panel 3. The sending buttons
                                        // switch to the wait mode 1.
                                        if (i == 0) {
                                            if (menuMode != 2) {
                                                hud.setActiveTab(2);
                                                result = true;
                                            }
                                        }
                                        if (i == 1) {
                                            if (menuMode != 2) {
                                                hud.selectSlot(0);
                                                menuMode = 1;
                                                analytics.sendSecureTCP("016");
                                                arg1 = 0;
                                                result = true;
                                            }
                                        }
                                        if (i == 2) {
                                            if (menuMode != 4) {
                                                hud.selectSlot(0);
                                                menuMode = 1;
                                                analytics.sendSecureTCP("025|" + "0");
                                                arg1 = 0;
                                                result = true;
                                            }
                                        }
                                        if (i == 3) {
                                            menuMode = 1;
                                            analytics.sendSecureTCP("081");
                                            result = true;
                                        }

                                        if (i == 4) {
                                            hud.setActiveTab(3);
                                            result = true;
                                        }
                                    }
                                    // Panel 1 acts on the selected player. Button 0 makes it the
                                    // private chat target, 1 sends 072, 2 sends a trade request
                                    // 038 unless it is already the partner, and 4 deselects it.
                                    if (panelMode == 1) {
                                        if (i == 0) {
                                            if (boardView.getSelected() != 0) {
                                                hud.setTargetName(boardView.getName(boardView.getSelected()));
                                                boardView.setSelected(0);
                                                hud.setActiveTab(0);
                                                result = true;
                                            }
                                        }
                                        if (i == 1) {
                                            touchY = touchX = 0;// the touch is used: a fast 073 is not closed by it below
                                            menuMode = 1;
                                            int targetId = boardView.getSelected();
                                            analytics.sendSecureTCP("072|" + targetId);
                                            result = true;
                                        }
                                        if (i == 2) {
                                            int targetId = boardView.getSelected();
                                            if (hud.getPartnerId() != targetId) {
                                                analytics.sendSecureTCP("038|" + targetId);
                                                hud.setTooltipText("A trading request was send to " + boardView.getName(targetId) + ".");
                                                hud.setHoverState(21);
                                                result = true;
                                            }
                                        }

                                        if (i == 4) {
                                            boardView.setSelected(0);
                                            hud.setActiveTab(0);
                                            result = true;
                                        }
                                    }
                                    // Panel 2 picks the chat mode: 0 local, 1 world with 054|1,
                                    // and 4 opens the list of senders (mode 11).
                                    if (panelMode == 2) {
                                        logger.log("boton i: " + i);
                                        if (i == 0) {
                                            hud.setMode(0);
                                            result = true;
                                        }
                                        if (i == 1) {
                                            hud.setMode(1);
                                            result = true;
                                            analytics.sendSecureTCP("054|1");
                                        }
                                        if (i == 4) {
                                            touchY = touchX = 0;//para que salga el dropdown
                                            hud.refreshMenu();
                                            menuMode = 11;
                                            result = true;
                                        }
                                        // Whatever button was hit, this panel returns the side bar
                                        // to panel 0.
                                        hud.setActiveTab(0);
                                    }
                                    // Panel 3: buttons 0 and 1 send 055 with 1 or 2 and wait; 4
                                    // goes back to panel 0.
                                    if (panelMode == 3) {
                                        if (i == 0) {
                                            touchY = touchX = 0;// the touch is used: a fast 056 is not closed by it below
                                            menuMode = 1;
                                            analytics.sendSecureTCP("055|" + 1);
                                            result = true;
                                        }
                                        if (i == 1) {
                                            touchY = touchX = 0;
                                            menuMode = 1;
                                            analytics.sendSecureTCP("055|" + 2);
                                            result = true;
                                        }

                                        if (i == 4) {
                                            hud.setActiveTab(0);
                                            result = true;
                                        }
                                    }
                                }

                            }
                        }
                    }
                    // Any mode change from the side bar undoes a barbershop preview that was not
                    // bought, so the player keeps the hair it had.
                    if (actualMode != menuMode) {
                        player.reparseGridCell();
                        drawFrame2();
                        hud.refreshMenu();
                    }
                } else {
                    //menu abierto mientras arrastro el personaje es lo no predeterminados
                    if (!menuPressed) {
                        Gdx.input.setOnscreenKeyboardVisible(false);
                    }
                    // Tracing grid over the area left of the side bar. The column uses integer
                    // division on both sides, so `Math.round` has nothing to round. Example:
                    // `screenPadX` 800 gives a cell of 610 / 5 = 122, and `touchX` 300 gives
                    // column 2. The row is a float division that is then rounded. `screenPadY` 480
                    // gives 120, and `touchY` 200 gives 1.67, rounded to row 2. Index 2 + 10 = 12,
                    // "M".
                    int letterCol = Math.round(touchX / ((screenPadX - 190) / 5));
                    int letterRow = Math.round(touchY / (screenPadY / 4f));
                    int posResultado = letterCol + (5 * letterRow);
                    // Rounding can push the index past 19, or a touch can land outside the grid.
                    // Such touches add nothing.
                    if (posResultado >= 0 && posResultado < 20) {
                        String newKey = traceLetters[posResultado];
                        if (!newKey.equals(lastLetter)) {
                            pendingText = pendingText + newKey;
                            lastLetter = newKey;
                        }
                    }
                }
                // Zeroed coordinates mean a handler earlier in this frame already used the touch,
                // so none of the hit tests below may react to it.
                if (!menuPressed && touchY != 0 && touchX != 0) {
                    if (menuMode == 2) {

                        // Drop button. Slot 1 (gold) opens the quantity dialog (mode 5); other
                        // slots send 018 for one unit, unless field 2 starts with '-'.
                        if (arg1 != 0) {
                            if (touchY > playerOffsetY - 150 + 9 && touchY < playerOffsetY - 150 + 41 && touchX > playerOffsetX - 267 + 322 && touchX < playerOffsetX - 267 + 374) {
                                menuMode = 0;
                                hud.refreshMenu();
                                if (arg1 == 1) {
                                    hud.setSelection("0,1");
                                    hud.setTitleText("Drop Gold");
                                    hud.setBodyText("How much gold do you want to drop?");
                                    hud.setMaxQuantity(player.getGold());
                                    hud.setQuantity(1);
                                    menuMode = 5;
                                    result = true;
                                } else {
                                    String[] itemData = inventoryItems[arg1 - 2].split(",", 3);
                                    if (!itemData[2].startsWith("-")) {
                                        analytics.sendSecureTCP("018|" + itemData[0] + ",1," + itemData[2]);
                                        result = true;
                                    }
                                }
                            }
                        }
                        // The left header button sends 025|0; its 026 reply sets menuMode 4.
                        if (touchY > playerOffsetY - 150 + 9 && touchY < playerOffsetY - 150 + 41 && touchX > playerOffsetX - 267 + 3 && touchX < playerOffsetX - 267 + 127) {
                            menuMode = 1;
                            analytics.sendSecureTCP("025|0");
                            result = true;
                        }
                        // Inventory grid of 7 columns by 5 rows, 54 by 50 px cells. The slot
                        // number is x + 1 + 7y, so the top-left cell is slot 1 (gold). Slot n >= 2
                        // reads `inventoryItems[n - 2]`, and an entry "0" deselects.
                        for (int x = 0; x < 7; x++) {
                            for (int y = 0; y < 5; y++) {
                                if (touchY > playerOffsetY - 150 + 50 + y * 50 && touchY < playerOffsetY - 150 + 50 + y * 50 + 47 && touchX > playerOffsetX - 267 + x * 54 && touchX < playerOffsetX - 267 + x * 54 + 50) {
                                    int targetSlot = x + 1 + (y) * 7;
                                    if (targetSlot != 1) {
                                        if (inventoryItems[targetSlot - 2].equals("0")) {
                                            targetSlot = 0;
                                        }
                                    }
                                    hud.selectSlot(targetSlot);
                                    soundPlayer.play("select");
                                }
                            }
                        }
                    }


                    // A tap outside the 379 by 301 panel closes these modes. Mode 8 uses a
                    // narrower 211 px panel below.
                    if (menuMode == 2 || menuMode == 4 || menuMode == 17) {
                        if (touchX >= playerOffsetX - 267 && touchX <= playerOffsetX - 267 + 379 && touchY >= playerOffsetY - 150 && touchY <= playerOffsetY - 150 + 301) {
                        } else {
                            menuMode = 0;
                            hud.refreshMenu();
                        }
                    }
                    if (menuMode == 8) {
                        if (touchX >= playerOffsetX - 185 && touchX <= playerOffsetX - 185 + 211 && touchY >= playerOffsetY - 150 && touchY <= playerOffsetY - 150 + 301) {
                        } else {
                            menuMode = 0;
                            hud.refreshMenu();
                        }
                    }
                    // Header button: mode 4 sends 016, mode 17 sends 074 with the selected player;
                    // both wait in mode 1.
                    if (menuMode == 4 || menuMode == 17) {
                        if (touchY > playerOffsetY - 150 + 9 && touchY < playerOffsetY - 150 + 41 && touchX > playerOffsetX - 267 + 3 && touchX < playerOffsetX - 267 + 127) {
                            if (menuMode == 4) {
                                menuMode = 1;
                                hud.refreshMenu();
                                analytics.sendSecureTCP("016");
                            } else {
                                menuMode = 1;
                                hud.refreshMenu();
                                analytics.sendSecureTCP("074|" + boardView.getSelected());
                            }
                            result = true;
                        }
                        // Two small buttons work only while getCharLevel() * 2 exceeds getMinY() +
                        // getMinX(); they send 061 with 1 or 2.
                        if (player.getCharLevel() * 2 > player.getMinY() + player.getMinX() &&
                                touchY > playerOffsetY - 150 + 263 && touchY < playerOffsetY - 150 + 263 + 25) {


                            if (touchX > playerOffsetX - 267 + 286 && touchX < playerOffsetX - 267 + 286 + 23) {
                                analytics.sendSecureTCP("061|" + 1);
                                result = true;
                            }
                            if (touchX > playerOffsetX - 267 + 348 && touchX < playerOffsetX - 267 + 374) {
                                analytics.sendSecureTCP("061|" + 2);
                                result = true;
                            }
                        }

                    }
                    if (menuMode == 6) {
                        // While the offer is open, the own grid and the offer box accept changes.
                        // Once it is closed, only the bottom buttons react.
                        if (!menuState.isClosed()) {
                            for (int x = 0; x < 5; x++) {
                                for (int y = 0; y < 7; y++) {
                                    if (touchY > playerOffsetY - 190 + y * 50 && touchY < playerOffsetY - 190 + y * 50 + 47 && touchX > playerOffsetX - 340 + x * 54 && touchX < playerOffsetX - 340 + x * 54 + 50) {
                                        // The trade grid is 1-based (x + 1 + 5y) like the
                                        // inventory grid, so slot 1 offers gold and slot n >= 2
                                        // offers `inventoryItems[n - 2]`.
                                        int targetSlot = x + 1 + (y) * 5;
                                        logger.log("selected " + targetSlot);
                                        soundPlayer.play("selected");
                                        // No new offer is accepted once 12 entries exist, matching
                                        // the 4 by 3 offer box below.
                                        if (menuState.getScores().size() < 12) {
                                            if (targetSlot == 1) {
                                                hud.setTooltipText("");
                                                hud.selectSlot(1);
                                                hud.setHoverState(15);
                                                // A gold amount of 1 is offered at once; more gold
                                                // asks for the amount in mode 7.
                                                if (player.getGold() == 1) {
                                                    menuState.put("g", 1);
                                                    analytics.sendSecureTCP("041|" + menuState.serialize());
                                                } else if (player.getGold() > 1) {
                                                    menuState.setCurrent("g");
                                                    hud.setSelection("1,0");
                                                    hud.setMaxQuantity(player.getGold());
                                                    hud.setQuantity(1);
                                                    hud.setTitleText("Trade");
                                                    hud.setBodyText("How much gold do you want to trade?");
                                                    menuMode = 7;
                                                }
                                            } else {
                                                if (!inventoryItems[targetSlot - 2].equals("0")) {
                                                    hud.setTooltipText("");
                                                    hud.selectSlot(targetSlot);
                                                    hud.setHoverState(15);
                                                    String[] itemData = inventoryItems[targetSlot - 2].split(",", 3);
                                                    if (!itemData[2].startsWith("-")) {
                                                        String code = itemData[0] + "," + itemData[2];
                                                        int maxAmount = Integer.parseInt(itemData[1]);
                                                        logger.log("chose " + code + " " + maxAmount);
                                                        if (maxAmount == 1) {
                                                            menuState.put(code, 1);
                                                            analytics.sendSecureTCP("041|" + menuState.serialize());
                                                        } else if (maxAmount > 1) {
                                                            //preguntar cantidad
                                                            menuState.setCurrent(code);
                                                            hud.setSelection("1,0");
                                                            hud.setMaxQuantity(maxAmount);
                                                            hud.setQuantity(1);
                                                            hud.setTitleText("Trade");
                                                            hud.setBodyText("How many do you want to trade?");
                                                            menuMode = 7;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Offer box of 4 columns by 3 rows, 0-based index x + 4y. Tapping a
                            // cell removes that entry and sends the updated offer.
                            for (int x = 0; x < 4; x++) {
                                for (int y = 0; y < 3; y++) {
                                    if (touchY > playerOffsetY - 171 + y * 50 && touchY < playerOffsetY - 171 + y * 50 + 47 && touchX > playerOffsetX - 62 + x * 54 && touchX < playerOffsetX - 62 + x * 54 + 50) {
                                        slotCell = x + y * 4;
                                        menuState.removeAt(slotCell);
                                        soundPlayer.play("selected");
                                        analytics.sendSecureTCP("041|" + menuState.serialize());
                                    }
                                }
                            }
                            //inventario del otro
                            for (int x = 0; x < 4; x++) {
                                // Taps on the partner's 4 by 3 box only show a tooltip naming the
                                // item there.
                                for (int y = 0; y < 3; y++) {
                                    if (touchY > playerOffsetY + 6 + y * 50 && touchY < playerOffsetY + 6 + y * 50 + 47 && touchX > playerOffsetX - 62 + x * 54 && touchX < playerOffsetX - 62 + x * 54 + 50) {
                                        slotCell = x + y * 4;
                                        String slotContent = menuState.nameAt(slotCell);
                                        if (slotContent != null) {
                                            slotContent = hud.describeItem(slotContent);
                                            hud.setTooltipText(slotContent);
                                            hud.setHoverState(15);
                                        }
                                    }
                                }
                            }
                        }
                        // Cancel button: clears the partner's queued request and the partner,
                        // closes the panel and sends 042.
                        if (touchY >= playerOffsetY + 161 && touchY <= playerOffsetY + 188 && touchX >= playerOffsetX - 58 && touchX <= playerOffsetX + 42) {
                            boardView.clearQueued(hud.getPartnerId());
                            hud.setPartner(0, "");
                            menuMode = 0;
                            hud.refreshMenu();
                            analytics.sendSecureTCP("042|");
                            result = true;
                        }
                        if (touchY >= playerOffsetY + 161 && touchY <= playerOffsetY + 188 && touchX >= playerOffsetX - 340 && touchX <= playerOffsetX - 340 + 40) {
                            // Locking needs at least one offered entry and an offer that is not
                            // already closed. Locking also disables the offer.
                            if (!menuState.isClosed() && menuState.getOrder().size() > 0) {
                                menuState.setEnabled(false);
                                menuState.markClosed();
                                analytics.sendSecureTCP("043|");
                                result = true;
                            }
                        }

                        //marcar listo
                        if (touchY >= playerOffsetY + 161 && touchY <= playerOffsetY + 188 && touchX >= playerOffsetX + 49 && touchX <= playerOffsetX + 150) {
                            // Confirmation is sent once: only after the trade is completed and
                            // closed, and while the offer is still disabled.
                            if (menuState.isCompleted() && menuState.isClosed() == true && !menuState.isEnabled()) {
                                menuState.setEnabled(true);
                                //enviar la confirmacion
                                analytics.sendSecureTCP("044|");
                                result = true;
                            }
                        }
                    }
                    // Bottom buttons: the left one closes without sending, the right one sends the
                    // box contents.
                    if (menuMode == 22) {
                        if (touchY >= playerOffsetY + 161 && touchY <= playerOffsetY + 188 && touchX >= playerOffsetX - 58 && touchX <= playerOffsetX + 42) {
                            menuMode = 0;
                            hud.refreshMenu();
                            result = true;
                        }
                        if (touchY >= playerOffsetY + 161 && touchY <= playerOffsetY + 188 && touchX >= playerOffsetX + 49 && touchX <= playerOffsetX + 150) {
                            menuMode = 1;
                            hud.refreshMenu();
                            String message = storage.serialize();
                            // A payload of only "|" means the box holds nothing, so the box closes
                            // without sending `080`. `storage` is nulled in both cases.
                            if (message.trim().equals("|")) {
                                menuMode = 0;
                                hud.refreshMenu();
                            } else {

                                analytics.sendSecureTCP("080|" + storage.getCapacity() + "|" + message.trim());
                            }
                            storage = null;
                            result = true;
                        }
                    }
                    // Shared quantity dialog. `getButtonPositions` gives x offsets, and 0 marks an
                    // unused slot. Button type "1" cancels, and so does a "0" button when it is
                    // the only one. Cancelling mode 7 or 9 goes back to the parent list (6 or 8)
                    // instead of closing.
                    if (menuMode == 3 || menuMode == 5 || menuMode == 7 || menuMode == 9 || menuMode == 19) {// cantidad
                        int buttonCount = hud.getSelectionCount();
                        if (buttonCount > 0 && touchY > playerOffsetY - 113 + 144 && touchY < (playerOffsetY - 113 + 144 + 30)) {
                            int[] columnXs = hud.getSlotOffsets();
                            for (int i = 0; i < columnXs.length; i++) {
                                // Button i spans 70 units from offset columnXs[i], measured from
                                // 223 left of centre.
                                if (columnXs[i] != 0 && touchX > (playerOffsetX - 223 + columnXs[i]) && touchX < (playerOffsetX - 223 + columnXs[i] + 70)) {
                                    if (hud.getSelectionIds()[i].equals("1") || (buttonCount == 1 && hud.getSelectionIds()[i].equals("0"))) {
                                        if (menuMode == 7) {
                                            menuMode = 6;
                                        } else if (menuMode == 9) {
                                            menuMode = 8;
                                        } else {
                                            menuMode = 0;
                                            hud.refreshMenu();
                                        }
                                        result = true;
                                    } else if (hud.getSelectionIds()[i].equals("0")) {
                                        int quantity = hud.getQuantity();
                                        // A zero quantity leaves the drop dialog open.
                                        if (menuMode == 5 && quantity > 0) {
                                            analytics.sendSecureTCP("018|" + "g" + "," + quantity + "," + 0);
                                            menuMode = 0;
                                            hud.refreshMenu();
                                            result = true;
                                        }
                                        if (menuMode == 7) {
                                            int amountOffered = hud.getQuantity();
                                            menuState.recordCurrent(amountOffered);
                                            analytics.sendSecureTCP("041|" + menuState.serialize());
                                            menuMode = 6;
                                            result = true;
                                        }

                                        if (menuMode == 9) {
                                            int itemAmount = hud.getQuantity();
                                            menuMode = 8;
                                            // "{q}" becomes the amount, and a plural "s" is
                                            // appended for more than one. "You sold {q} Apple"
                                            // with 3 gives "You sold 3 Apples".
                                            hud.setResultText(hud.getResultText().replace("{q}", "" + itemAmount) + (itemAmount > 1 ? "s" : ""));
                                            // 050 carries the slot picked from the shop list, the
                                            // partner id and the amount.
                                            analytics.sendSecureTCP("050|" + hud.getSelectedSlot() + "|" + hud.getPartnerId() + "|" + hud.getQuantity());
                                            result = true;
                                        }

                                        if (menuMode == 19) {
                                            logger.log("send unfriending " + hud.getSelectedName());

                                            menuMode = 1;
                                            analytics.sendSecureTCP("075|" + hud.getSelectedName());
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // These list modes close on a tap outside their 240 by 301 panel, except for a
                    // press already marked with actionDone 1.
                    if ((menuMode == 10 || menuMode == 11 || menuMode == 12 || menuMode == 13 || menuMode == 15 || menuMode == 18 || menuMode == 24 || menuMode == 25) && actionDone == 0) {
                        if (touchX >= playerOffsetX - 200 && touchX <= playerOffsetX - 200 + 240 && touchY >= playerOffsetY - 150 && touchY <= playerOffsetY - 150 + 301) {
                        } else {
                            hud.refreshMenu();
                            menuMode = 0;
                        }
                    }
                    // Recipe buttons: the left one goes back to the shop list (8), the right one
                    // sends 060 with the recipe id and waits.
                    if (menuMode == 13) {
                        if (touchY > playerOffsetY - 150 + 267 && touchY < playerOffsetY - 150 + 267 + 33) {
                            if (touchX > playerOffsetX - 200 && touchX < playerOffsetX - 200 + 75) {
                                menuMode = 8;
                                result = true;
                            }
                            if (touchX > playerOffsetX - 200 + 166 && touchX < playerOffsetX - 200 + 166 + 70) {
                                menuMode = 1;
                                String[] itemActual = hud.getCraftRecipe();
                                if (itemActual[0].equals("26")) {
                                    hud.setQuickSlot("14", "0", "0", true);
                                }
                                analytics.sendSecureTCP("060|" + itemActual[0]);
                                result = true;

                            }
                        }
                    }
                    if (menuMode == 14) {
                        if (touchY > playerOffsetY - 113 + 161 && touchY < playerOffsetY - 113 + 161 + 14) {
                            // advanceLine runs only when the touch is inside the button, since &&
                            // stops at the first false. A false result ends the dialogue and sends
                            // 062 with 8.
                            if (touchX > playerOffsetX - 223 + 189 && touchX < playerOffsetX - 223 + 189 + 66 && hud.advanceLine() == false) {
                                menuMode = 0;
                                hud.refreshMenu();
                                analytics.sendSecureTCP("062|" + hud.getPartnerId() + "|" + 8);
                                hud.resetState();
                                hud.setPartner(0,"");
                                result = true;
                            }
                        }
                    }
                    // Seven toggle rows, 30 units apart and 22 high, in a narrow column; each tap
                    // flips one option.
                    if (menuMode == 15) {//opciones
                        if (touchX > playerOffsetX - 200 + 18 && touchX < playerOffsetX - 200 + 42) {
                            for (int y = 0; y < 7; y++) {
                                if (touchY > playerOffsetY - 150 + 52 + y * 30 && touchY < playerOffsetY - 150 + 52 + y * 30 + 22) {
                                    actionDone = 1;
                                    soundPlayer.play("select");
                                    hud.toggleOption(y);
                                }
                            }
                        }
                        // Logout order: the message is sent before the login state is cleared and
                        // saved, the board is wiped and the connection is dropped.
                        if (touchY > playerOffsetY - 150 + 267 && touchY < playerOffsetY - 150 + 267 + 31 && actionDone == 0) {
                            // Left part: logout. Right part: save the options and apply them.
                            if (touchX < playerOffsetX - 200 + 106) {
                                actionDone = 1;
                                analytics.sendSecureTCP("070|3");
                                loginScreen.clearSaved(prefs);
                                phase = 0;
                                boardState.clearAudio(true, true, true);
                                analytics.disconnect();
                                result = true;
                            }
                            if (touchX > playerOffsetX - 200 + 133) {//aceptar
                                actionDone = 1;
                                boolean[] settings = hud.saveOptions(prefs, 2);
                                settings = hud.saveOptions(prefs, 1);
                                // Setting 6 picks the control type. With `deviceId` 0 it gives 0
                                // or 1, otherwise 1 or 2. `playerType` 2 enables the touchpad,
                                // which is created on first use. Only settings 0-3 are sent to the
                                // server.
                                if (deviceId == 0) {
                                    playerType = settings[6] ? 1 : 0;
                                } else {
                                    playerType = settings[6] ? 2 : 1;
                                    hud.refreshMenu();
                                }
                                if (playerType == 2 && touchpad == null) {
                                    Math.round(screenWidth * 150.0F / screenHeight);
                                    touchpad = hud.createTouchpad(touchpad);
                                }
                                // Setting 5 switches both sound effects and music, and setting 4
                                // goes to updateTrack; volumes are then recomputed for the
                                // player's tile.
                                soundPlayer.setEnabled(settings[5]);
                                boardState.updateTrack(settings[4]);
                                boardState.setMusicEnabled(settings[5]);
                                boardState.updateVolumes(tileX, tileY);
                                int[] sendSettings = new int[4];
                                for (int i = 0; i < 4; i++) {
                                    sendSettings[i] = settings[i] ? 1 : 0;
                                }
                                analytics.sendSecureTCP("071|" + sendSettings[0] + "," + sendSettings[1] + "," + sendSettings[2] + "," + sendSettings[3]);
                                menuMode = 0;
                                hud.refreshMenu();
                                result = true;
                            }
                        }
                    }
                    if (menuMode == 16) {
                        if (touchX >= playerOffsetX - 270 && touchX <= playerOffsetX - 270 + 400 && touchY >= playerOffsetY + 20 && touchY <= playerOffsetY + 20 + 190) {
                            // Buy is the lower right part of the box; other taps inside it do
                            // nothing here.
                            if (touchX > playerOffsetX - 270 + 320 && touchY > playerOffsetY + 20 + 112) {//buy
                                menuMode = 0;
                                hud.refreshMenu();
                                // The purchase needs at least 1000 in `getGold`. Otherwise a
                                // one-button notice opens (mode 3) and the preview is reset.
                                if (player.getGold() < 1000) {
                                    hud.resetState();
                                    hud.setSelection("0");
                                    hud.setTitleText("");
                                    hud.setBodyText("Not enough money");
                                    menuMode = 3;
                                    player.reparseGridCell();
                                    drawFrame2();
                                } else {
                                    // The 067 purchase message carries getCellX and getCellY of
                                    // the previewed look.
                                    logger.log("buying hair " + player.getCellX());

                                    //pagar hair
                                    analytics.sendSecureTCP("067|" + player.getCellX() + "|" + player.getCellY());
                                }
                                result = true;
                            }
                        } else {
                            //back

                            menuMode = 0;
                            hud.refreshMenu();

                            player.reparseGridCell();
                            drawFrame2();
                        }

                    }
                    // The button closes the portrait window.
                    if (menuMode == 21) {
                        if (touchY > playerOffsetY - 113 + 161 && touchY < playerOffsetY - 113 + 161 + 14) {
                            if (touchX > playerOffsetX - 223 + 189 && touchX < playerOffsetX - 223 + 189 + 66) {
                                menuMode = 0;
                                hud.refreshMenu();
                            }
                        }
                    }
                }
                // The minus and plus buttons step the quantity. They keep firing every frame while
                // the press is held only after the 1 s long press (`actionDone` 1), which also
                // switches the HUD to its fast step.
                if ((menuMode == 5 || menuMode == 7 || menuMode == 9) && (!menuPressed || actionDone == 1)) {// cantidad
                    int domainW = 223;
                    int domainH = 113;
                    if (actionDone == 1) {
                        hud.setFastStep(true);
                    } else {
                        hud.setFastStep(false);
                    }
                    if (touchY > playerOffsetY - domainH + 87 && touchY < playerOffsetY - domainH + 87 + 29) {
                        if (touchX > playerOffsetX - domainW + 54 && touchX < playerOffsetX - domainW + 54 + 34) {
                            hud.setQuantity(hud.getQuantity() - hud.getQuantityStep());
                            result = true;
                        } else if (touchX > playerOffsetX - domainW + 188 && touchX < playerOffsetX - domainW + 188 + 34) {
                            hud.setQuantity(hud.getQuantity() + hud.getQuantityStep());
                            result = true;
                        }
                    }
                }
                // Kind 1 while idle: a long press turns into action 6 (casting). A later touched
                // frame with `actionDone` 0 while action 6 is still set ends the cast and
                // evaluates the traced letters.
                if (player.getKind() == 1 && dragging == false && menuMode == 0) {
                    if (actionDone == 1) {
                        actionCode = 6;
                    } else if (actionCode == 6) {
                        actionCode = 0;
                        itemId = 0;
                        fadeAlpha = 0;
                        dragging = false;
                        // The avatar is redrawn in the idle pose before the letters are judged.
                        drawFrame2();
                        // The last traced letter is dropped, but only when at least two letters
                        // exist.
                        if (pendingText.length() > 1) {
                            pendingText = pendingText.substring(0, pendingText.length() - 1);
                        }
                        if (debugMode) {
                            logger.log("spell " + pendingText);
                        }
                        spellResult = -1;
                        if (player.isGhost()) {
                            soundPlayer.play("boo");
                        } else {
                            // Casting while `player.isGhost()` only plays the failure sound.
                            // Otherwise `spellResult` becomes 1 when the traced text contains one
                            // of these sequences. -1 marks a cast that matched nothing.
                            if (pendingText.contains("FABCHIDEJ") || pendingText.contains("FABGHIDEJ") || pendingText.contains("AFKP")) {
                                spellResult = 1;
                            }
                        }
                        if (spellResult > 0) {
                            float touchRelativeX = touchX - (playerOffsetX - 95 - offsetX - offsetX2 - 32);
                            float touchRelativeY = playerOffsetY - 20 + offsetY2 + offsetY - touchY;
                            int targetEntityId = 0;
                            int targetSpriteId = 0;
                            // Board entities are searched only on track 2. With no entity found, a
                            // scene sprite is tried, and group 1 sprites are never targeted. In
                            // the entity condition `&&` binds tighter than `||`: track 1, or track
                            // 2 with a different gender, or track 17 with no pending action.
                            if (boardState.getTrack() == 2) {
                                targetEntityId = boardView.findAt(deviceId, tileX, tileY, touchRelativeX, touchRelativeY);
                            }
                            if (targetEntityId == 0) {
                                targetSpriteId = menuScreen.pickSpriteAt(deviceId, tileX, tileY, touchRelativeX, touchRelativeY);
                                if (targetSpriteId != 0 && menuScreen.getGroup(targetSpriteId) != 1) {
                                    analytics.sendSecureTCP("031|" + "0" + "|" + 1 + "|" + targetSpriteId + "|" + spellResult);
                                }
                            } else if (boardState.getTrack() == 1 || (boardState.getTrack() == 2 && player.getTown() != boardView.getTown(targetEntityId) || boardState.getTrack() == 17 && !boardView.isActionPending())) {
                                analytics.sendSecureTCP("031|" + "0" + "|" + 2 + "|" + targetEntityId + "|" + spellResult);
                            }
                        }
                        // Tracing always restarts empty after a cast, whether or not anything was
                        // sent.
                        pendingText = "";
                    }
                }
            }
            // Set after every touched frame, so the one-shot blocks above act only on the first
            // frame of a press.
            menuPressed = true;
        } else {
            // No touch in this call.
            if (direction != 0) {
                // Not touched but a direction is active (keyboard or joystick). The touch position
                // decides `chatTab`. Inside the 160 px square at the bottom left, 4 becomes 5;
                // anywhere else, 0 becomes 1. It is skipped on tracks 18 and 19 and while the
                // player is unavailable.
                if (playerType == 2 && boardState.getTrack() != 19 && boardState.getTrack() != 18 && player.isAvailable()) {
                    touchX = (int) ((((float) screenPadX) / screenWidth) * Gdx.input.getX());
                    touchY = (int) ((((float) screenPadY) / screenHeight) * Gdx.input.getY());
                    if (touchX >= 15 && touchX <= 175 && touchY <= screenPadY - 15 && touchY >= screenPadY - 175) {
                        chatTab = chatTab != 4 ? chatTab : 5;
                    } else {
                        chatTab = chatTab != 0 ? chatTab : 1;
                    }
                    // Cleared so the drag code below does not mistake this position for a drag.
                    touchX = touchY = 0;
                }
                // `animCounter` delays the synthetic drag by a number of calls. When it reaches 1,
                // a fake touch far out in the matching quadrant is set, so the drag code picks the
                // same direction as a real drag.
                if (animCounter > 1) {
                    animCounter--;
                } else if (animCounter == 1) {
                    animCounter = 0;
                    if (direction == 1) {
                        // The fake touch lands far inside the quadrant that the drag code maps
                        // back to the same direction: 1 right-up, 2 right-down, 3 left-down, 4
                        // left-up.
                        touchY = -99999;
                        touchX = +99999;
                    } else if (direction == 3) {
                        touchY = +99999;
                        touchX = -99999;
                    } else if (direction == 2) {
                        touchY = +99999;
                        touchX = +99999;
                    } else if (direction == 4) {
                        touchY = -99999;
                        touchX = -99999;
                    }
                    // With dragging and menuPressed set, the drag block below uses the fake touch
                    // in this same call.
                    dragging = true;
                    menuPressed = true;
                }
            } else {

                // Release of a short tap left of the side bar: the player turns toward the tapped
                // quadrant. This is skipped while two or more letters are traced, while an action
                // runs or after a drag.
                if (touchX < (playerOffsetX * 2 - 190) && (pendingText.length() < 2) && actionCode == 0 && joystickActive && !dragging) {
                    itemId = this.facing;
                    // Both divisions are integer divisions. Example: `screenPadX` 800 gives 610 /
                    // 2 = 305, and `screenPadY` 480 gives 240. A tap at (100, 100) gives h = 1, v
                    // = 0, facing 4. A tap at (400, 300) gives h = 0, v = 1, facing 2. Right-top
                    // gives 1 and left-bottom gives 3. v reaches 2 only when `touchY + 24 >=
                    // screenPadY`.
                    int horizontalSign = 1 - Math.round(touchX / ((screenPadX - 190) / 2));
                    int verticalSign = Math.round((touchY + 24) / (screenPadY / 2));
                    int computedFacing = Math.abs(((horizontalSign) * 3) - verticalSign) + 1;
                    facing = computedFacing;

                    if (player.getKind() == 0 || player.getKind() == 2 || player.getKind() == 3 || player.getKind() == 4) {
                        // For the other kinds a tap turns into one attack (action 6) while
                        // `attackCount` is under 150. That counter rises per attack and resets on
                        // each step. Once `tapAttacked` is true this branch no longer fires.
                        if (menuMode == 0 && attackCount < 150 && !tapAttacked) {
                            actionCode = 6;
                            tapAttacked = true;
                        }
                    }
                    // Kind 1 reports the new facing when it changed, or after a failed cast.
                    if (player.getKind() == 1 && (itemId != computedFacing || spellResult == -1)) {
                        analytics.sendSecureTCP("007|" + facing);
                    }
                    fadeAlpha = 0;
                }
                // Holding on a teleport tile ends when the touch is released.
                if (actionCode == 8) {
                    actionCode = 0;
                }

                // Per-press state is reset on release.
                spellResult = 0;
                joystickActive = false;
                actionDone = 0;
                menuPressed = false;
                // A real release moves `chatTab` from 4 to 5. Synthetic ±99999 touches keep 4.
                if (chatTab == 4 && Math.abs(touchX) != 99999 && Math.abs(touchY) != 99999) {
                    chatTab = 5;
                }
                lastLetter = "";
                // The traced text is kept through the release only while a kind 1 cast is pending,
                // so that the next touch can evaluate it.
                if (!(player.getKind() == 1 && actionCode == 6)) {
                    pendingText = "";
                }
                // Walking stops only between steps (`fadeAlpha` 0). In the middle of a step,
                // action 4 lets the current step run to its end first.
                if (actionCode == 1 || actionCode == 3 || actionCode == 4 || actionCode == 0) {
                    if (fadeAlpha == 0f) {
                        actionCode = 0;
                        if (dragging) {
                            // A drag that ends between steps redraws the avatar in the idle pose.
                            drawFrame2();
                        }

                        dragging = false;

                        if (chatTab == 5) {
                            chatTab = 0;
                        }
                    } else {
                        actionCode = 4;
                    }
                }
            }
        }

        // Action 6 (attack or cast) uses `fadeAlpha` as a frame counter. The hit is sent only on
        // its first frame, and only with no menu open.
        if (actionCode == 6) {
            // Attacking switches panels 2 and 3 back to panel 0.
            if (((hud.getActiveTab() == 2) || (hud.getActiveTab() == 3))) {
                hud.setActiveTab(0);
            }
            if (fadeAlpha == 0 && menuMode == 0) {
                attackCount++;
                // A ghost player plays the failure sound and sends a miss.
                if (player.isGhost()) {
                    soundPlayer.play("boo");
                    analytics.sendSecureTCP("031|" + this.facing + "|0");

                } else if (player.getKind() == 0 || player.getKind() == 3 || player.getKind() == 4) {
                    logger.log("attack");
                    int targetX = tileX;
                    int targetY = tileY;
                    if (facing == 1) {
                        targetX++;
                    }
                    if (facing == 2) {
                        targetY++;
                    }
                    if (facing == 3) {
                        targetX--;
                    }
                    if (facing == 4) {
                        targetY--;
                    }
                    //buscar id
                    int enemyId = 0;
                    // Melee target is the tile in front. Players count only on tracks 1, 2, or 17
                    // with no pending board action, and they take precedence over scene objects.
                    // The last field sent is 2 for a player, 1 for an object, 0 for nothing.
                    if ((boardState.getTrack() == 2 || boardState.getTrack() == 1 || (boardState.getTrack() == 17 && !boardView.isActionPending())) && (boardView.isAt(targetX, targetY))) {
                        enemyId = 2;


                        analytics.sendSecureTCP("031|" + this.facing + "|" + enemyId);
                    } else {
                        if (menuScreen.isOccupied(targetX, targetY)) {
                            enemyId = 1;
                            analytics.sendSecureTCP("031|" + this.facing + "|" + enemyId);
                        } else {
                            enemyId = 0;
                            analytics.sendSecureTCP("031|" + this.facing + "|" + enemyId);
                        }
                    }
                    // Count 0 plays "hit0", count 9 plays no sound, any other count plays "hit1".
                    if (player.getCount() == 0) {
                        soundPlayer.play("hit0");
                    } else if (player.getCount() != 9) {
                        soundPlayer.play("hit1");
                    }
                } else if (player.getKind() == 2) {

                    int targetX = tileX;
                    int targetY = tileY;
                    int enemyId = 0;
                    // Ranged scan covers 1 to 5 tiles ahead. Objects set 1 without stopping the
                    // scan. A player on an allowed track sets 2 and ends its scan, so players
                    // override objects at any distance.
                    for (int i = 1; i < 6; i++) {
                        if (facing == 1) {
                            if (menuScreen.isOccupied(targetX + i, targetY)) {
                                enemyId = 1;
                            }
                        }
                        if (facing == 2) {
                            if (menuScreen.isOccupied(targetX, targetY + i)) {
                                enemyId = 1;
                            }
                        }
                        if (facing == 3) {
                            if (menuScreen.isOccupied(targetX - i, targetY)) {
                                enemyId = 1;
                            }
                        }
                        if (facing == 4) {
                            if (menuScreen.isOccupied(targetX, targetY - i)) {
                                enemyId = 1;
                            }
                        }
                    }

                    if ((boardState.getTrack() == 1 || boardState.getTrack() == 2 || (boardState.getTrack() == 17 && !boardView.isActionPending()))) {
                        for (int i = 1; i < 6; i++) {

                            if (facing == 1) {
                                if (boardView.isAt(targetX + i, targetY)) {
                                    enemyId = 2;
                                    break;
                                }
                            }
                            if (facing == 2) {
                                if (boardView.isAt(targetX, targetY + i)) {
                                    enemyId = 2;
                                    break;
                                }
                            }
                            if (facing == 3) {
                                if (boardView.isAt(targetX - i, targetY)) {
                                    enemyId = 2;
                                    break;
                                }
                            }
                            if (facing == 4) {
                                if (boardView.isAt(targetX, targetY - i)) {
                                    enemyId = 2;
                                    break;
                                }
                            }
                        }
                    }
                    soundPlayer.play("hit2");
                    analytics.sendSecureTCP("031|" + this.facing + "|" + enemyId);
                }
            }
            // Attack length in frames: 8 for kinds 0, 3 and 4, 16 for kind 2. Kind 1 only restarts
            // the counter after 8 frames and keeps action 6 until the cast is ended by touch.
            if ((player.getKind() == 0 || player.getKind() == 3 || player.getKind() == 4) && fadeAlpha == 8) {
                fadeAlpha = 0;
                actionCode = 0;
            } else if (player.getKind() == 2 && fadeAlpha == 16) {
                fadeAlpha = 0;
                actionCode = 0;
            } else if (player.getKind() == 1 && fadeAlpha == 8) {
                fadeAlpha = 0;
            } else {
                fadeAlpha++;
            }
            // Redrawn on every frame of action 6, so drawFrame2 picks the frame for the new count.
            drawFrame2();
        }

        // Tracing this sequence switches to action 5, and tracing it reversed while in action 5
        // switches back.
        if (pendingText.equals("CHMR")) {
            analytics.sendSecureTCP("030");
            actionCode = 5;
            drawFrame2();
            pendingText = "";
        }
        if (pendingText.equals("RMHC") && actionCode == 5) {
            analytics.sendSecureUDP("007|" + facing);
            actionCode = 0;
            drawFrame2();
            // 'XX' leaves two letters, so this press's release does not turn the player, and it
            // matches neither sequence.
            pendingText = "XX";
        }
        // Drag direction relative to the player anchor. A dead zone around the player gives
        // direction 0: 50 px sideways, 60 px upward, 30 px downward. The quadrant tests in order
        // give right-up 1, right-down 2, left-down 3 and left-up 4, and a later match wins.
        if (dragging) {
            int loop = 0;
            if (menuPressed == true && touchX != 0 && touchY != 0) {
                if (touchX > popupX && touchY < popupY && (touchX > popupX + 50 || touchY < popupY - 60)) {
                    loop = 1;
                }
                if (touchX > popupX && touchY > popupY && (touchX > popupX + 50 || touchY > popupY + 30)) {
                    loop = 2;
                }
                if (touchX < popupX && touchY > popupY && (touchX < popupX - 50 || touchY > popupY + 30)) {
                    loop = 3;
                }
                if (touchX < popupX && touchY < popupY && (touchX < popupX - 50 || touchY < popupY - 60)) {
                    loop = 4;
                }
                // Only a real touch within 50 px of the screen edge sets `chatTab` 0 to 1. A touch
                // further in changes 4 to 5. Tracks 18 and 19 and an unavailable player are
                // excluded.
                if (loop != 0 && Math.abs(touchY) != 99999 && Math.abs(touchX) != 99999 && boardState.getTrack() != 19 && boardState.getTrack() != 18 && player.isAvailable()) {
                    if (touchX > popupX * 2 - 50 || touchX < 50 || touchY > screenPadY - 50 || touchY < 50) {
                        chatTab = chatTab != 0 ? chatTab : 1;
                    } else {
                        chatTab = chatTab != 4 ? chatTab : 5;
                    }
                }
            }
            // A direction, or any running action, starts or continues movement. From idle this
            // starts a walk (action 1). During actions 7 and 8 only the direction is updated.
            if (loop != 0 || actionCode != 0) {

                if (actionCode == 0) {
                    itemId = loop;
                    actionCode = 1;
                } else if ((actionCode == 7 || actionCode == 8) && loop != 0) {
                    itemId = loop;
                }
                // bloqueado por el borde del mapa, un obstaculo o un objeto
                boolean blocked = false;
                // Map edge limits: `boardCols`/`boardRows` bound the 1-based `tileX`/`tileY` from
                // above and 1 bounds them from below. Leaving these checks out lets the `tileGrid`
                // lookups below run past the array.
                if (itemId == 1) {
                    if (tileX >= boardCols) {
                        blocked = true;
                    }
                }
                if (itemId == 2) {
                    if (tileY >= boardRows) {
                        blocked = true;
                    }
                }
                if (itemId == 3) {
                    if (tileX <= 1) {
                        blocked = true;
                    }
                }
                if (itemId == 4) {
                    if (tileY <= 1) {
                        blocked = true;
                    }
                }
                // When `chatTab` is neither 0 nor 2 the move covers two tiles. Standing one tile
                // short of the edge drops it to 2, the single-tile move.
                if (chatTab != 0 && chatTab != 2) {
                    if (itemId == 1) {
                        if (tileX >= boardCols - 1) {
                            chatTab = 2;
                        }
                    } else if (itemId == 2) {
                        if (tileY >= boardRows - 1) {
                            chatTab = 2;
                        }
                    } else if (itemId == 3) {
                        if (tileX <= 2) {
                            chatTab = 2;
                        }
                    } else if (itemId == 4) {
                        if (tileY <= 2) {
                            chatTab = 2;
                        }
                    }
                }
                // Destination cell by direction, 0-based: 1 is `[tileX][tileY - 1]`, 2 is `[tileX
                // - 1][tileY]`, 3 is `[tileX - 2][tileY - 1]`, 4 is `[tileX - 1][tileY - 2]`.
                if (blocked == false) {
                    int tileCheck = 0;
                    switch (itemId) {
                        case 1:
                            tileCheck = tileGrid[tileX][tileY - 1];
                            break;
                        case 2:
                            tileCheck = tileGrid[tileX - 1][tileY];

                            break;
                        case 3:
                            tileCheck = tileGrid[tileX - 2][tileY - 1];
                            break;
                        case 4:
                            tileCheck = tileGrid[tileX - 1][tileY - 2];
                            break;
                    }
                    // These tile values always block. Scene objects are checked only at the start
                    // of a step (`fadeAlpha` 0), so a step already running is never cut off.
                    if (tileCheck == 1 || (tileCheck >= 7 && tileCheck <= 15) || (tileCheck >= 22 && tileCheck <= 24) || tileCheck == 25) {
                        blocked = true;
                    } else if (fadeAlpha == 0) {
                        switch (itemId) {
                            case 1:
                                blocked = menuScreen.isOccupied(tileX + 1, tileY);
                                break;
                            case 2:
                                blocked = menuScreen.isOccupied(tileX, tileY + 1);
                                break;
                            case 3:
                                blocked = menuScreen.isOccupied(tileX - 1, tileY);
                                break;
                            case 4:
                                blocked = menuScreen.isOccupied(tileX, tileY - 1);
                                break;
                        }
                    }
                    //MENSAJES

                    if (chatTab != 0 && chatTab != 2) {

                        // The two-tile move also looks one tile further. Any non-zero tile there,
                        // or an object, falls back to a single-tile move. An object also sets
                        // `joystickMuted`, which mutes the joystick until it is released.
                        int aheadTile = 0;
                        switch (itemId) {
                            case 1:
                                aheadTile = tileGrid[tileX + 1][tileY - 1];
                                break;
                            case 2:
                                aheadTile = tileGrid[tileX - 1][tileY + 1];
                                break;
                            case 3:
                                aheadTile = tileGrid[tileX - 3][tileY - 1];
                                break;
                            case 4:
                                aheadTile = tileGrid[tileX - 1][tileY - 3];
                                break;
                        }
                        if (aheadTile != 0) {
                            chatTab = 2;
                        } else {
                            switch (itemId) {
                                case 1:

                                    if (menuScreen.isOccupied(tileX + 2, tileY)) {
                                        chatTab = 2;
                                        joystickMuted = true;
                                    }
                                    break;
                                case 2:

                                    if (menuScreen.isOccupied(tileX, tileY + 2)) {
                                        chatTab = 2;
                                        joystickMuted = true;
                                    }
                                    break;
                                case 3:

                                    if (menuScreen.isOccupied(tileX - 2, tileY)) {
                                        chatTab = 2;
                                        joystickMuted = true;
                                    }
                                    break;
                                case 4:

                                    if (menuScreen.isOccupied(tileX, tileY - 2)) {
                                        chatTab = 2;
                                        joystickMuted = true;
                                    }
                                    break;
                            }
                        }
                    }
                }
                //teletransportacion
                if (actionCode == 1 && loop == facing) {
                    // The tile a walk starts onto is checked only on the first frame of the walk,
                    // when action 1 matches the direction already faced. `gotoX`/`gotoY` are the
                    // 0-based indices of that tile.
                    int gotoX = tileX;
                    int gotoY = tileY;
                    int teleportId = 0;
                    try {
                        switch (loop) {
                            case 1:
                                // Direction 1 and 2 lookups could run past the grid's upper edge.
                                // Setting one index to -1 skips the lookup. Directions 3 and 4 can
                                // go negative and are filtered below, and any other out-of-range
                                // access is caught and reported.
                                if (gotoX >= tileGrid.length) {
                                    gotoY = -1;
                                } else {
                                    gotoY--;
                                }
                                break;
                            case 2:
                                if (gotoY < tileGrid[0].length) {
                                    gotoX--;
                                } else {
                                    gotoX = -1;
                                }
                                break;
                            case 3:
                                gotoX -= 2;
                                gotoY--;
                                break;
                            case 4:
                                gotoX--;
                                gotoY -= 2;
                                break;
                        }
                        // Both indices must be 0 or more. Negative values mean there is no tile in
                        // that direction.
                        if (gotoX >= 0 && gotoY >= 0) {
                            teleportId = tileGrid[gotoX][gotoY];
                        }
                    } catch (Exception er2) {
                        logger.log("map border");
                        ((AndroidLauncher) activity).reportError(er2, "Map border? " + tileX + "," + tileY);
                    }
                    // Values 7-10 carry an exit facing of value - 6 (1-4). Example: 9 gives facing
                    // 3. The jump happens only when that facing differs from the walking
                    // direction.
                    if (teleportId >= 7 && teleportId <= 10) {
                        // After the jump the player stands on the teleport tile itself (index +
                        // 1). Offsets, camera and facing are reset, and action 7 makes the next
                        // call take the exit step at once.
                        teleportId = (teleportId - 6);
                        if (teleportId != loop) {
                            //existe teletransporte
                            tileX = gotoX + 1;
                            tileY = gotoY + 1;
                            offsetX2 = 0;
                            offsetY2 = 0;
                            fadeAlpha = 0;
                            actionCode = 7;
                            offsetX = logger.pixelX(tileX, tileY);
                            offsetY = logger.pixelY(tileX, tileY);
                            camera.position.x = offsetX;
                            camera.position.y = offsetY;
                            facing = teleportId;
                            menuPressed = false;
                            dragging = false;
                            animCounter = 0;
                            chatTab = 5;
                            joystickMuted = true;
                            drawFrame2();
                            analytics.sendSecureUDP("005|" + facing + "|" + tileX + "|" + tileY + "|" + 0);//tp
                        }
                    } else if (teleportId >= 11 && teleportId <= 15) {
                        // Values 11-15 and 22-24 are sent to the server with the 1-based tile, and
                        // a menu-style wait (mode 1) starts. Only 11-15 set `gatherTimer`.
                        analytics.sendSecureTCP("057|" + teleportId + "|" + (gotoX + 1) + "|" + (gotoY + 1));
                        gatherTimer = 40;
                        dragging = false;
                        menuMode = 1;
                        joystickMuted = true;
                        direction = 0;
                        hud.refreshMenu();
                    } else if (teleportId >= 22 && teleportId <= 24) {
                        analytics.sendSecureTCP("057|" + teleportId + "|" + (gotoX + 1) + "|" + (gotoY + 1));
                        dragging = false;
                        menuMode = 1;
                        joystickMuted = true;
                        direction = 0;
                        hud.refreshMenu();
                    } else if (teleportId == 25) {
                        dragging = false;
                        menuMode = 25;
                        joystickMuted = true;
                        direction = 0;
                        hud.loadText(currentMap);
                        hud.refreshMenu();
                    }
                }
                // Normal walking. Actions 7 and 8 are teleport states and are handled in the else
                // branch.
                if (itemId != 0 && blocked == false) {
                    if (actionCode != 7 && actionCode != 8) {
                        // The movement packet goes out once per step, on its first frame. It
                        // carries the destination: one tile ahead with flag 0, or two tiles ahead
                        // with flag 1 when `chatTab` is 4 or 5.
                        if (fadeAlpha == 0) {
                            if (chatTab == 1) {
                                chatTab = 4;
                            } else if (chatTab == 2) {
                                chatTab = 1;
                            }
                            // `chatTab` 1 becomes 4 and 2 becomes 1 at each step start, so a
                            // two-tile move begins only on the step after `chatTab` has reached 1.
                            if (chatTab == 4 || chatTab == 5) {
                                if (itemId == 1) {
                                    analytics.sendSecureUDP("005|" + itemId + "|" + (tileX + 2) + "|" + tileY + "|" + 1);
                                }
                                if (itemId == 2) {
                                    analytics.sendSecureUDP("005|" + itemId + "|" + tileX + "|" + (tileY + 2) + "|" + 1);
                                }
                                if (itemId == 3) {
                                    analytics.sendSecureUDP("005|" + itemId + "|" + (tileX - 2) + "|" + tileY + "|" + 1);
                                }
                                if (itemId == 4) {
                                    analytics.sendSecureUDP("005|" + itemId + "|" + tileX + "|" + (tileY - 2) + "|" + 1);
                                }
                            } else {
                                if (itemId == 1) {
                                    analytics.sendSecureUDP("005|" + itemId + "|" + (tileX + 1) + "|" + tileY + "|" + 0);
                                }
                                if (itemId == 2) {
                                    analytics.sendSecureUDP("005|" + itemId + "|" + tileX + "|" + (tileY + 1) + "|" + 0);
                                }
                                if (itemId == 3) {
                                    analytics.sendSecureUDP("005|" + itemId + "|" + (tileX - 1) + "|" + tileY + "|" + 0);
                                }
                                if (itemId == 4) {
                                    analytics.sendSecureUDP("005|" + itemId + "|" + tileX + "|" + (tileY - 1) + "|" + 0);
                                }
                            }
                            attackCount = 0;
                        }
                        // Action 8 leaves the frame counter alone, so no step progress is made
                        // while it is set.
                        if (actionCode != 0 && actionCode != 8) {
                            fadeAlpha++;
                        }
                        // Each frame moves the walk offset and the camera by one step vector in
                        // the direction's isometric sense, or by two when `chatTab` >= 4. The
                        // offset is changed before the redraw so the frame shows the new position.
                        if (itemId == 1) {
                            facing = 1;
                            this.offsetX2 += stepX;
                            this.offsetY2 += stepY;
                            if (chatTab >= 4) {
                                this.offsetX2 += stepX;
                                this.offsetY2 += stepY;
                            }
                            drawFrame2();
                            if (chatTab >= 4) {
                                camera.translate(stepX * 2, stepY * 2);
                            } else {
                                camera.translate(stepX, stepY);
                            }
                        }
                        if (itemId == 2) {
                            facing = 2;
                            this.offsetX2 += stepX;
                            this.offsetY2 += -stepY;
                            if (chatTab >= 4) {
                                this.offsetX2 += stepX;
                                this.offsetY2 += -stepY;
                            }
                            drawFrame2();
                            if (chatTab >= 4) {
                                camera.translate(stepX * 2, -stepY * 2);
                            } else {
                                camera.translate(stepX, -stepY);
                            }
                        }
                        if (itemId == 3) {
                            facing = 3;
                            this.offsetX2 += -stepX;
                            this.offsetY2 += -stepY;
                            if (chatTab >= 4) {
                                this.offsetX2 += -stepX;
                                this.offsetY2 += -stepY;
                            }
                            drawFrame2();
                            if (chatTab >= 4) {
                                camera.translate(-stepX * 2, -stepY * 2);
                            } else {
                                camera.translate(-stepX, -stepY);
                            }
                        }
                        if (itemId == 4) {
                            facing = 4;
                            this.offsetX2 += -stepX;
                            this.offsetY2 += stepY;
                            if (chatTab >= 4) {
                                this.offsetX2 += -stepX;
                                this.offsetY2 += stepY;
                            }
                            drawFrame2();
                            if (chatTab >= 4) {
                                camera.translate(-stepX * 2, stepY * 2);
                            } else {
                                camera.translate(-stepX, stepY);
                            }
                        }
                        // After 16 frames the step is complete and the tile coordinate advances by
                        // 1, or by 2 when `chatTab` >= 4.
                        if (fadeAlpha >= 16) {
                            if (facing == 1) {
                                tileX++;
                            }
                            if (facing == 2) {
                                tileY++;
                            }
                            if (facing == 3) {
                                tileX--;
                            }
                            if (facing == 4) {
                                tileY--;
                            }
                            if (chatTab >= 4) {
                                if (facing == 1) {
                                    tileX++;
                                }
                                if (facing == 2) {
                                    tileY++;
                                }
                                if (facing == 3) {
                                    tileX--;
                                }
                                if (facing == 4) {
                                    tileY--;
                                }
                            }
                            // The snap happens only at exactly 16. The offset is rebuilt from the
                            // tile, and the camera is realigned, which discards float drift.
                            // Example: tile (3,2) with `offsetX` 0 gives `offsetX2` = 64 + 32 =
                            // 96. A difference is only logged.
                            if (fadeAlpha == 16) {
                                // Position before the snap, kept only to detect and log a
                                // correction.
                                String pos = this.offsetX2 + "," + this.offsetY2 + "," + camera.position.x + "," + camera.position.y;
                                //METROS EN X, METROS EN Y FINAL
                                this.offsetX2 = (tileX - 1) * 32 + (tileY - 1) * 32 - offsetX;
                                this.offsetY2 = (tileX - 1) * 16 - (tileY - 1) * 16 - offsetY;
                                //ALINEACION FINAL
                                camera.position.x = logger.pixelX(tileX, tileY);
                                camera.position.y = logger.pixelY(tileX, tileY);
                                String posFixed = this.offsetX2 + "," + this.offsetY2 + "," + camera.position.x + "," + camera.position.y;
                                if (!pos.equals(posFixed)) {
                                    logger.log("Position fixed " + this.offsetX2 + "," + this.offsetY2 + "," + camera.position.x + "," + camera.position.y);
                                }
                                // A two-tile move marked to end (5) goes back to single steps once
                                // this step lands.
                                if (chatTab == 5) {
                                    chatTab = 0;
                                }
                            }
                            // The direction dragged during the step becomes the next step's
                            // direction, and the counter restarts at 0.
                            itemId = loop;
                            fadeAlpha = 0f;
                        }
                    } else {
                        // Action 7: the exit step from a teleport is taken at once, without
                        // animation, then offsets and camera are realigned.
                        if (actionCode == 7) {
                            switch (itemId) {
                                case 1:
                                    tileX++;
                                    break;
                                case 2:
                                    tileY++;
                                    break;
                                case 3:
                                    tileX--;
                                    break;
                                case 4:
                                    tileY--;
                                    break;
                            }
                            offsetX2 = 0;
                            offsetY2 = 0;
                            fadeAlpha = 0;
                            offsetX = logger.pixelX(tileX, tileY);
                            offsetY = logger.pixelY(tileX, tileY);
                            camera.position.x = offsetX;
                            camera.position.y = offsetY;
                            facing = itemId;
                        }
                        // Same lookup as at the start of a walk, now from the exit tile.
                        try {
                            int gotoX = tileX;
                            int gotoY = tileY;
                            switch (loop) {
                                case 1:
                                    if (gotoX >= tileGrid.length) {
                                        gotoY = -1;
                                    } else {
                                        gotoY--;
                                    }
                                    break;
                                case 2:
                                    if (gotoY < tileGrid[0].length) {
                                        gotoX--;
                                    } else {
                                        gotoX = -1;
                                    }
                                    break;
                                case 3:
                                    gotoX -= 2;
                                    gotoY--;
                                    break;
                                case 4:
                                    gotoX--;
                                    gotoY -= 2;
                                    break;
                            }
                            // Lands on another 7-10 tile: action 8 holds the player in place with
                            // no direction. Otherwise walking resumes as action 1.
                            if (gotoX >= 0 && gotoY >= 0 && tileGrid[gotoX][gotoY] >= 7 && tileGrid[gotoX][gotoY] <= 10) {
                                actionCode = 8;
                                itemId = 0;
                            } else {
                                actionCode = 1;
                            }
                        } catch (Exception er2) {
                            ((AndroidLauncher) activity).reportError(er2, "Map border? " + tileX + "," + tileY);
                        }
                        drawFrame2();
                        // The position is reported after every teleport or hold step, whatever the
                        // outcome of the lookup above.
                        analytics.sendSecureUDP("005|" + itemId + "|" + tileX + "|" + tileY + "|" + 0);
                        logger.log("Standing up");
                    }
                } else if ((actionCode != 7 && actionCode != 8)) {
                    //parado con giro
                    if (facing != loop) {
                        // Blocked or stopped: turn in place. The new facing is reported only when
                        // it actually changes.
                        analytics.sendSecureUDP("007|" + loop);
                    }
                    // The first frame of a new direction only records it. When the same direction
                    // comes again, the walk state ends and the player faces it.
                    if (itemId == loop) {

                        actionCode = 0;
                        facing = loop;
                        drawFrame2();
                    } else {
                        itemId = loop;
                    }

                }
            }
        }
        // At most one tap sound per call, however many actions above set `result`.
        if (result) {
            soundPlayer.play("tap");
        }
    }

/**
 * Handles keyboard input and draws the player's avatar into an offscreen frame buffer. phase 0 is
 * the login form, 1 is in-game and 2 is set once a session starts. facing and direction use 1 up,
 * 2 right, 3 down, 4 left.
 */

    /**
     * Facing 1 and 4 use skin 1, facing 2 and 3 use skin 0. Facing 1 and 2 draw flipped. Any other
     * facing falls back to skin 0, flipped.
     */
    public void drawFrame2() {
        boolean flipY = true;
        int frame = 0, frame2, skinIdx = 0;
        if (facing == 1) {
            skinIdx = 1;
        }
        if (facing == 2) {
            skinIdx = 0;
        }
        if (facing == 3) {
            skinIdx = 0;
            flipY = false;
        }
        if (facing == 4) {
            skinIdx = 1;
            flipY = false;
        }

        // The speech bubble's hidden flag follows the flip, so it changes with facing.
        if (ownBubble != null) ownBubble.hidden = flipY;
        // Example: action 5 facing 4 uses skin 1 and frame 11; action 7 facing 3 uses frame 22.
        switch (actionCode) {
            case 0:
            case 8:
                frame2 = skinIdx;
                break;

            case 5:
                frame2 = 10 + skinIdx;
                break;

            case 7:
                frame2 = 22 + skinIdx;
                break;

            // Action 6 steps through its frames by fadeAlpha bands of 4.
            case 6:
                switch (player.kind) {
                    // frame is raised here but is not added to frame2. It still matters, because
                    // bossFight 2 below checks frame == 1.
                    case 1:
                        if (fadeAlpha > 4 && fadeAlpha <= 8) {
                            frame++;
                        }
                        frame2 = 12 + skinIdx * 2;
                        break;

                    // Kind 2 has three frames per skin. For example, fadeAlpha 10 with skin 1
                    // gives 16 + 1 + 3 = 20.
                    case 2:
                        if (fadeAlpha > 8 && fadeAlpha <= 12) {
                            frame = 1;
                        } else if (fadeAlpha > 12 && fadeAlpha <= 16) {
                            frame = 2;
                        }
                        frame2 = 16 + frame + skinIdx * 3;
                        break;

                    case 0:
                    case 4:
                        if (fadeAlpha > 4 && fadeAlpha <= 8) {
                            frame++;
                        }
                        frame2 = 12 + frame + skinIdx * 2;
                        break;

                    case 3:
                        frame2 = 12 + skinIdx * 2;
                        break;

                    default:
                        frame2 = 0;
                }
                break;

            // Actions not listed here, including 1, 3 and 4, use four frames per skin. For
            // example, fadeAlpha 10 with skin 1 gives 2 + 2 + 4 = 8. A fadeAlpha of 4 or less, or
            // above 16, gives frame 0.
            default:
                if (fadeAlpha > 4) {
                    if (fadeAlpha <= 8) {
                        frame = 1;
                    } else if (fadeAlpha <= 12) {
                        frame = 2;
                    } else if (fadeAlpha <= 16) {
                        frame = 3;
                    }
                }
                frame2 = 2 + frame + skinIdx * 4;
                // Walking poses also update the positional sound volumes, so the mix follows the
                // player frame by frame.
                boardState.updateVolumes(tileX, tileY);
                break;

        }
        // bossFight is 0 by default. It is 1 for action 5 and 3 for action 7. It is 2 only on the
        // second frame of action 6 when kind is not 2.
        int bossFight = 0;
        if (actionCode == 5) {
            bossFight = 1;
        } else if (actionCode == 7) {
            bossFight = 3;
        } else if ((actionCode == 6) && (frame == 1) && (player.kind != 2)) {
            bossFight = 2;
        }

        // A chatTab of 4 or more moves actions 1, 3 and 4 to a frame set 22 higher, for example 8
        // becomes 30, and overrides bossFight with 4. keyUp sets chatTab to 5 when SHIFT_RIGHT is
        // released during an action.
        if ((actionCode == 1 || actionCode == 3 || actionCode == 4) && chatTab >= 4) {
            frame2 = frame2 + 22;
            bossFight = 4;
        }
        // A new sprite group is built on each call; drawFrame draws whatever was built last.
        avatar = boardView.buildSprites(frame2, skinIdx, flipY, player, bossFight);
        avatar.flip(flipY, false);

        // Only bossFight 3 uses a per-facing offset, given in quarter units times 4. For example,
        // facing 1 gives (28, 10). Every other case draws at (19, 19).
        if (bossFight == 3) {
            if (facing == 1) avatar.setPosition(7f * 4, 2.5f * 4);
            else if (facing == 2) avatar.setPosition(6.25f * 4, 2.0f * 4);
            else if (facing == 3) avatar.setPosition(5.5f * 4, 2.0f * 4);
            else avatar.setPosition(5f * 4, 2.5f * 4);
        } else {
            avatar.setPosition(19, 19);
        }

        // Drawing until end() goes into the 64 by 128 buffer instead of the screen.
        frameBuffer.begin();

        // The viewport starts one base size below and left of the buffer origin and spans twice
        // the base size in each direction.
        Gdx.gl20.glViewport(-baseWidth, -baseHeight, baseWidth * 2, baseHeight * 2);
        // Zero alpha keeps undrawn pixels transparent, so only the avatar shows when the buffer is
        // composited.
        Gdx.gl20.glClearColor(0, 0, 0, 0);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.begin();
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        avatar.drawAll(batch);
        batch.end();

        frameBuffer.end();
    }

    /**
     * Both stages are cleared, so every actor, including the touchpad, must be added again below.
     * Call this after any change to chat text, menuMode or playerType.
     */
    public void rebuildChatView() {
        // Rebuilds the chat pane from the current mode's log, then adds the actors for the open
        // menu and the touchpad again.
        uiStage.clear();
        stage.clear();

        Label chatLabel;
        // hud.mode picks the log: 0 and unknown modes the local log, 1 the world log, 2 the
        // private log of targetName.
        if (hud.mode == 0) {
            chatLabel = new Label(hud.chatLog, hud.skin);
        } else if (hud.mode == 1) {
            chatLabel = new Label(hud.worldLog, hud.skin);
        } else if (hud.mode == 2) {
            // Opening a private conversation removes that user from the recent-chatters list.
            hud.unreadNames.remove(hud.targetName);
            chatLabel = new Label(hud.privateLogs.get(hud.targetName), hud.skin);
        } else {
            chatLabel = new Label(hud.chatLog, hud.skin);
        }

        chatLabel.setWrap(true);
        // Packing the container at width 174 gives the wrapped text height that sizes the pane.
        Container container = new Container(chatLabel).top();
        container.width(174);
        container.pack();

        float windowSize = container.getHeight();

        // The label is wrapped to 174 px inside a 180 px pane. The pane's height follows the text
        // up to a per-platform cap.
        hud.chatPane = new ScrollPane(container);
        hud.constants.getClass();
        hud.chatPane.setScrollingDisabled(true, false);
        hud.chatPane.addListener(new ScrollListener(hud));
        // The pane's bottom edge stays fixed, so a short log gives a short pane. The height cap is
        // 190 on platformType 0 and 150 otherwise.
        if (hud.platformType == 0) {
            if (windowSize > 190) windowSize = 190;
            hud.chatPane.setBounds(hud.screenWidth - 180, hud.screenHeight - 200, 180, windowSize);
        } else {
            if (windowSize > 150) windowSize = 150;
            hud.chatPane.setBounds(hud.screenWidth - 180, hud.screenHeight - 153, 180, windowSize);
        }

        hud.chatPane.setOverscroll(false, false);
        hud.chatPane.layout();

        // -1 and -2 mean no stored position: jump to the newest line
        if ((hud.scrollOffset == -1f) || (hud.scrollOffset == -2f)) {
            hud.chatPane.setScrollPercentY(100f);
        } else {
            hud.chatPane.setScrollY(hud.scrollOffset);
        }
        hud.chatPane.updateVisualScroll();

        stage.addActor(hud.chatPane);

        // The friend lists for modes 10, 11 and 18 and the appearance controls for 16 are added
        // again, because the stages were cleared.
        if (menuMode == 10) {
            stage.addActor(hud.buildFriendList(0));
        }
        if (menuMode == 11) {
            stage.addActor(hud.buildFriendList(1));
        }
        if (menuMode == 18) {
            stage.addActor(hud.buildFriendList(2));
        }

        if (menuMode == 16) {
            activeDialog.addAppearanceControls();
        }

        if (menuMode == 24) {
            // Quest list: one row per quest, with a second, indented row when a contact is named.
            Table t = new Table();
            t.top();

            Label.LabelStyle lineHeight = new Label.LabelStyle(hud.font, Color.valueOf("FFFFFF"));
            Label.LabelStyle lineHeight2 = new Label.LabelStyle(hud.smallFont, Color.valueOf("C3C3C3"));
            // Each entry has the form "name;contact". split drops trailing empty strings, so
            // "name;" yields one part and no second line.
            for (String entry : hud.quests) {
                String[] parts = entry.split(";");
                Label l = new Label("- " + parts[0], hud.skin);
                l.setStyle(lineHeight);
                t.add(l).expandX().fillX().height(30).padLeft(20);
                t.row();

                if ((parts.length > 1) && (!parts[1].equals(""))) {
                    l = new Label("Talk to " + parts[1], hud.skin);
                    l.setStyle(lineHeight2);
                    t.add(l).expandX().fillX().height(20).padLeft(40);
                    t.row();
                }
            }
            t.setFillParent(true);

            // The table goes into a 215-wide container; its packed height, capped at 236, sizes
            // the quest pane.
            container = new Container(t).top();
            container.width(215);
            hud.constants.getClass();
            container.pack();

            float windowSize2 = container.getHeight();

            if (windowSize2 > 236) {
                windowSize2 = 236;
            }

            hud.questPane = new ScrollPane(container);
            hud.questPane.setScrollingDisabled(true, false);
            // Subtracting the height keeps the pane's top edge at screenHeight / 2 + 125, whatever
            // the list length, up to the 236 px cap.
            hud.questPane.setBounds(hud.screenWidth / 2 - 190, (hud.screenHeight / 2) + 125 - windowSize2, 215, windowSize2);
            hud.questPane.setOverscroll(false, false);
            hud.questPane.layout();
            hud.questPane.updateVisualScroll();
            stage.addActor(hud.questPane);
        }

        // The touchpad is shown only for playerType 2 with no menu open.
        if ((playerType == 2) && (menuMode == 0)) {
            uiStage.addActor(touchpad);
        }
    }

    /**
     * The phase changes to 2 before the server thread starts, so later key events no longer reach
     * the login or in-game branches.
     */
    public final void startSession() {
        Gdx.input.setOnscreenKeyboardVisible(false);
        this.phase = 2;

        // ServerHandler.run connects on its own thread, so the frame loop keeps running meanwhile.
        new Thread(new ServerHandler()).start();

        downloader.start(prefs, deviceId);
    }

    /**
     * Handles key presses for login navigation, sending chat and arrow-key movement. Returning
     * true stops the input multiplexer, so the stages never see key-down events.
     */
    @Override
    public boolean keyDown(int keycode) {
        boolean moved = false;
        // ENTER hides the keyboard in phase 10 and sends the chat line in game.
        if (keycode == Input.Keys.ENTER) {
            if (phase == 10) {
                Gdx.input.setOnscreenKeyboardVisible(false);
            }
            // chatText is cleared even when the trimmed text is empty. The view is rebuilt only
            // when something was sent.
            if (phase == 1) {
                TimeUtils.millis();
                // send chat
                String toChat = chatText;
                // Example: '  a|b ' becomes 'a!b'.
                toChat = toChat.trim();
                // '|' separates the fields of the outgoing "014|mode|..." message, so it cannot
                // appear in the text.
                toChat = toChat.replaceAll("\\|", "!");
                chatText = "";

                if (!toChat.equals("")) {
                    caption = "";
                    // Mode 1 shows no speech bubble over the player.
                    if (hud.mode != 1) {
                        if (ownBubble != null) ownBubble.dispose();
                        ownBubble = new SpeechBubble(toChat, hud.mode);
                        ownBubble.build(font);
                    }
                    // Mode 0 appends the line to the local log at once and sends '014|0|0|text'.
                    if (hud.mode == 0) {
                        hud.appendChat(null, player.title, toChat, "0", false);
                        analytics.sendSecureTCP("014|0|0|" + toChat);
                        constants.getClass();
                    } else if (hud.mode == 1) {
                        logger.getClass();
                        // count the @mentions in the message
                        Pattern MY_PATTERN = Pattern.compile("\\B@\\w+");
                        Matcher m = MY_PATTERN.matcher(toChat);
                        int userCount = 0;
                        while (m.find()) {
                            userCount++;
                        }
                        hud.appendChat(null, null, player.title + ": " + toChat, "1", false);
                        // The third field holds the number of @mentions. For example, "hi @a @b"
                        // sends 2.
                        analytics.sendSecureTCP("014|1|" + userCount + "|" + toChat);
                    } else if (hud.mode == 2) {
                        // No message is sent to a private conversation whose target is the player.
                        if (!hud.targetName.equals(player.title)) {
                            hud.appendChat(hud.targetName, player.title, toChat, "2", false);
                            analytics.sendSecureTCP("014|2|" + hud.targetName + "|" + toChat);
                        }
                    }
                    // The rebuild shows the new line in the chat pane.
                    rebuildChatView();
                }
            }
        }
        // cursorState 0 edits the username and 1 edits the password. ENTER on the username field
        // moves to the password, and ENTER on the password starts the session.
        if (phase == 0) {
            LoginScreen hh = loginScreen;
            hh.getClass();
            if (keycode == Input.Keys.ENTER) {
                if (hh.cursorState == 1) {
                    startSession();
                } else {
                    hh.cursorState = 1;
                }
            } else if (keycode == Input.Keys.DEL) {
                if (hh.cursorState == 1) {
                    // Backspace on an empty password moves the cursor back to the username field.
                    if (hh.password.length() == 0) {
                        hh.cursorState = 0;
                    }
                }
            } else if (keycode == Input.Keys.UP) {
                if (hh.cursorState == 1) {
                    hh.cursorState = 0;
                }
            } else if (keycode == Input.Keys.DOWN) {
                if (hh.cursorState == 0) {
                    hh.cursorState = 1;
                }
            }
        } else if (phase == 1 && menuMode == 0 && actionCode != 6) {
            if (keycode == Input.Keys.SHIFT_RIGHT) {
                // Holding SHIFT_RIGHT sets chatTab to 1 only outside tracks 18 and 19, and only
                // while the player is available.
                if (boardState.track != 19 && boardState.track != 18 && player.isAvailable()) {
                    chatTab = 1;
                }
            }

            // UP ARROW
            if (keycode == Input.Keys.UP) {
                // Pressing toward the current facing, or while dragging, continues the move with
                // animCounter 1. A turn sends "007|n" with the new facing, unless in action 7, and
                // sets animCounter to 4.
                if (facing == 1 || dragging) {
                    animCounter = 1;
                } else {
                    if (actionCode != 7) {
                        analytics.sendSecureTCP("007|" + (playerType == 1 ? 4 : 1));
                    }
                    // For playerType 1 each arrow maps one step clockwise. UP becomes 4, RIGHT 1,
                    // DOWN 2 and LEFT 3, and keyUp uses the same mapping.
                    if (playerType == 1) {
                        facing = 4;
                    } else {
                        facing = 1;
                    }
                    animCounter = 4;
                }
                // direction follows the same rotation as facing, so keyUp can match it to the
                // released key.
                if (playerType == 1) {
                    direction = 4;
                } else {
                    direction = 1;
                }
                moved = true;
            }

            // DOWN ARROW
            if (keycode == Input.Keys.DOWN) {
                if (facing == 3 || dragging) {
                    animCounter = 1;

                } else {
                    if (actionCode != 7) {
                        analytics.sendSecureTCP("007|" + (playerType == 1 ? 2 : 3));
                    }
                    if (playerType == 1) {
                        facing = 2;
                    } else {
                        facing = 3;
                    }
                    animCounter = 4;
                }

                if (playerType == 1) {
                    direction = 2;
                } else {
                    direction = 3;
                }
                moved = true;
            }

            // RIGHT ARROW
            if (keycode == Input.Keys.RIGHT) {
                if (facing == 2 || dragging) {
                    animCounter = 1;
                } else {
                    if (actionCode != 7) {
                        analytics.sendSecureTCP("007|" + (playerType == 1 ? 1 : 2));
                    }
                    if (playerType == 1) {
                        facing = 1;
                    } else {
                        facing = 2;
                    }
                    animCounter = 4;
                }
                if (playerType == 1) {
                    direction = 1;
                } else {
                    direction = 2;
                }
                moved = true;
            }

            // LEFT ARROW
            if (keycode == Input.Keys.LEFT) {
                if (facing == 4 || dragging) {
                    animCounter = 1;
                } else {
                    if (actionCode != 7) {
                        analytics.sendSecureTCP("007|" + (playerType == 1 ? 3 : 4));
                    }
                    if (playerType == 1) {
                        facing = 3;
                    } else {
                        facing = 4;
                    }
                    animCounter = 4;
                }
                if (playerType == 1) {
                    direction = 3;
                } else {
                    direction = 4;
                }
                moved = true;
            }

            // player.ready makes render() redraw the avatar on its next step.
            if (moved) {
                player.ready = true;

                // Moving ends action 5.
                if (actionCode == 5) {
                    actionCode = 0;
                }
            }
        }


        // Every key press is reported as handled.
        return true;
    }

    /**
     * Collects typed characters: into the login fields in phase 0, into chatText otherwise.
     * Returning false lets the stages also receive the character.
     */
    @Override
    public boolean keyTyped(char character) {
        if (phase == 0) {
            LoginScreen helper = loginScreen;
            helper.getClass();
            // In the login form, newline is ignored. The ENTER key is handled in keyDown.
            if (character != '\n') {
                // Backspace removes the last character of the field under the cursor, and only
                // when the username is not empty.
                if (character == '\b' && helper.username.length() >= 1) {
                    if (helper.cursorState == 0) {
                        helper.username = helper.username.substring(0, helper.username.length() - 1);
                    } else if (helper.cursorState == 1) {
                        helper.password = helper.password.substring(0, helper.password.length() - 1);
                    }
                } else {
                    if (helper.cursorState == 0) {
                        // Trimming a single character turns whitespace into "". Characters outside
                        // letters, digits and !@#$. are removed, and the username is capped at 12
                        // characters and the password at 20.
                        helper.username += String.valueOf(character).trim();
                        helper.username = helper.username.replaceAll("[^a-zA-Z0-9!@#$.]+", "");
                        if (helper.username.length() > 12) {
                            helper.username = helper.username.substring(0, 12);
                        }
                    } else if (helper.cursorState == 1) {
                        helper.password += String.valueOf(character).trim();
                        helper.password = helper.password.replaceAll("[^a-zA-Z0-9!@#$.]+", "");
                        if (helper.password.length() > 20) {
                            helper.password = helper.password.substring(0, 20);
                        }
                    }
                }
            }
        } else {
            // 8 is backspace.
            if (character == 8 && chatText.length() >= 1) {
                chatText = chatText.substring(0, chatText.length() - 1);
            } else if (character == '\n') {
                Gdx.input.setOnscreenKeyboardVisible(false);
            } else if (Character.isWhitespace(character) && !chatText.equals("")) {
                chatText += " ";
            } else {
                chatText += String.valueOf(character).trim();
            }
        }
        return false;
    }

    /**
     * Handles key releases: SHIFT_RIGHT leaves its two-tile mode, and the matching arrow key stops
     * movement. Returns false, so the stages also see the release.
     */
    @Override
    public boolean keyUp(int keycode) {
        // SHIFT_RIGHT release: when idle the step mode returns to 0; during an action the two-tile
        // move ends after its current step (5). On tracks 18 and 19, or while the player is
        // unavailable, it is always 0.
        if (keycode == Input.Keys.SHIFT_RIGHT) {
            if (boardState.track != 19 && boardState.track != 18 && player.isAvailable()) {
                if (actionCode == 0) {
                    chatTab = 0;
                } else {
                    chatTab = 5;
                }
            } else {
                chatTab = 0;
            }
        }
        // Movement stops only when the released key matches the current direction. Releasing any
        // other arrow key keeps the move going.
        if (playerType == 1) {
            if (direction == 4 && keycode == Input.Keys.UP ||
                    direction == 1 && keycode == Input.Keys.RIGHT ||
                    direction == 2 && keycode == Input.Keys.DOWN ||
                    direction == 3 && keycode == Input.Keys.LEFT) {
                direction = 0;
                animCounter = 0;
            }
        } else {
            if (direction == 1 && keycode == Input.Keys.UP ||
                    direction == 2 && keycode == Input.Keys.RIGHT ||
                    direction == 3 && keycode == Input.Keys.DOWN ||
                    direction == 4 && keycode == Input.Keys.LEFT) {
                direction = 0;
                animCounter = 0;
            }
        }
        return false;
    }



	/**
	 * Called by libGDX every frame: at most one logic step for the current phase, then drawFrame,
	 * then the 250 ms tick for timers.
	 */
	@Override
	public void render () {
		double deltaTime = Gdx.graphics.getDeltaTime();
		elapsed += deltaTime;
		// Runs at most one logic step per render call, and the remainder carries over. With
		// FRAME_STEP 0.033 and a delta of 0.05, one step runs and elapsed becomes 0.017.
		if (elapsed >= FRAME_STEP) {
			elapsed %= FRAME_STEP;
			// Login form: version check, the field boxes and the registration box.
			if (phase == 0) {
				if (downloader != null) {
					String version = downloader.version;
					if (version != null) {
						loginScreen.versionText = loginScreen.formatVersion(version);
						// Any version code other than this one moves to phase 7, which this method
						// does not handle.
						if (!version.equals("0022"))
							phase = 7;
					}
				}
				if (Gdx.input.isTouched(0)) {
					// Maps the touch into an 850x480 layout so the hit boxes below are resolution
					// independent. On a 1700 px wide screen, a touch at x 678 becomes 339.
					int tapX = (int)(850f / screenWidth * Gdx.input.getX());
					int tapY = (int)(480f / screenHeight * Gdx.input.getY());
					// The keyboard is only toggled for deviceId 1. It shows while the touch is
					// inside the 339..562 by 16..139 box and hides otherwise.
					if (deviceId == 1) {
						Gdx.input.setOnscreenKeyboardVisible(
							tapX > 339 && tapX < (339 + 223) && tapY > 16 && tapY <
							16 + 123
						);
					}
					// Box 418..524 by 84..104 puts the cursor back in the username field and
					// clears the password.
					if (tapX > 418 && tapX < 418 + (524 - 418) && tapY > 84 && tapY < 104) {
						if (loginScreen.cursorState == 1) {
							loginScreen.clearPassword();
							loginScreen.setCursorState(0);
						}
					}
					if (tapX > 418 && tapX < 418 + (524 - 418) && tapY > 104 && tapY <
						104 + 20) {
						// The cursor can move to the password field only once the username has
						// more than 4 characters.
						if (loginScreen.getCursorState() == 0)
							if (loginScreen.getUsername().length() > 4) {
								loginScreen.clearPassword();
								loginScreen.setCursorState(1);
							}
					}
					// Box 0..131 by 435..478 opens registration. menuPressed makes a held touch
					// act once, and a touch outside the box clears it.
					if (tapX > 0 && tapX < 131 && tapY > 435 && tapY < 435 + (478 - 435)) {
						if (!menuPressed) {
							// The registration dialog is built once and reused on later taps.
							if (activeDialog == null) {
								activeDialog = new RegisterScreen(activity);
								boardView.loadTextures(null);
								activeDialog.showRegistration(
									baseWidth * 2, baseHeight * 2, deviceId,
									stage, smallFont, font2, boardView.getBodyTextures(),
									boardView.getHairTextures()
								);
							}
							menuPressed = true;
							activeDialog.showPage(1);
							phase = 10;
						}
					} else
						menuPressed = false;
				}
			}
			// In game. An 084 server move (lockState) takes over input until its slide ends.
			if (phase == 1) {
				if (lockState == 1) {
					// Waits for the current step to end, with input still handled; then it snaps
					// to the tile and starts the slide.
					if (fadeAlpha == 0) {
						// slotX values above 4 fold back into 1..4, so 6 gives facing 2.
						if (player.slotX > 4)
							facing = player.slotX - 4;
						else
							facing = player.slotX;
						actionCode = 0;
						if (dragging)
							drawFrame2();
						dragging = false;
						offsetX = logger.pixelX(tileX, tileY);
						offsetY = logger.pixelY(tileX, tileY);
						camera.position.x = offsetX;
						camera.position.y = offsetY;
						offsetX2 = 0;
						offsetY2 = 0;
						lockState = 2;
					} else
						handleInput();
				} else if (lockState == 2) {
					//walking transition
					int deltaX = logger.pixelX(player.bonusA, player.bonusB) - offsetX;
					int deltaY = logger.pixelY(player.bonusA, player.bonusB) - offsetY;
					float moveX, moveY;
					// slotX above 4 plays the walking animation during the slide, cycling
					// fadeAlpha from 1 to 15.
					if (player.slotX > 4) {
						if ((fadeAlpha += 1f) > 15f)
							fadeAlpha = 1;
						actionCode = 1;
						chatTab = 0;
						drawFrame2();
					}
					// Straight moves advance 4 px per step. Diagonal moves keep the delta ratio,
					// so dx 64 and dy 32 give 4 px by 2 px.
					if (deltaX == 0) {
						moveX = 0;
						moveY = 4f;
					} else if (deltaY == 0) {
						moveX = 4f;
						moveY = 0;
					} else {
						if (Math.abs(deltaY) >= Math.abs(deltaX)) {
							moveX = (float) 2f;
							moveY = (float)(2f * deltaY) / deltaX;
						} else {
							moveX = (float)(2f * deltaX) / deltaY;
							moveY = (float) 2f;
						}
					}
					// The ratio above can be negative, so signs come from the deltas and sizes
					// from the step values.
					float moveXValue = Math.signum(deltaX) * Math.abs(moveX);
					float moveYValue = Math.signum(deltaY) * Math.abs(moveY);
					offsetX2 += moveXValue;
					offsetY2 += moveYValue;
					camera.translate(moveXValue, moveYValue);
					// Arrival is judged on the axis with the larger step, using the distance
					// covered so far.
					if ((Math.abs(moveXValue) >= Math.abs(moveYValue) && Math.abs(deltaX) <= Math.abs(offsetX2)) ||
						(Math.abs(moveXValue) < Math.abs(moveYValue) && Math.abs(deltaY) <= Math.abs(offsetY2))
					) {
						fadeAlpha = 0;
						actionCode = 0;

						tileX = player.getBonusA();
						tileY = player.getBonusB();
						// Uses the same projection as the tile grid, 32 px per tile across and 16
						// px down. Tile (3,2) gives x 96 minus offsetX.
						offsetX2 = (tileX - 1) * 32 + (tileY - 1) * 32 - offsetX;
						offsetY2 = (tileX - 1) * 16 - (tileY - 1) * 16 - offsetY;
						camera.position.x = logger.pixelX(tileX, tileY);
						camera.position.y = logger.pixelY(tileX, tileY);
						// slotX is folded back to 1..4 once the slide ends.
						if (player.getSlotX() > 4)
							player.setSlotX(player.getSlotX() - 4);
						// The server is told the final facing and tile only after the walk
						// completes.
						analytics.sendSecureTCP(
							"005|" + facing + "|" + tileX + "|" +
							tileY + "|0"
						);
						lockState = 0;
						drawFrame2();
					}
				} else
					handleInput();
				// Both boards update against the player's tile on every step, whichever branch
				// ran.
				boardView.updatePositions(deviceId, tileX, tileY);
				menuScreen.update(deviceId, tileX, tileY);
				// menuMode 16 forces a redraw every step. Otherwise a pending player update or a
				// menuMode 20 dialog result is handled.
				if (menuMode != 16) {
					if (player.ready) {
						player.ready = false;
						drawFrame2();
					} else {
						if (menuMode == 20) {
							// menuMode 20 waits for the portrait download that 077 asked for:
							// state 1 closes it, state 3 shows the picture in mode 21.
							int status = downloader.state;
							if (status == 1) {
								menuMode = 0;
								downloader.resetState();
							} else if (status == 3) {
								hud.setPortrait(downloader.takeTexture());
								menuMode = 21;
							}
							direction = 0;
							animCounter = 0;
							joystickMuted = true;
							hud.refreshMenu();
						}
					}
				} else {
					drawFrame2();
				}
			}
			// Phase 3 shows the keyboard once and returns to the login form.
			if (phase == 3) {
				Gdx.input.setOnscreenKeyboardVisible(true);
				phase = 0;
			}
			// Builds a map from assembledText. Fields: 0 'map,x,y', 1 the ';' layer data, 2
			// players, 3 ground items, 4 units, 5 sounds.
			if (phase == 5) {
				//login and begin entering map
				String[] fields = assembledText.split("\\|");
				// Until the animation ends, phase 11 waits and returns here once the map is ready.
				if (animator.isFinished()) {
					ready = false;
					String[] posData = fields[0].split(",");
					int mapId = Integer.parseInt(posData[0]);
					tileX = Integer.parseInt(posData[1]);
					tileY = Integer.parseInt(posData[2]);
					offsetX2 = 0;
					offsetY2 = 0;
					fadeAlpha = 0;
					actionCode = 0;
					camera.position.x = 0;
					camera.position.y = 0;
					boardState.clearAudio(true, true, true);
					// Pending sounds are set before loadBoard, which fills in their positions from
					// the layer 8 markers.
					if (fields.length > 5)
						if (!fields[5].equals(""))
							boardState.setPendingSounds(fields[5].split(";"));
					loadBoard(fields[1].split(";"));
					// boardView gets the new grid before it is reset for the new map.
					boardView.tileMap = tileGrid;
					boardView.reset(mapId);
					currentMap = mapId;
					menuScreen.reset();
					groundItems.clear();
					// Players are '@'-separated with ';' fields; empty entries are skipped.
					if (fields.length > 2)
						if (!fields[2].equals(""))
							for (String playerData : fields[2].split("@"))
								if (!playerData.equals(""))
									boardView.createPlayer(playerData.split(";"));
					if (fields.length > 3)
						if (!fields[3].equals(""))
							for (String entity : fields[3].split("@"))
								if (!entity.equals("")) {
									String[] entityData = entity.split(";");
									// Fields 2 and 3 are the tile; fields 0, 1 and 4 are passed as
									// they are.
									groundItems.add(
										Integer.parseInt(entityData[2]), Integer.parseInt(entityData[3]),
										entityData[0], entityData[1], entityData[4]
									);
								}
					if (fields.length > 4)
						if (!fields[4].equals(""))
							for (String chara : fields[4].split(";"))
								if (!chara.equals("")) {
									String[] charaData = chara.split(",");
									logger.log(chara);
									menuScreen.register(
										Integer.parseInt(charaData[0]),
										Integer.parseInt(charaData[1]),
										charaData[2],
										Integer.parseInt(charaData[3]),
										Integer.parseInt(charaData[4])
									);
									// The selected unit enables the player unless its field 4 is
									// 3.
									if (Integer.parseInt(charaData[0]) == player.getSelection())
										if (!(Integer.parseInt(charaData[4]) == 3))
											player.setEnabled(true);
									// Entries with 7 or more fields also carry a position.
									if (charaData.length >= 7)
										menuScreen.moveUnit(
											Integer.parseInt(charaData[0]),
											Integer.parseInt(charaData[5]),
											Integer.parseInt(charaData[6])
										);
									// On map 7 every registered unit is also marked as attacking.
									if (currentMap == 7) {
										logger.log("flipping npc");
										menuScreen.markAttacking(Integer.parseInt(charaData[0]));
									}
								}
					// buildMap runs after loadBoard and after all units exist.
					buildMap();
					// Both sound effects and music follow the same "sfx" preference.
					soundPlayer.setEnabled(prefs.getBoolean("sfx", true));
					boardState.setMusicEnabled(prefs.getBoolean("sfx", true));
					boardState.updateVolumes(tileX, tileY);
					phase = 1;
				} else
					phase = 11;
			}
			// After the 002 login data: remember the login, load textures and enter the map.
			if (phase == 4) {
				// remember the login unless it was already stored
				if (loginScreen.mode != 0 && !loginScreen.savedLogin) {
					prefs.putString("user", loginScreen.username);
					prefs.putString("pass", analytics.tokens[0]);
					prefs.flush();
				}
				// Waits until no fade or action is in progress before loading textures and
				// entering the map.
				if (fadeAlpha == 0 && actionCode == 0) {
					hud.localName = player.title;
					// The null checks keep textures already swapped in from downloads in phase 8.
					if (hud.iconSheets[0] == null)
						hud.iconSheets[0] = new Texture(Gdx.files.internal("data/hat_b.png"));
					if (hud.iconSheets[3] == null)
						hud.iconSheets[3] = new Texture(Gdx.files.internal("data/armor_fb.png"));
					if (hud.iconSheets[4] == null)
						hud.iconSheets[4] = new Texture(Gdx.files.internal("data/armor_mb.png"));
					if (hud.iconSheets[5] == null)
						hud.iconSheets[5] = new Texture(Gdx.files.internal("data/bottom_fb.png"));
					if (hud.iconSheets[6] == null)
						hud.iconSheets[6] = new Texture(Gdx.files.internal("data/bottom_mb.png"));
					if (hud.iconSheets[7] == null)
						hud.iconSheets[7] = new Texture(Gdx.files.internal("data/shoes_fb.png"));
					if (hud.iconSheets[8] == null)
						hud.iconSheets[8] = new Texture(Gdx.files.internal("data/shoes_mb.png"));
					if (hud.iconSheets[9] == null)
						hud.iconSheets[9] = new Texture(Gdx.files.internal("data/wep_b.png"));
					if (hud.iconSheets[13] == null)
						hud.iconSheets[13] = new Texture(Gdx.files.internal("data/misc_b.png"));
					if (menuScreen.tileTexture == null)
						menuScreen.tileTexture = new Texture(Gdx.files.internal("data/npc1.png"));
					if (menuScreen.unitTexture == null)
						menuScreen.unitTexture = new Texture(Gdx.files.internal("data/npc2.png"));
					if (menuScreen.tallTexture == null)
						menuScreen.tallTexture = new Texture(Gdx.files.internal("data/npc3.png"));
					if (menuScreen.bossTexture == null)
						menuScreen.bossTexture =  new Texture(Gdx.files.internal("data/npc4.png"));
					// Textures are loaded before buildMap reads the sheet sizes.
					boardView.loadTextures(menuScreen.tileTexture);
					groundItems.loadTextures();
					animator.loadFrames();
					boardState.loadTextures();
					buildMap();
					phase = 1;
					hud.saveTimer = Integer.MAX_VALUE; // autosave (091) every 100 ticks of 250 ms
					// On map 40 on touch devices a one-button help message (mode 3) opens.
					if (currentMap == 40)
						if (deviceId == 1) {
							hud.resetState();
							hud.setTitleText("Welcome to Ahlos");
							hud.setBodyText("Drag your character in any direction to move.");
							hud.setSelection("0");
							menuMode = 3;
						}
					hud.refreshMenu();
				}
			}
			// Waits for the download to finish, then installs the assets and logs in.
			if (phase == 8) {
				//connect to game server
				int status = downloader.state;
				// Status 3 means the download finished and status 1 means it failed.
				if (status == 3) {
					Map sounds = downloader.loadAllMusic();
					soundPlayer.tracks = sounds;
					// Board state gets its own copy of the sound map, while the sound player keeps
					// the original.
					boardState.soundsByName = new HashMap<>(sounds);
					int imageSizes[] = downloader.maxItemIds;
					Map<String, String> hashMap = downloader.itemNames;
					HashMap<String, Texture> extraImageMap = new HashMap<>();
					// Each cached asset name is loaded from the local 'cache/' folder.
					for (String imgName : downloader.cachedAssets)
						extraImageMap.put(imgName, new Texture(Gdx.files.local("cache/" + imgName)));
					// swap in the downloaded textures
					if (extraImageMap.containsKey("wep.png"))
						boardView.weaponTexture = extraImageMap.get("wep.png");
					if (extraImageMap.containsKey("armor_f.png"))
						boardView.armorTextures[0] = extraImageMap.get("armor_f.png");
					if (extraImageMap.containsKey("armor_m.png"))
						boardView.armorTextures[1] = extraImageMap.get("armor_m.png");
					if (extraImageMap.containsKey("hat_f.png"))
						boardView.hatTextures[0] = extraImageMap.get("hat_f.png");
					if (extraImageMap.containsKey("hat_m.png"))
						boardView.hatTextures[1] = extraImageMap.get("hat_m.png");
					if (extraImageMap.containsKey("hat_b.png"))
						hud.iconSheets[0] = extraImageMap.get("hat_b.png");
					if (extraImageMap.containsKey("wep_b.png"))
						hud.iconSheets[9] = extraImageMap.get("wep_b.png");
					if (extraImageMap.containsKey("misc_b.png"))
						hud.iconSheets[13] = extraImageMap.get("misc_b.png");
					if (extraImageMap.containsKey("armor_fb.png"))
						hud.iconSheets[3] = extraImageMap.get("armor_fb.png");
					if (extraImageMap.containsKey("armor_mb.png"))
						hud.iconSheets[4] = extraImageMap.get("armor_mb.png");
					hud.musicPlayer = soundPlayer;
					hud.itemNames = hashMap;
					if (extraImageMap.containsKey("hat_g.png"))
						groundItems.set[0] = extraImageMap.get("hat_g.png");
					if (extraImageMap.containsKey("wep_g.png"))
						groundItems.set[9] = extraImageMap.get("wep_g.png");
					if (extraImageMap.containsKey("misc_g.png"))
						groundItems.set[13] = extraImageMap.get("misc_g.png");
					if (extraImageMap.containsKey("armor_fg.png"))
						groundItems.set[3] = extraImageMap.get("armor_fg.png");
					if (extraImageMap.containsKey("armor_mg.png"))
						groundItems.set[4] = extraImageMap.get("armor_mg.png");
					groundItems.items = imageSizes;
					// The array is shared with groundItems, so the +7 is visible there too.
					imageSizes[13] += 7;
					String[] gameInfo = analytics.tokens;
					String deviceInfo = "";
					try {
						// The cast only succeeds on Android; elsewhere deviceInfo stays empty.
						deviceInfo = ((AndroidLauncher) activity).getDeviceInfo();
					} catch (Exception e) {}
					// 001 carries the username, token 0, deviceId and the device info.
					analytics.sendSecureTCP("001|" + loginScreen.getUsername() + "|" + gameInfo[0] + "|" + deviceId + "|" + deviceInfo);
					messageText = "";
					// Needs at least 16 characters in gameInfo[1], or substring throws.
					analytics.setKey(gameInfo[1].substring(0, 16));
					// Phase 2 is not handled in this method.
					phase = 2;
					downloader.resetState();
				} else if (status == 1) {
					hud.resetState();
					hud.titleText = "Connection Error";
					hud.setSelection("2,3");
					hud.bodyText = "Please ensure that you have a valid internet connection\nor try again in a while";
					actionDone = 0;
					phase = 9;
					downloader.resetState();
				}
			}
			// Error dialog: the first tap on a button acts, and actionDone 1 blocks further taps
			// until it is reset.
			if (phase == 9)
				if (Gdx.input.isTouched(0))
					if (actionDone == 0) {
						joystickActive = true;
						int baseY, baseX;
						// Touches are mapped into a layout of twice the base size. Buttons sit in
						// the band baseY+144..174, each 70 wide from its offset.
						touchX = (int)((float) (baseWidth * 2) / screenWidth * Gdx.input.getX());
						touchY = (int)((float) (baseHeight * 2) / screenHeight * Gdx.input.getY());
						baseX = baseWidth - 153;
						baseY = baseHeight - 113;
						if (hud.selectionCount > 0)
							if (touchY > baseY + 144 && touchY < baseY + 174) {
								int[] indent = hud.getSlotOffsets();
								for (int i = 0; i < indent.length; i++) {
									logger.log("click conn 9 2");
									// A zero offset marks an unused button slot.
									if (indent[i] != 0)
										if (touchX > baseX + indent[i] && touchX < baseX + indent[i] + 70) {
											// Button '2' starts the session again; '3' forgets the
											// saved login and returns to the form.
											if (hud.getSelectionIds()[i].equals("2")) {
												logger.log("click conn 3");

												actionDone = 1;
												startSession();
											} else if (hud.getSelectionIds()[i].equals("3")) {
												actionDone = 1;
												loginScreen.clearSaved(prefs);
												Gdx.input.setOnscreenKeyboardVisible(true);
												phase = 0;
											}
										}
								}
							}
					}
			// Leaving the dialog (page 0) clears the typed credentials and the chat text and
			// returns to the login form.
			if (phase == 10)
				if (activeDialog.page == 0) {
					loginScreen.clearCredentials();
					chatText = "";
					phase = 0;
					menuPressed = false;
				}
			if (phase == 11) {
				// Units keep updating during the transition animation.
				menuScreen.update(deviceId, tileX, tileY);
				if (animator.isFinished()) {
					logger.log("anim finished");
					if (ready) {
						//current map was entered and is now loaded successfully
						logger.log("map is loaded");
						phase = 5;
					} else {
						//current map entered and is downloading content
						logger.log("map is not loaded");
						phase = 6;
					}
				}
			}
		}
		drawFrame();
		// Everything below runs on a 250 ms tick, separate from the frame step. animTick cycles
		// 0..3.
		if (lastTickTime + 250 > TimeUtils.millis())
			return;
		// The counters below run on 250 ms ticks.
		animTick += 1;
		tapAttacked = false;
		lastTickTime = TimeUtils.millis();
		// The text is cleared when the count reaches 1; a timer of 1 only drops to 0 and leaves
		// the text.
		if (hud.statusTimer != 0)
			if ((hud.statusTimer -= 1) == 1) {
				hud.statusTimer = 0; //notification time
				hud.statusText = ""; //notification text
			}
		// Starting from Integer.MAX_VALUE, whose last two digits are 47, the first 091 goes out
		// after 47 ticks, then every 100 ticks (25 s).
		if (hud.saveTimer > 0)
			if (((hud.saveTimer -= 1) % 100) == 0) { //time to save a character
				analytics.sendSecureTCP("091|1");
			}
		// actionFrames counts down one per tick until it reaches 0.
		if (boardView.actionFrames != 0)
			boardView.actionFrames -= 1;
		if (gatherTimer != 0) {
			// The gather countdown runs in menuMode 12 and survives the wait (1) for that list; any
			// other mode cancels it.
			if (menuMode != 12) {
				if (menuMode != 1)
					gatherTimer = 0;
			} else {
				// The command goes out when the count reaches 1: from 40 that takes 39 ticks, just
				// under 10 s.
				if ((gatherTimer -= 1) == 1) {
					//time to send a command to server
					if (extraTexts != null) {
						if (!extraTexts[0].equals("0")) {
							// Rearms for about 10 seconds (40 ticks) unless the command is "0".
							gatherTimer = 40;

							// Commas in the stored command become pipe separated protocol fields.
							String command = extraTexts[0].replace(",", "|");
							String log = "057|11|" + command;
							analytics.sendSecureTCP(log);
						}
					}
				}
			}
		}
		// Values above 3, such as the 10 set by 089, wrap to 0 here.
		if (animTick > 3)
			animTick = 0;
	}

	
	/**
	 * Keeps touch scaling current and resizes both stages.
	 */
	@Override
	public void resize (int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// The true argument centres the camera on the new viewport.
		stage.getViewport().update(width, height, true);
		// Update uiStage's viewport to scale the UI content
        float uiWidth = baseWidth * height / baseHeight; // Maintain aspect ratio for UI
        // Example: base 425 by 240 and a height of 720 give 425 * 720 / 240 = 1275, with integer
        // division before the float.
        uiStage.getViewport().update(Math.round(uiWidth), height, true);
	}

	@Override
	public void pause () {
	}

	@Override
	public void resume () {
	}

	@Override
	public void dispose () {
	}

// Game client state; the nested ServerHandler applies the messages sent by the game server.
	public class ServerHandler implements Runnable {
		/**
		 * The enclosing game, also reachable directly because this is an inner class.
		 */
		public MainGame game = MainGame.this;
		
		/**
		 * Applies one server message. The leading three digits pick the handler, and fields are
		 * '|'-separated. The prefix checks are separate ifs, so a message runs every handler whose
		 * test matches; 051 runs both the gold update and the tooltip.
		 */
		public void handleMessage(String input) {
			// A null message while connecting (phase 2) shows the retry dialog of phase 9.
			if (input == null) {
				if (phase == 2) {
					hud.resetState();
					hud.setTitleText("Connection Error");
					hud.setSelection("2,3");
					hud.setBodyText("Server busy, please try again.");
					actionDone = 0;
					phase = 9;
				}
				return;
			}
			// While privateKey is set, the message is the handshake: a version notice moves to
			// phase 7, and a successful handshake to phase 8, where the download is awaited. The
			// key is then cleared and the text blanked, so no handler below matches it.
			if (constants.privateKey != null) {
				if (loginScreen.parseVersion(input)) {
					phase = 7;
				} else if (loginScreen.handshake(logger, analytics, "0022",
						constants.privateKey, input)) {
					phase = 8;
				} else {
					((AndroidLauncher) activity).reportError(null, "CANNOT HASH");
				}
				constants.privateKey = null;
				input = "";
			}
			// 999 is answered with 999.
			if (input.startsWith("999")) {
				analytics.sendSecureTCP("999");
			}
			// Login data arrives in chunks 'prefix,index,total|payload'. Once total chunks are
			// stored, they are joined by index from 0 to total - 1.
			if (input.startsWith("002")) {
				logger.log(input);
				String init, data;
				String[] parts = input.split("\\|")[0].split(",");
				buffer.put(Integer.parseInt(parts[1]),
						input.substring(input.indexOf("|") + 1));
				if (buffer.size() == Integer.parseInt(parts[2])) {
					StringBuilder toLoad = new StringBuilder();
					for (int i = 0; i < buffer.size(); i++) {
						toLoad.append(buffer.get(i));
					}
					buffer.clear();
					if (debugMode)
						Gdx.app.log("-->", toLoad.toString());
					// Joined payload: 0 the ';' player fields, 1 the map layers, 2 players, 3
					// ground items, 4 units, 5 sounds, 6 quick slots.
					parts = toLoad.toString().split("\\|");
					init = parts[0];
					data = parts[1];
					String[] unit = init.split(";");
					// Player fields by position: 0-1 tile, 2 map, 3 facing, 4 title, 5 id, 7
					// gender, 19 hp, 20 experience, 21 gold, 24 town, 28 selected unit.
					tileX = Integer.parseInt(unit[0]);
					tileY = Integer.parseInt(unit[1]);
					int mapId = Integer.parseInt(unit[2]);
					facing = Integer.parseInt(unit[3]);
					player.setTitle(unit[4], getFont(MainGame.this));
					player.setId(Integer.parseInt(unit[5]));
					player.clearData(unit[6]);
					player.setGender(Integer.parseInt(unit[7]));
					player.setRank(Integer.parseInt(unit[8]));
					player.setGridCell(unit[9]);
					player.loadSprite(unit[10], boardView.getHatTextures());
					player.checkCoords(unit[11]);
					player.parseGridPos(unit[12]);
					player.parseHitBox(unit[13]);
					player.checkOffset(unit[14]);
					player.parseKindInfo(unit[15]);
					player.checkBounds(unit[16]);
					player.setTier(unit[17]);
					player.setTown(unit[24]);
					player.setExperience(Integer.parseInt(unit[20]));
					player.setHp(Integer.parseInt(unit[19]));
					player.setGold(Integer.parseInt(unit[21]));
					player.setSelection(Integer.parseInt(unit[28]));
					hud.setStatus("", 0);
					boardState.clearAudio(true, true, true);
					// Sounds are set before loadBoard fills in their positions.
					if (parts.length > 5 && !parts[5].equals("")) {
						boardState.setPendingSounds(parts[5].split(";"));
					}
					if (parts.length > 6 && !parts[6].equals("")) {
						hud.setQuickSlots(parts[6]);
					}
					loadBoard(data.split(";"));
					boardView.setGrid(tileGrid);
					boardView.reset(mapId);
					currentMap = mapId;
					groundItems.clear();
					menuScreen.reset();
					logger.log("player list");
					if (parts.length > 2 && !parts[2].equals("")) {
						for (String ident : parts[2].split("@")) {
							Gdx.app.log("-->2", ident);
							if (!ident.equals(""))
								boardView.createPlayer(ident.split(";"));
						}
					}
					if (parts.length > 3 && !parts[3].equals("")) {
						for (String ident : parts[3].split("@")) {
							if (ident.equals(""))
								continue;
							unit = ident.split(";");
							groundItems.add(Integer.parseInt(unit[2]),
									Integer.parseInt(unit[3]), unit[0],
									unit[1], unit[4]);
						}
					}
					if (parts.length > 4 && !parts[4].equals("")) {
						for (String inp : parts[4].split(";")) {
							logger.log("npc add " + unit[0]);
							if (!inp.equals("")) {
								unit = inp.split(",");
								menuScreen.register(Integer
												.parseInt(unit[0]),
										Integer.parseInt(unit[1]),
										unit[2],
										Integer.parseInt(unit[3]),
										Integer.parseInt(unit[4]));
								if (unit.length >= 7) {
									menuScreen
											.moveUnit(Integer
															.parseInt(unit[0]),
													Integer.parseInt(unit[5]),
													Integer.parseInt(unit[6]));
								}
								if (currentMap == 7) {
									menuScreen
											.markAttacking(Integer
													.parseInt(unit[0]));
								}
							}
						}
					}
					soundPlayer.setEnabled(prefs
							.getBoolean("sfx", true));
					boardState.setMusicEnabled(prefs.getBoolean(
							"sfx", true));
					boardState.updateVolumes(tileX, tileY);
					logger.log("setting state");
					// Phase 4 loads textures and builds the map once no step or action is running.
					phase = 4;
				}
			}
			// The server ends the session: the saved login is cleared, the form shown, audio
			// stopped and the connection closed. Code '01' puts field 2 on the login screen.
			if (input.startsWith("003")) {
				logger.log("device " + deviceId);
				String[] parts = input.split("\\|");
				loginScreen.clearSaved(prefs);
				Gdx.app.log("-->", "no shit");
				Gdx.input.setOnscreenKeyboardVisible(true);
				phase = 0;
				boardState.clearAudio(true, true, true);
				analytics.disconnect();
				if (parts[1].equals("01")) {
					logger.log("set notif");
					statusLine = parts[2];
				}
			}
			// A player appears. On the current map it is created, with an optional effect type in
			// field 3; otherwise addRecord stores it with its map id. Effects 5 and 10 are tinted
			// with the player's colour.
			if (input.startsWith("004")) {
				logger.log(input);
				String p[] = input.split("\\|");
				int id = 0;
				if (p[2].equals("" + currentMap)) {
					id = boardView.createPlayer(p[1].split(";"));
					if (p.length > 3 && !p[3].equals("0")) {
						int type = Integer.parseInt(p[3]);
						if (type == 5 || type == 10) {
							animator.addFrames(type, new String[]{boardView.getGridX(id) + "," + boardView.getGridY(id)}, constants.colorHexes[boardView.getHairColor(id)], false);
						} else {
							animator.queueFrames(type, new String[]{boardView.getGridX(id) + "," + boardView.getGridY(id)}, false);
						}
						boardState.playDistantSound("spell" + type, boardView.getGridX(id), boardView.getGridY(id), tileX, tileY);
					}

				} else {
					boardView.addRecord(p[1].split(";"), Integer.parseInt(p[2]));
				}
				// A created player whose count is 4 also gets its pet registered as a unit.
				if (id != 0 && boardView.getCount(id) == 4) {
					menuScreen.register(boardView.getPetId(id), constants.petKinds[boardView.getWeaponId(id)], "Pet", 12, 3);
				}
			}
			
			// Another player moved, 'index,dir,x,y,flag'. A 7-10 tile puts it in state 7, facing
			// the value - 6; leaving state 7 returns it to 0. The same tile with getRank equal to
			// dir just reapplies the move; otherwise state 15 for flag 1, else 1.
			if (input.startsWith("006")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				unit = unit[1].split(",");
				int index = Integer.parseInt(unit[0]);
				int newTileX = Integer.parseInt(unit[2]);
				int newTileY = Integer.parseInt(unit[3]);

				if (tileGrid.length > newTileX - 1
						&& tileGrid[0].length > newTileY - 1) {
					if (tileGrid[newTileX - 1][newTileY - 1] >= 7
							&& tileGrid[newTileX - 1][newTileY - 1] <= 10) {
						boardView.setState(index, 7);
						boardView.moveTo(index, tileGrid[newTileX - 1][newTileY - 1] - 6, newTileX, newTileY);
					} else {
						if (boardView.getState(index) == 7) {
							boardView.setState(index, 0);
							boardView.moveTo(index, Integer.parseInt(unit[1]), newTileX,
									newTileY);
						} else {
							if (boardView.getGridX(index) == newTileX
									&& boardView.getGridY(index) == newTileY && boardView.getRank(index) == Integer.parseInt(unit[1])) {
								logger.log("TODO IGUAL!");
								boardView.moveTo(index, Integer.parseInt(unit[1]), newTileX, newTileY);
							} else {
								if (unit[4].equals("1")) {
									boardView.setState(index, 15);
								} else {
									boardView.setState(index, 1);
								}
								// A true result from moveTo sends 068 with the index.
								if (boardView.moveTo(index, Integer.parseInt(unit[1]), newTileX, newTileY)) {
									logger.log("cheating detected");
									analytics.sendSecureTCP("068|"+index);
								}
							}
						}
					}
				}
			}
			// Direction and state change for a player; ignored while it is in state 7.
			if (input.startsWith("008")) {
				String[] unit = input.split("\\|");
				unit = unit[1].split(",");
				int index = Integer.parseInt(unit[0]);
				if (boardView.getState(index) != 7) {
					boardView.setPhase(index, 0);
					boardView.setDirection(index, Integer.parseInt(unit[1]));
					boardView.setState(index, Integer.parseInt(unit[2]));
				}
			}
			// A player leaves. Selection and trade partner are cleared if they match, a non-zero
			// effect plays at its tile, then its pet and the player are removed.
			if (input.startsWith("009")) {
				int index;
				String[] unit = input.split("\\|");
				index = Integer.parseInt(unit[1]);
				if (boardView.getSelected() == index)
					boardView.setSelected(0);
				if (hud.getPartnerId() == index) {
					if (menuMode == 6)
						menuMode = 0;
					hud.setPartner(0, "");
				}
				int rand = Integer.parseInt(unit[2]);
				if (rand != 0) {
					String loc;
					int animIndex;
					if (index == player.getId()) {
						loc = tileX + "," + tileY;
						animIndex = player.getCellY();
						boardState.playDistantSound("spell" + rand, tileX, tileY,
								tileX, tileY);
					} else {
						boardState.playDistantSound("spell" + rand, boardView.getGridX(index), boardView.getGridY(index), tileX, tileY);
						loc = boardView.getGridX(index) + "," + boardView.getGridY(index);
						animIndex = boardView.getHairColor(index);
					}
					if (rand == 5 || rand == 10) {
						animator.addFrames(rand, new String[]{loc}, constants.colorHexes[animIndex], false);
					} else {
						animator.queueFrames(rand, new String[]{loc }, false);
					}
				}
				menuScreen.markForRemoval(boardView.getPetId(index));
				boardView.removePlayer(index);
			}
			// Batch of moves 'index;dir;x;y;state' separated by ','; a tile value of 7 or more
			// forces state 7.
			if (input.startsWith("010")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				unit = unit[1].split(",");
				for (String inp : unit) {
					String[] data = inp.split(";");
					int index = Integer.parseInt(data[0]);
					int newTileX = Integer.parseInt(data[2]);
					int newTileY = Integer.parseInt(data[3]);
					boardView.moveTo(index, Integer.parseInt(data[1]), newTileX,
							newTileY);
					boardView.clearQueued(index);
					if (tileGrid[newTileX - 1][newTileY - 1] >= 7) {
						boardView.setState(index, 7);
					} else
						boardView.setState(index, Integer.parseInt(data[4]));
				}
			}

			// Position reset: other players move first, then the local player is placed at field 1
			// with step state, menus and camera reset.
			if (input.startsWith("011")) {
				String[] unit = input.split("\\|");
				logger.log(input);
				String[] data = unit[2].split(",");
				for (String inp : data) {
					String[] split = inp.split(";");
					int index = Integer.parseInt(split[0]);
					if (index != player.getId()) {
						boardView.moveTo(index, Integer.parseInt(split[1]),
								Integer.parseInt(split[2]),
								Integer.parseInt(split[3]));
						boardView.setState(index, Integer.parseInt(split[4]));
					}
				}
				String[] pos = unit[1].split(",");
				tileX = Integer.parseInt(pos[0]);
				tileY = Integer.parseInt(pos[1]);
				offsetX2 = 0;
				offsetY2 = 0;
				fadeAlpha = 0;
				actionCode = 0;
				chatTab = 0;
				offsetX = logger.pixelX(tileX, tileY);
				offsetY = logger.pixelY(tileX, tileY);
				camera.position.x = offsetX;
				camera.position.y = offsetY;
				menuMode = 0;
				boardState.setMusicEnabled(prefs.getBoolean("sfx", true));
				boardState.updateVolumes(tileX, tileY);
			}
			// Map data in chunks like 002, joined into assembledText. Phase 5 builds it unless the
			// transition (11) is still running; phase 11 moves to 5 itself once ready.
			if (input.startsWith("012")) {
				String[] parts = input.split("\\|")[0].split(",");
				buffer.put(Integer.parseInt(parts[1]),
						input.substring(input.indexOf("|") + 1));
				if (buffer.size() == Integer.parseInt(parts[2])) {
					assembledText = "";
					for (int i = 0; i < buffer.size(); i++) {
						assembledText += buffer.get(i);
					}
					buffer.clear();
					menuMode = 0;
					ready = true;
					hud.setStatus("", 0);
					messageText = "";
					if (phase != 11)
						phase = 5;
				}
			}
			// Chat: type 0 from a known player with a bubble, 1 a world line, 2 private with the
			// sender in field 3 and the text in field 4.
			if (input.startsWith("015")) {
				String[] unit = input.split("\\|");
				int id = Integer.parseInt(unit[1]);
				switch (unit[2]) {
				case "0":
					if (boardView.hasPlayer(id)) {
						hud.appendChat(null, boardView.getName(id), unit[3], "0", false);
						boardView.showBubble(id, unit[3], 0);	
					}
					break;
				case "1":
					hud.appendChat(null, null, unit[3], "1", false);
					break;
				case "2":
					boolean localRange = boardView.isInRange(id, tileX, tileY, 6);
					hud.appendChat(unit[3], unit[3], unit[4], "2", localRange);
					boardView.showBubble(id, unit[4], 2);
					break;
				}
				hud.resetPending();
			}
			// Inventory list: fields from 1 on fill inventoryItems in order, unused slots stay
			// '0', and the inventory panel (mode 2) opens.
			if (input.startsWith("017")) {
				hud.setPartner(0, "");
				String[] unit = input.split("\\|");
				Arrays.fill(inventoryItems, "0");
				for (int i = 1, j = 0; i < unit.length; i++, j++) {
					inventoryItems[j] = unit[i];
				}
				menuMode = 2;
			}
			// One ground item; field 6 is passed where map loads pass field 4.
			if (input.startsWith("019")) {
				String[] data = input.split("\\|")[1].split(";");
				groundItems.add(Integer.parseInt(data[2]),
						Integer.parseInt(data[3]), data[0], data[1], data[6]);
			}
			// Several ground items, '@'-separated.
			if (input.startsWith("020")) {
				String[] data = input.split("\\|");
				data = data[1].split("@");
				for (String ident : data) {
					if (ident.equals(""))
						continue;
					String[] unit = ident.split(";");
					groundItems.add(Integer.parseInt(unit[2]),
							Integer.parseInt(unit[3]), unit[0], unit[1],
							unit[4]);
				}
			}

			// Removal: two fields remove matching items anywhere. More fields remove at a tile,
			// and with the third message field '1' a pickup tooltip and a quick slot update
			// follow.
			if (input.startsWith("022")) {
				String[] data;
				data = input.split("\\|");
				String[] unit = data[1].split(";");
				if (unit.length == 2) {
					groundItems.removeMatching(unit[0], unit[1]);
				} else {
						int posX = Integer.parseInt(unit[2]);
						int posY = Integer.parseInt(unit[3]);
					groundItems.removeAt(unit[0], unit[1], posX, posY);
						if (data[2].equals("1")) {
							String itemEnc = null;
							if (!unit[1].equals("0")) {
								itemEnc = hud.describeItem(unit[0] + "," + unit[1]);
							}
							if (itemEnc != null) {
								hud.setTooltipText("Picked up " + itemEnc);
								hud.setHoverState(21);
							}
							hud.setQuickSlot(unit[0], unit[1], unit[4], true);
						}
					}
			}

			// Map change: a non-zero effect plays at the player and phase 11 waits for it and for
			// the map data; 0 goes to the wait screen (6).
			if (input.startsWith("023")) {
				String[] data;
				data = input.split("\\|");
				if (data.length > 1 && !data[1].equals("0")) {
					ready = false;
					int rand = Integer.parseInt(data[1]);
					if (rand == 5 || rand == 10) {
						animator.addFrames(rand, new String[]{tileX + "," + tileY}, constants.colorHexes[player.getCellY()], true);
					} else {
						animator.queueFrames(rand, new String[]{tileX + "," + tileY}, true);
					}
					boardState.playDistantSound("spell" + rand, tileX, tileY,tileX, tileY);
					phase = 11;
				} else {
					phase = 6;
				}
			}

			// Message dialog: button ids, title, body, and an optional position to log.
			if (input.startsWith("024")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				hud.resetState();
				hud.setSelection(unit[1]);
				hud.setTitleText(unit[2]);
				hud.setBodyText(unit[3]);
				if (unit.length > 4) {
					menuScreen.logPosition(Integer.parseInt(unit[4].trim()));
				}
				menuMode = 3;
			}
			// Stats for the character sheet, which it opens (mode 4).
			if (input.startsWith("026")) {
				String[] unit = input.split("\\|");
				player.setMinX(Integer.parseInt(unit[1]));
				player.setMinY(Integer.parseInt(unit[2]));
				player.setExtra(Integer.parseInt(unit[3]));
				player.setItemIndex(Integer.parseInt(unit[4]));
				player.setExtraCount(Integer.parseInt(unit[5]));
				menuMode = 4;
			}
			// Equipment change 'id|part|value'. For the local player each part updates player
			// fields and marks it ready for a redraw; others update boardView. Part 10 also adds
			// or removes the pet unit.
			if (input.startsWith("028")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				if (Integer.parseInt(unit[1]) == player
						.getId()) {
					if (unit[2].equals("0"))
						player.setGridCell(unit[3]);
					if (unit[2].equals("1"))
						player.loadSprite(unit[3],boardView.getHatTextures());
					if (unit[2].equals("4") || unit[2].equals("5"))
						player.parseGridPos(unit[3]);
					if (unit[2].equals("6") || unit[2].equals("7"))
						player.parseHitBox(unit[3]);
					if (unit[2].equals("8") || unit[2].equals("9"))
						player.setTier(unit[3]);
					if (unit[2].equals("10")) {
						player.parseKindInfo(unit[3]);
						if (player.getKind() == 4) {
							player.setSelection(Integer
									.parseInt(unit[4]));
							menuScreen.register(
									Integer.parseInt(unit[4]),
									constants.petKinds[player
											.getCount()],
									"Pet", 4, 0);
						} else {
							menuScreen.markForRemoval(player
									.getSelection());
							player.setSelection(0);
						}
					}
					player.markReady();
				} else {
					if (unit[2].equals("1")) {
						boardView.setHat(Integer.parseInt(unit[1]),unit[3]);
					}
					if (unit[2].equals("2")) {
						boardView.setHair(
								Integer.parseInt(unit[1]), unit[3]);
					}
					if (unit[2].equals("4") || unit[2].equals("5")) {
						boardView.setArmor(
								Integer.parseInt(unit[1]), unit[3]);
					}
					if (unit[2].equals("6") || unit[2].equals("7")) {
						boardView.setBottoms(
								Integer.parseInt(unit[1]), unit[3]);
					}
					if (unit[2].equals("8") || unit[2].equals("9")) {
						boardView.setShoes(Integer.parseInt(unit[1]),
								unit[3]);
					}

					if (unit[2].equals("10")) {
						boardView
								.setWeapon(Integer.parseInt(unit[1]), unit[3]);
						if (boardView.getCount(Integer
								.parseInt(unit[1])) == 4) {
							int id = Integer.parseInt(unit[4]);
							int index = Integer.parseInt(unit[1]);
							boardView.setPetId(index, id);
							menuScreen.register(id,
									constants.petKinds[boardView.getWeaponId(index)], "Pet", 4, 0);
						} else {
							menuScreen.markForRemoval(boardView.getPetId(Integer
									.parseInt(unit[1])));
							boardView.setPetId(Integer.parseInt(unit[1]), 0);
						}

					}
				}
			}

			// Another player's attack. A ghost on track 17 plays the failure sound; otherwise its
			// count and weapon decide the state and sound.
			if (input.startsWith("032")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				unit = unit[1].split(",");
				int index = Integer.parseInt(unit[0]);
				if (index != player.getId()) {
					if(boardState.getTrack() == 17 && boardView.isGhost(index)){
						boardState.playDistantSound("boo", boardView.getGridX(index), boardView.getGridY(index), tileX, tileY);
					}
					else if (boardView.getCount(index) == 1) {
						boardView.setState(index, 9);
					} else if (boardView.getCount(index) == 2) {
						boardState.playDistantSound("hit2", boardView.getGridX(index), boardView.getGridY(index), tileX, tileY);
						boardView.setState(index, 10);
					} else if(boardView.getWeaponId(index) == 0) {
						boardView.setState(index, 5);
						boardState.playDistantSound("hit0", boardView.getGridX(index), boardView.getGridY(index), tileX, tileY);
					} else if(boardView.getWeaponId(index) == 9) {
						boardView.setState(index, 11);
					} else {
						boardView.setState(index, 5);
						boardState.playDistantSound("hit1", boardView.getGridX(index), boardView.getGridY(index), tileX, tileY);
					}
					boardView.setDirection(index, Integer.parseInt(unit[1]));
				}
			}

			// Unit moved or, with field 4 '1', placed. A placed unit that is the player's
			// selection disables the player; otherwise the owner in field 6 no longer carries its
			// pet.
			if (input.startsWith("033")) {
				String[] unit = input.split("\\|");
				if (unit.length > 4 && unit[4].equals("1")) {
					int indDo = Integer.parseInt(unit[1]);
					if (indDo == player.getSelection()) {
						player.setEnabled(false);
					} else {
						int ownerId = Integer.parseInt(unit[6]);
						boardView.setPetCarried(ownerId, false);
					}
					menuScreen.placeUnit(Integer.parseInt(unit[1]),
							Integer.parseInt(unit[2]), Integer.parseInt(unit[3]),
							Integer.parseInt(unit[5]));
				} else
					menuScreen.moveUnit(Integer.parseInt(unit[1]),
							Integer.parseInt(unit[2]), Integer.parseInt(unit[3]));
			}
			// A unit attacks toward a tile. With more than five fields, field 6 is the hp of the
			// local player (field 5 '0') or of the player whose id is field 5; otherwise 087 asks
			// to move to that tile when it is free.
			if (input.startsWith("034")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				String[] pos = unit;
				int id = Integer.parseInt(unit[1]);
				menuScreen.turnToward(id, Integer.parseInt(unit[3]),
						Integer.parseInt(unit[4]));
				menuScreen.setMode(id, 5);
				menuScreen.setExtra(id, Integer.parseInt(unit[2]));
				if (unit.length > 5) {
					if (unit[5].equals("0")) {
						int hit = Integer.parseInt(unit[6]);
						player.setHp(hit);
					} else if (!unit[5].equals("")) {
						int health = Integer.parseInt(unit[6]);
						boardView.setHp(Integer.parseInt(unit[5]), health);
					}
				} else {
					int newX = Integer.parseInt(pos[3]);
					int newY = Integer.parseInt(pos[4]);
					logger.log(newX + " " + newY + " " + tileX + " " + tileY);
					if ((tileX != newX || tileY != newY)
							&& !menuScreen.isOccupied(newX, newY) && !boardView.isAt(newX, newY)) {
						//"087|X|Y"
						analytics.sendSecureTCP("087|"+pos[3]+"|"+pos[4]);
					}
				}
				if (unit.length > 7 && !unit[7].equals("0")) {
					animator.queueFrames(Integer.parseInt(unit[7]), new String[]{unit[3] + "," + unit[4]}, false);
					boardState.playDistantSound("spell" + unit[7], Integer.parseInt(unit[3]), Integer.parseInt(unit[4]), tileX, tileY);
				}
			}
			// Unit hp list 'id,hp[,flag]'. At 0 hp the unit goes to mode 3 with flag '1', else to
			// mode 7. An optional effect plays at a tile.
			if (input.startsWith("035")) {
				String[] unit = input.split("\\|");
				String[] data = unit[1].split(";");
				for (String inp : data) {
					String[] duration = inp.split(",");
					menuScreen.setHp(Integer.parseInt(duration[0]),
							Integer.parseInt(duration[1]));
					if (Integer.parseInt(duration[1]) == 0) {
						if (duration.length > 2 && duration[2].equals("1")) {
							menuScreen.setMode(Integer.parseInt(duration[0]),
									3);
						} else
							menuScreen.setMode(Integer.parseInt(duration[0]),
									7);
					}
				}
				if (unit.length > 2) {
					String[] attack = unit[2].split(";");
					if (!attack[0].equals("0")) {
						animator.queueFrames(Integer.parseInt(attack[0]), new String[]{attack[1]}, false);
						boardState.playSoundAt("spell" + attack[0], attack[1], tileX, tileY);
					}

				}
			}
			if (input.startsWith("036")) {
				String[] unit = input.split("\\|");
				logger.log("EXP " + unit[1]);
				player.setExperience(Integer.parseInt(unit[1]));
			}
			// 051 also updates gold here, besides its tooltip below.
			if (input.startsWith("037") || input.startsWith("051")) {
				String[] unit = input.split("\\|");
				player.setGold(Integer.parseInt(unit[1]));
			}
			// A trade request is queued on the requester and announced.
			if (input.startsWith("039")) {
				String[] unit = input.split("\\|");
				int id = Integer.parseInt(unit[1]);
				boardView.enqueue(id);
				hud.setTooltipText(boardView.getName(id) + " wants to trade.");
				hud.setHoverState(21);
			}
			// Trade opens only while side panel 1 is shown; fields from 2 on fill the inventory
			// for the trade grid.
			if (input.startsWith("040")) {
				String[] unit = input.split("\\|");
				int id = Integer.parseInt(unit[1]);
				if(hud.getActiveTab() == 1){
					Arrays.fill(inventoryItems, "0");
					for (int i = 2, j = 0; i < unit.length; i++, j++) {
						inventoryItems[j] = unit[i];
					}
					menuState = new ScoreTable(id);
					hud.setPartner(id, boardView.getName(id));
					menuMode = 6;
				}
			}
			// Cancel during a trade becomes a notice and clears the partner; while waiting (mode
			// 1) it shows as a warning.
			if (input.startsWith("045")) {
				String[] unit = input.split("\\|");
				if (menuMode == 6 || menuMode == 7) {
					hud.resetState();
					hud.setSelection("0");
					hud.setTitleText("Trade Cancelled");
					hud.setBodyText(unit[1]);
					menuMode = 3;
					boardView.clearQueued(hud.getPartnerId());
					hud.setPartner(0, "");
				}
				if (menuMode == 1) {
					hud.resetState();
					hud.setSelection("0");
					hud.setTitleText("Warning:");
					hud.setBodyText(unit[1]);
					menuMode = 3;
				}
			}
			// Offer updates apply only while the trade panel is open.
			if (input.startsWith("046")) {
				if (menuMode == 6 || menuMode == 7) {
					String[] unit = input.split("\\|");
					if (unit.length > 1)
						menuState.load(unit[1]);
					else
						menuState.load("");
				}
			}
			if (input.startsWith("047")) {
				if (menuMode == 6 || menuMode == 7) {
					menuState.markCompleted();
				}
			}
			// Shop rows from field 1 on, unused rows '0'; the shop (mode 8) opens.
			if (input.startsWith("049")) {
				String[] unit = input.split("\\|");
				Arrays.fill(shopEntries, "0");
				for (int i = 1, j = 0; i < unit.length; i++, j++) {
					shopEntries[j] = unit[i];
				}
				menuMode = 8;
			}
			// An hp of 0 is ignored; field 3 updates experience when present.
			if (input.startsWith("050")) {
				String[] unit = input.split("\\|");
				int hp = Integer.parseInt(unit[1]);
				if (hp != 0)
					player.setHp(hp);
				if (unit.length > 3)
					player.setExperience(Integer.parseInt(unit[3]));
			}
			if (input.startsWith("051")) {
				hud.setTooltipText(hud.getResultText());
				hud.setHoverState(21);
			}
			// Effect over players: field 1 lists 'id,hp' entries, or '0' for the player's own
			// tile. The first listed player is where the unit in field 3 turns.
			if (input.startsWith("052")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				String[] perform = new String[]{tileX + "," + tileY};
				int customX = tileX, customY = tileY;
				if (!unit[1].equals("0")) {
					String[] locations = unit[1].split(";");
					perform = new String[locations.length];
					for (int i = 0; i < locations.length; i++) {
						String[] loc = locations[i].split(",");
						if (Integer.parseInt(loc[0]) == player.getId()) {
							perform[i] = tileX + "," + tileY;
							player.setHp(Integer.parseInt(loc[1]));
						} else {
							int id = Integer.parseInt(loc[0]);
							if (loc.length > 1) {
								boardView.setHp(id, Integer.parseInt(loc[1]));
							}
							if (boardView.hasPlayer(id)) {
								perform[i] = boardView.getGridX(id) + "," + boardView.getGridY(id);
								if (i == 0) {
									customX = boardView.getGridX(id);
									customY = boardView.getGridY(id);
								}
							}
						}
					}
				}
				// A unit in field 3 turns toward the first target and enters mode 5.
				if (unit.length > 3 && !unit[3].equals("0")) {
					int id = Integer.parseInt(unit[3]);
					menuScreen.turnToward(id, customX,
							customY);
					logger.log("hading");
					menuScreen.setMode(id, 5);
					menuScreen.setExtra(id, Integer.parseInt(unit[4]));
				}
				// Field 2 'effect;target': target '0' plays on every listed position.
				if (unit.length > 2 && !unit[2].equals("0")) {
					String[] attack = unit[2].split(";");
					if (!attack[0].equals("0")) {
						if (attack[1].equals("0")) {
							animator.queueFrames(Integer.parseInt(attack[0]), perform,
									false);
							logger.log("spell set");
							boardState.playDistantSound("spell" + attack[0], tileX, tileY, tileX, tileY);

						} else {
							String[] singlePlayer = new String[]{attack[1]};
							animator.queueFrames(Integer.parseInt(attack[0]), singlePlayer, false);
							boardState.playSoundAt("spell" + attack[0], attack[1], tileX, tileY);
						}
					}
				}
			}
			if (input.startsWith("055")) {
				String[] unit = input.split("\\|");
				if (unit.length > 1) {
					hud.appendChat(null, null, unit[1], "1", false);
					hud.resetPending();
				}
			}
			// Friend lists: '0' closes, '1' opens list 10, '2' opens list 18 with optional names.
			if (input.startsWith("056")) {
				String p[] = input.split("\\|");
				if (p[1].equals("0"))
					menuMode = 0;
				if (p[1].equals("1")) {
					hud.setSortedNames(p[2]);
					menuMode = 10;
				}
				if (p[1].equals("2")) {
					if (p.length > 2) {
						hud.setSortedNames(p[2]);
					} else {
						hud.setSortedNames(null);
					}
					logger.log(caption);
					menuMode = 18;

				}
			}
			// Gather list: field 2 holds the command, field 1 the ';' rows or '0'. A 059 applies
			// only while the list is open.
			if (input.startsWith("058")
					|| (input.startsWith("059") && menuMode == 12)) {
				String[] p = input.split("\\|");
				Arrays.fill(extraTexts, "0");
				int j = 0;
				extraTexts[j++] = p[2];
				if (!p[1].equals("0")) {
					String[] unit = p[1].split(";");
					for (String inp : unit) {
						extraTexts[j++] = inp;
					}
				}
				menuMode = 12;
			}
			// Dialogue, only when no menu is open or while waiting. '@' becomes the player's
			// title; with field 3 '1' the partner id is 0 and field 1 is shown as the name.
			if (input.startsWith("063")) {
				if (menuMode == 0 || menuMode == 1) {
					String[] unit = input.split("\\|");
					hud.resetState();
					String aux = logger.replaceBracketed(
							unit[2].replace("@", player.getTitle()), player.getCellX());
					hud.setBodyText(aux);
					if (unit.length == 4 && unit[3].equals("1"))
						hud.setPartner(0, unit[1]);
					else
						hud.setPartner(Integer.parseInt(unit[1]),
								menuScreen.getName(Integer.parseInt(unit[1])));
					menuMode = 14;

				}
			}
			// Collected item: tooltip and quick slot update.
			if (input.startsWith("064")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				hud.setTooltipText("Collected a " + hud.describeItem(unit[1]+","+unit[2]));
				hud.setHoverState(21);
				hud.setQuickSlot(unit[1], unit[2], unit[3], true);
			}
			if (input.startsWith("065")) {
				String[] unit = input.split("\\|");
				hud.setTooltipText(unit[1]);
				hud.setHoverState(21);
			}
			if (input.startsWith("066")) {
				String[] unit = input.split("\\|");
				player.setHidden(unit[1].equals("1"));
			}
			// Banner: one field hides it, two set it ('0' sets null), three apply only when the id
			// is 0 or newer.
			if (input.startsWith("067")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				if (unit.length == 1) {// hide
					messageText = "";
				} else if (unit.length == 2) {
					messageText = unit[1].equals("0") ? null : unit[1].replace(
							">", "\n");
				} else if (unit.length == 3
						&& (unit[2].equals("0") || Long.parseLong(unit[2]) > lastMessageId)) {
					lastMessageId = Long.parseLong(unit[2]);
					messageText = unit[1].equals("0") ? null : unit[1].replace(
							">", "\n");
				}
			}
			if (input.startsWith("069")) {
				String[] unit = input.split("\\|");
				logger.log(input);
				hud.setQuickSlot(unit[1], unit[2], unit[3], true);
			}
			// Attributes of the selected player open its sheet (mode 17); without a second field
			// the menus close.
			if (input.startsWith("073")) {
				String[] data = input.split("\\|");
				if (data.length > 1 && !data[0].equals("")) {
					boardView.setAttributes(boardView.getSelected(), data[1]);
					menuMode = 17;
				} else {
					menuMode = 0;
				}
			}
			if (input.startsWith("076")) {
				// this message always ends in a NullPointerException
				throw null;
			}
			// Asks the downloader for one asset and waits in mode 20, unless already waiting in
			// mode 1.
			if (input.startsWith("077")) {
				if (menuMode != 1) {
					menuMode = 20;
					String[] unit = input.split("\\|");
					downloader.requestOne(unit[1]);
				}
			}
			if (input.startsWith("078")) {
				String[] data = input.split("\\|");
				player.setTown(data[1]);
			}
			// Limit 5 keeps any '|' inside field 4.
			if (input.startsWith("079")) {
				logger.log(input);
				String[] data = input.split("\\|", 5);
				hud.setPage(0);
				storage = new SlotInventory(Integer.parseInt(data[1]), Integer.parseInt(data[2]), data[3], data[4]);
				menuMode = 22;
			}
			// Limit 2 hands the whole remainder to setQuests.
			if (input.startsWith("082")) {
				String[] data = input.split("\\|", 2);
				hud.setQuests(data);
				menuMode = 24;
			}
			// Server-driven move: ground items in field 4, other players in field 5, then the
			// target tile and slotX, which start the lockState slide.
			if (input.startsWith("084")) {
				logger.log(input);
				String[] data = input.split("\\|");
				if (data.length > 4) {
					for (String ident : data[4].split("@")) {
						if (ident.equals(""))
							continue;
						String[] unit = ident.split(";");
						groundItems.add(Integer.parseInt(unit[2]),
								Integer.parseInt(unit[3]), unit[0], unit[1],
								unit[4]);
					}
				}
				if (data.length > 5) {
					String[] pieces = data[5].split(",");
					for (String inp : pieces) {
						String[] split = inp.split(";");
						int index = Integer.parseInt(split[0]);
						if (index != player.getId()) {
							int newX = Integer.parseInt(split[2]);
							int newY = Integer.parseInt(split[3]);
							boardView.moveTo(index, Integer.parseInt(split[1]), newX,
									newY);
							boardView.clearQueued(index);
							if (tileGrid[newX - 1][newY - 1] >= 7) {
								boardView.setState(index, 7);
							} else
								boardView.setState(index, Integer.parseInt(split[4]));
						}
					}
				}
				player.setBonusA(Integer.parseInt(data[1]));
				player.setBonusB(Integer.parseInt(data[2]));
				player.setSlotX(Integer.parseInt(data[3]));
				lockState = 1;
			}
			// Another player is moved and put in state 12, which drawFrame redraws over the layers
			// while the board is busy.
			if (input.startsWith("085")) {
				String[] unit = input.split("\\|");
				int index = Integer.parseInt(unit[1]);
				int dir = Integer.parseInt(unit[2]);
				int newX = Integer.parseInt(unit[3]);
				int newY = Integer.parseInt(unit[4]);
				boardView.moveTo(index, dir, newX, newY);
				boardView.setState(index, 12);
			}
			// Pet carry state, with field 2 '0' meaning visible. For the local player the selected
			// unit changes mode and the player is redrawn.
			if (input.startsWith("086")) {
				logger.log(input + " " + player.getId());
				String[] unit = input.split("\\|");
				boolean vis = unit[2].equals("0");
				int indDo = Integer.parseInt(unit[1]);
				if (indDo == player.getId()) {
					menuScreen.setMode(player.getSelection(), 3);
					player.setEnabled(vis);
					player.markReady();
				} else {
					int petId = boardView.getPetId(indDo);
					menuScreen.setMode(petId, 3);
					boardView.setPetCarried(indDo, vis);
				}

			}
			// Players in field 1 and units in field 2 move to the tile in fields 3 and 4; then the
			// first id in field 1 updates the carry state as 086 does.
			if (input.startsWith("088")) {
				logger.log(input + " " + player.getId());
				String[] unit = input.split("\\|");
				if (!unit[1].equals("0")) {
					int newX = Integer.parseInt(unit[3]);
					int newY = Integer.parseInt(unit[4]);
					String[] people = unit[1].split(",");
					for (String inp : people) {
						if (inp.equals("0"))
							continue;
						if (player.getId() == Integer.parseInt(inp))
							continue;
						int playI = Integer.parseInt(inp);
						boardView.moveTo(playI, -1, newX, newY);
					}
				}
				if (!unit[2].equals("0")) {
					int newX = Integer.parseInt(unit[3]);
					int newY = Integer.parseInt(unit[4]);
					String[] people = unit[2].split(",");
					for (String inp : people) {
						if (inp.equals("0"))
							continue;
						int playI = Integer.parseInt(inp);
						menuScreen.placeUnit(playI, newX, newY, -1);
					}
				}

				boolean vis = unit[2].equals("0");
				int indDo = Integer.parseInt(unit[1].split(",")[0]);
				if (indDo == player.getId()) {
					menuScreen.setMode(player.getSelection(), 3);
					player.setEnabled(vis);
					player.markReady();
				} else {
					int petId = boardView.getPetId(indDo);
					menuScreen.setMode(petId, 3);
					boardView.setPetCarried(indDo, vis);
				}
			}
			// Field 2 '1' turns a player into a ghost with effect 10. '2' hands the action to the
			// id when the timestamp is newer than both the board's and the player's.
			if (input.startsWith("089")) {
				logger.log(input + " " + player.getId());
				String[] unit = input.split("\\|");
				animTick = 10;

				int indDo =  Integer.parseInt(unit[1]);
				String loc = null;
				if (unit[2].equals("1")) {
					if (indDo == player.getId()) {
						loc = tileX+","+tileY;
						boardState.playDistantSound("spell10", tileX, tileY, tileX, tileY);
						player.setGhost(true);
						player.markReady();
					} else {
						boardState.playDistantSound("spell10", boardView.getGridX(indDo), boardView.getGridY(indDo), tileX, tileY);
						loc = boardView.getGridX(indDo)+","+boardView.getGridY(indDo);
						boardView.setGhost(indDo);
					}
					animator.queueFrames(10, new String[]{loc}, false);
				} else if (unit[2].equals("2")) {// KING
					long timestamp = Long.parseLong(unit[3]);
					if (boardView
							.getActionTime() < timestamp
							&& player.getTimestamp() < timestamp) {
						boardView.cancelAction();
						player.setLocked(false, 0L);
						boardView
								.beginAction(indDo, timestamp);
						logger.log("New king " + indDo + " my id "
								+ player.getId());
						if (indDo == player.getId()) {
							player.setLocked(true, timestamp);
						}
						player.markReady();
					}
				}
			}
			// HUD status text with its tick timer.
			if (input.startsWith("090")) {// Hud
				String[] unit = input.split("\\|");
				hud.setStatus(unit[1], Integer.parseInt(unit[2]));
			}
		}
		
		/**
		 * Creates the client listener and connects; a failed connect shows the retry dialog of
		 * phase 9.
		 */
		@Override
		public void run() {
			analytics = new ClientListener(this, "server.example", activity);
			try {
				new ServerConnector(analytics);
			} catch (IOException e) {
				if (debugMode)
					e.printStackTrace();
				hud.resetState();
				GameWindows dialog = hud;
				dialog.titleText = "Connection Error, retry?";
				dialog.setSelection("2,3");
				if (debugMode)
					hud.bodyText = e.getMessage();
				else
					hud.bodyText = "Please ensure that you have a valid "
							+ "internet connection or try again in a while.\n"
							+ "Do you want to try again?";
				actionDone = 0;
				phase = 9;
			}
		}
	}
}
