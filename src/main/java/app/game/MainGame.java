package app.game;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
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
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import app.assets.EffectAnimator;
import app.assets.EntityLayer;
import app.assets.GameWindows;
import app.assets.LoaderState;
import app.assets.MapRenderer;
import app.assets.MusicPlayer;
import app.assets.PieceBoard;
import app.assets.PlayerManager;
import app.assets.RegisterScreen;
import app.assets.ScoreTable;
import app.assets.SlotInventory;
import app.assets.SpeechBubble;
import app.assets.UnitStats;
import app.config.GameConstants;
import app.config.Helpers;
import app.config.LoginScreen;
import app.config.SpriteGroup;
import game.net.ClientListener;
import java.util.HashMap;
import java.util.Map;

public class MainGame extends InputAdapter implements ApplicationListener {

    public static String[] columnLabels = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T"};
    public UnitStats player = new UnitStats();
    public SpeechBubble activeMenu = null;
    public RegisterScreen activeDialog = null;
    public GameConstants authHelper = new GameConstants();
    public LoginScreen hashHelper = new LoginScreen();
    public Boolean debugMode = Boolean.FALSE;
    public int direction = 0;
    public boolean ready = false;
    public boolean connected = false;
    public int countdown = 0;
    public int idleTimer = 0;
    public String assembledText;
    public String pendingText = "";
    public int menuMode = 0;

    public int baseWidth = 425;
    public int baseHeight = 240;

    public String chatText = "";
    public int goldValue = 0;


    public static double FRAME_STEP = 0.033;
    public boolean dragging = false;
    public long lastTapTime;
    public OrthographicCamera camera;
    public OrthographicCamera cameraHud;
    public OrthographicCamera cameraFit;
    public SpriteBatch batch;
    public MusicPlayer soundPlayer;
    public EffectAnimator animator;
    public EntityLayer assetLoader;
    public float screenWidth;
    public float screenHeight;
    public int viewWidth;
    public int viewHeight;
    public BitmapFont font;
    public BitmapFont font2;
    public BitmapFont smallFont;
    public BitmapFont fontDark16;
    public BitmapFont fontMedium;
    public BitmapFont fontHeader;
    public ScoreTable menuState;
    public PieceBoard menuScreen;
    public MapRenderer boardState;
    public SlotInventory pendingEvent;

    public String caption = "";
    public String statusLine = "";
    public Preferences prefs;
    public String[] inventoryItems;

    public String[] optionLabels;
    public int[][] tileGrid;
    public String[] extraTexts;
    public String messageText = null;
    public Long lastMessageId = 0L;

    public int currentMap = 1;

    public float cursorX = 0, cursorY = 0;
    public int tileX = 1, tileY = 1;

    public Stage stage;
    public Stage uiStage;
    public ShapeRenderer shapeRenderer;
    public PlayerManager boardView;
    public SpriteGroup avatar;
    public GameWindows hud;
    public ClientListener analytics;
    public int actionCode = 0;
    public double elapsed;
    public double lastPingTime;
    public int chatTab = 0;
    public float fadeAlpha = 0;
    public int facing = 3;
    public int itemId = 0;
    public GlyphLayout glyphLayout;
    public int spellResult = 0;
    public int phase = 0;
    public Helpers helpers = new Helpers();

    public Map<Integer, String> keyNames = new HashMap<Integer, String>();
    public FrameBuffer frameBuffer;
    public GameHost activity;
    public Touchpad touchpad;
    public boolean menuPressed = false;
    public int actionDone = 0;
    public float stepX = 2;
    public float stepY = 1;
    public String lastLetter;
    public int boardCols = 0;
    public int boardRows = 0;
    public int touchX = 0;
    public int touchY = 0;
    public int deviceId;
    public boolean joystickActive = false;
    public boolean needsRedraw = false;
    public LoaderState dialogBox;
    public int playerType = 0;
    public int visibleTiles = 17;
    public int offsetX = 0;
    public int offsetY = 0;

    public MainGame(GameHost parent) {
        this.activity = parent;
    }

    public static BitmapFont getFont(MainGame game) {
        return game.font;
    }

    public void sendMessage(int action) {

        if (phase == 1) {
            ClientListener.SendTask task = new ClientListener.SendTask(analytics, "070|" + String.valueOf(action));
            new Thread(task).start();
        }
    }

    @Override
    public void create() {

        lastPingTime = TimeUtils.millis();

        screenWidth = Gdx.graphics.getWidth();
        screenHeight = Gdx.graphics.getHeight();

        prefs = Gdx.app.getPreferences("ahlos");

        deviceId = 0; // desktop

        if (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS) {

            deviceId = 1; // Android or iOS
            visibleTiles = 15;
            baseWidth = 340;
            baseHeight = 192;

            playerType = prefs.getBoolean("nw",false)?2:1;
        } else {
            playerType = prefs.getBoolean("nw", false) ? 1 : 0;
        }

        assembledText = "";
        lastTapTime = 0;
        camera = new OrthographicCamera(baseWidth * 2, baseHeight * 2);
        cameraHud = new OrthographicCamera(baseWidth * 2, baseHeight * 2);
        cameraFit = new OrthographicCamera(baseWidth * 2, baseHeight * 2);
        batch = new SpriteBatch();
        glyphLayout = new GlyphLayout();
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

        hashHelper.labelX = baseWidth;
        hashHelper.labelY = baseHeight;
        hashHelper.deviceId = deviceId;

        shapeRenderer = new ShapeRenderer();
        boardView = new PlayerManager(font, -95, 20, authHelper);
        soundPlayer = new MusicPlayer();
        hud = new GameWindows(smallFont, fontDark16, font, baseWidth * 2, baseHeight * 2, shapeRenderer, deviceId);

        if (playerType == 2) {
            int size = Math.round((baseWidth*2)/screenWidth);
            touchpad = hud.createTouchpad(touchpad);
        }

        menuScreen = new PieceBoard(-95, 20);
        assetLoader = new EntityLayer(-95, 20);
        animator = new EffectAnimator(-95, 20);
        menuPressed = false;
        actionDone = 0;
        inventoryItems = new String[35];
        optionLabels = new String[5];
        extraTexts = new String[6];


        boardState = new MapRenderer(-95, 20);

        stage = new Stage(new StretchViewport(baseWidth * 2, baseHeight * 2));

        uiStage = new Stage(new FitViewport(baseWidth * 2, baseHeight * 2, cameraFit));
        uiStage.getViewport().getCamera().position.x = 0;
        uiStage.getViewport().getCamera().position.y = 0;
        uiStage.getViewport().getCamera().update();


        InputMultiplexer inputMultiplexer = new InputMultiplexer();

        inputMultiplexer.addProcessor(0, this);
        inputMultiplexer.addProcessor(1, stage);
        inputMultiplexer.addProcessor(2, uiStage);

        Gdx.input.setInputProcessor(inputMultiplexer);

        dialogBox = new LoaderState();
        dialogBox.b(prefs, deviceId);
        dialogBox.a();

        Gdx.input.setOnscreenKeyboardVisible(true);

        if (hashHelper.load(prefs)) {
            startSession();
        }

        frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, 64, 128, false);
        frameBuffer.begin();

        frameBuffer.end();
    }

    public void loadBoard(String[] data) {

        MapRenderer board = this.boardState;
        String bytes = "";
        String[] result = null;

        if (data.length > 10) {
            bytes = data[10];
        } else {
            bytes = "0";
        }
        result = new String[]{data[0], data[1], data[2], null, null, null, null, null, null, data[9], bytes, null};
        long tileLimit = (long) Integer.parseInt(data[1]) * Integer.parseInt(data[2]);
        // Expand the remaining layers; a token "valuexcount" stands for the value repeated count + 1 times
        for (int i = 0; i < data.length; i++) {
            if (result[i] == null) {
                String chunk = data[i].trim();
                String[] tokens = chunk.split(",");
                StringBuilder bytesStr = new StringBuilder();
                long produced = 0;
                for (String token : tokens) {
                    if (token.contains("x")) {
                        String[] values = token.split("x");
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
                result[i] = bytesStr.toString();
            }
        }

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
                board.effectChance = Integer.parseInt(effect[1].trim()) / 100.0f;
            }
        }
        double tileCount = board.mapWidth * board.mapHeight;
        board.chunkCount = (int) Math.ceil(tileCount / 1000.0);
        int cacheCount = board.chunkCount * 2;
        board.chunkCaches = new SpriteCache[cacheCount];
        board.chunkCacheIds = new int[cacheCount];
        board.cacheMap = new HashMap<>();

        if (result[3].split(",").length == board.mapWidth * board.mapHeight) {
            board.layer1 = new int[board.mapWidth][board.mapHeight];
            board.layer2 = new int[board.mapWidth][board.mapHeight];
            String[] tiles1 = result[3].split(",");
            String[] tiles2 = result[4].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer1[col][row] = Integer.parseInt(tiles1[index]);
                    board.layer2[col][row] = Integer.parseInt(tiles2[index]);
                    index++;
                }
            }
        }

        board.layer3 = new int[board.mapWidth][board.mapHeight];
        if (result[5].split(",").length == board.mapWidth * board.mapHeight) {
            String[] tiles = result[5].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer3[col][row] = Integer.parseInt(tiles[index]);
                    index++;
                }
            }
        } else {
            for (int col = 0; col < board.mapWidth; col++) {
                for (int row = 0; row < board.mapHeight; row++) {
                    board.layer3[col][row] = 0;
                }
            }
        }

        board.layer4 = new int[board.mapWidth][board.mapHeight];
        if (result[6].split(",").length == board.mapWidth * board.mapHeight) {
            String[] tiles = result[6].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer4[col][row] = Integer.parseInt(tiles[index]);
                    index++;
                }
            }
        } else {
            for (int col = 0; col < board.mapWidth; col++) {
                for (int row = 0; row < board.mapHeight; row++) {
                    board.layer4[col][row] = 0;
                }
            }
        }

        board.layer7 = new int[board.mapWidth][board.mapHeight];
        if (result[11] != null && result[11].split(",").length == board.mapWidth * board.mapHeight) {
            String[] tiles = result[11].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer7[col][row] = Integer.parseInt(tiles[index]);
                    index++;
                }
            }
        } else {
            for (int col = 0; col < board.mapWidth; col++) {
                for (int row = 0; row < board.mapHeight; row++) {
                    board.layer7[col][row] = 0;
                }
            }
        }

        board.layer5 = new int[board.mapWidth][board.mapHeight];
        if (result[7].split(",").length == board.mapWidth * board.mapHeight) {
            String[] tiles = result[7].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer5[col][row] = Integer.parseInt(tiles[index]);
                    index++;
                }
            }
        } else {
            for (int col = 0; col < board.mapWidth; col++) {
                for (int row = 0; row < board.mapHeight; row++) {
                    board.layer5[col][row] = 0;
                }
            }
        }

        board.layer6Flags = new int[board.mapWidth][board.mapHeight];
        if (result[8].split(",").length == board.mapWidth * board.mapHeight) {
            String[] tiles = result[8].split(",");
            int index = 0;
            for (int row = 0; row < board.mapHeight; row++) {
                for (int col = 0; col < board.mapWidth; col++) {
                    board.layer6Flags[col][row] = Integer.parseInt(tiles[index]);
                    // Marker keys start with the flag value; store where that flag lies
                    for (String key : board.markers.keySet()) {
                        String[] parts = key.split(",");
                        if (board.layer6Flags[col][row] == Integer.parseInt(parts[0])) {
                            board.markers.put(key, col + "," + row);
                        }
                    }
                    index++;
                }
            }
            board.updateMarkers();
        } else {
            for (int col = 0; col < board.mapWidth; col++) {
                for (int row = 0; row < board.mapHeight; row++) {
                    board.layer6Flags[col][row] = 0;
                }
            }
        }

        board.spriteLayer1 = new Sprite[board.mapWidth][board.mapHeight];
        board.spriteLayer2 = new Sprite[board.mapWidth][board.mapHeight];
        board.spriteLayer3 = new Sprite[board.mapWidth][board.mapHeight];
        board.spriteLayer4 = new Sprite[board.mapWidth][board.mapHeight];

        boardState.setMusicEnabled(prefs.getBoolean("music", true));
        tileGrid = boardState.layer6Flags;
        goldValue = 0;
        player.visible = false;
        player.setLocked(false, 0L);

        if(boardState.track==19)
            chatTab = 0;
    }
}
