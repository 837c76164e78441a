package app.game;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.dhexdev.ahlos.AndroidLauncher;

import app.assets.EntityLayer;
import app.assets.MapRenderer;
import app.assets.MusicPlayer;
import app.assets.ObjectLayer;
import app.assets.PieceBoard;
import app.assets.PlayerManager;
import app.assets.RegisterScreen;
import app.assets.ScoreTable;
import app.assets.ScrollablePanel;
import app.assets.SlotInventory;
import app.assets.SpeechBubble;
import app.assets.UnitStats;
import app.config.GameConstants;
import app.config.Helpers;
import app.config.LoginScreen;
import game.net.ClientListener;

/**
 * Input handler for the game screen. It reads the libGDX touch state, and the optional scene2d
 * Touchpad, once per call. It updates menu, walking and attack state and sends the resulting
 * commands through `analytics`. Counters such as `fadeAlpha` and `animCounter` count calls, so
 * `handleInput` must be called once per frame for walking and attack timing to work.
 */
public class MainGame extends InputAdapter implements ApplicationListener {

    /**
     * The 20 letters form a 5 by 4 grid over the play area, read row by row. Index = column + 5 *
     * row, so column 2 in row 1 gives index 7, which is "H". The letter tracing code depends on
     * exactly 20 entries.
     */
    public static String[] columnLabels = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T"};
    public OrthographicCamera camera;
    public UnitStats player = new UnitStats();
    public SpeechBubble activeMenu = null;//actualmente abierto
    public String[] invetoryItems;
    public int goldValue;
    public ScoreTable menuState;//para dar y aceptar
    public SlotInventory pendingEvent;
    public int direction;
    public boolean dragging;
    public String pendingText;
    public int currentMap;
    /**
     * `tileX` and `tileY` are 1-based tile coordinates. The tile under the player is
     * `tileGrid[tileX - 1][tileY - 1]`.
     */
    public int tileX;
    public int tileY;
    public int actionCode;
    public int itemId;
    public int menuMode;
    public int baseWidth, baseHeight;
    public int lockState;
    public RegisterScreen activeDialog = null;
    public float stepX, stepY;
    public int boardCols, boardRows;
    public GameConstants authHelper = new GameConstants();
    public Helpers logger;
    public LoginScreen hashHelper = new LoginScreen();
    public String[] optionLabels;
    public int deviceId;
    public int touchX, touchY;
    public int actionDone;
    public String[] extraTexts;
    public ObjectLayer menuScreen;
    public MusicPlayer soundPlayer;
    public PieceBoard pieceBoard;
    public GameHost activity;
    public EntityLayer assetLoader;
    /**
     * Pixel offset accumulated during the current step. After a full step it is snapped back so
     * that `offsetX + offsetX2` matches the tile position again.
     */
    public float offsetX2, offsetY2;//offset para caminar
    public BitmapFont smallFont;
    public int facing, chatTab;
    public PlayerManager boardView;
    /**
     * Indexed [x][y] from 0, one less than `tileX`/`tileY`. Values 1, 7-15, 22-24 and 25 block a
     * normal step. 7-10, 11-15, 22-24 and 25 are also checked when a walk starts.
     */
    public int[][] tileGrid;
    public ScrollablePanel hud;
    /**
     * Stamped at the start of each press, so the gap between presses (double tap) and the time a
     * press is held (long press) are both measured from it.
     */
    public long lastTapTime;
    public boolean connected;
    public boolean started;
    public Preferences prefs;
    public int playerType;
    public boolean joystickActive;
    /**
     * Last letter appended while tracing. It stops a finger resting in one grid cell from adding
     * that letter every frame.
     */
    public String lastLetter;
    public MapRenderer boardState;
    public Touchpad touchpad;
    public boolean menuPressed;
    public int spellResult;
    public BitmapFont font2;
    public int idleTimer, phase;
    public boolean needsRedraw;
    public int animCounter;
    public float screenHeight, screenWidth;
    public Stage stage;
    public Boolean debugMode;
    /**
     * Pixel position of the current tile from `logger.pixelX`/`pixelY`. The camera is aligned to
     * it after teleports and after each completed step.
     */
    public int offsetX, offsetY;
    public float fadeAlpha;
    public ClientListener analytics;

    public final void handleInput() {
        // Local copy of the selected slot. Slot 1 is gold; slot n >= 2 maps to `invetoryItems[n -
        // 2]`. Some branches reset it to 0 to drop the selection.
        int arg1 = hud.getSelectedSlot();
        int playerOffsetX, playerOffsetY, screenPadX, screenPadY;
        int slotCell;
        boolean result = false;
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

                // `needsRedraw` is set when a run is cut short in front of an obstacle, a teleport
                // starts or the map edge is near. The joystick is then ignored until it is
                // released, which clears the flag below.
                if (!needsRedraw) {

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
                        animCounter = 1;
                        joystickActive = false;
                    } else {
                        logger.log("EVERYTHING ZERO");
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
                needsRedraw = false;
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
            if (!menuPressed && !dragging ) {
                if (System.currentTimeMillis() < lastTapTime + 500) {
                    // Cursor position relative to the pixel origin of the player's tile, taking
                    // the camera offset and the walk offset into account. Y is negated so that up
                    // is positive, as in map space.
                    float cursorRelativeX = touchX - (playerOffsetX - 95 - offsetX - offsetX2 - 32);
                    float cursorRelativeY = playerOffsetY - 20 + offsetY2 + offsetY - touchY;
                    float verticalTerm = ((cursorRelativeY) * 2);
                    float horizontalTerm = cursorRelativeX;
                    int tappedCol = (int) Math.floor((horizontalTerm + verticalTerm) / 64f) + 1;
                    int tappedRow = (int) Math.floor((horizontalTerm - verticalTerm) / 64f) + 1;
                    int spriteHit = 0;

                    int itemCount = hud.getChatTargetCount();

                    // When chat targets exist, only the 30 by 27 box near the top right counts as
                    // a click on the popup. Any other tap leaves the targets as they are.
                    if (itemCount > 0 && !(touchX > screenPadX - 220 && touchX < screenPadX - 190 && touchY > 0 && touchY < 27)) {//clic en globo
                    } else if (itemCount > 0) {
                        if (itemCount == 1) {
                            hud.setChatTarget(null);
                        } else {
                            touchX = touchY = 0;
                            menuMode = 11;
                        }//para que salga el popup
                        hud.refreshMenu();
                    }

                    // Menu mode 0 means no menu is open. Here a double tap picks a scene sprite,
                    // an adjacent tile, or one of the quick slot buttons.
                    if (menuMode == 0) {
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
                                        hud.showMessage("Please remove your hat first.");
                                        hud.setMessageTimer(15);
                                    }
                                } else {
                                    menuMode = 1;
                                    hud.setInteraction(spriteHit, menuScreen.getName(spriteHit));
                                    analytics.sendSecureTCP("048|" + spriteHit);
                                }
                            }
                            if (menuScreen.getGroup(spriteHit) == 2) {
                                analytics.sendSecureTCP("062|" + spriteHit + "|1");
                            }
                        }
                        // Only reacts when the tapped tile is at most one tile away on each axis:
                        // a difference of -1, 0 or 1 in both column and row.
                        if (assetLoader.hasAt(tappedCol, tappedRow) && tileX - tappedCol > -2 && tileX - tappedCol < 2 && tileY - tappedRow > -2 && tileY - tappedRow < 2) {

                            analytics.sendSecureTCP("021|" + tappedCol + "," + tappedRow);
                        }
                        // Quick slot column: the 53 px at the right edge, split into three rows
                        // about 50 px high. An empty slot leaves `actionCommand[0]` null, and
                        // nothing is sent.
                        if (touchX > screenPadX - 53) {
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
                            int playerLevel = player.getLevel();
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
                            String[] itemData = invetoryItems[arg1 - 2].split(",", 3);
                            analytics.sendSecureTCP("029|" + itemData[0] + "|" + itemData[2]);
                            menuMode = 1;
                            hud.setSelectedSlot(0);
                            arg1 = 0;
                        }
                        if (menuMode == 8) {
                            int slotIndex = 0;
                            // Five rows with a 50 px pitch and 47 px height, starting 100 px above
                            // centre. A row whose label is "0" is empty and cannot be picked.
                            // `slotIndex` is 1-based so that 0 means nothing was hit.
                            for (int z = 0; z < 5; z++) {
                                if (touchY > screenPadY / 2 - 150 + 50 + z * 50 && touchY < screenPadY / 2 - 150 + 50 + z * 50 + 47 && touchX > screenPadX / 2 - 108 - 80 && touchX < screenPadX / 2 - 108 - 80 + 211) {
                                    if (optionLabels != null && !optionLabels[z].equals("0")) {
                                        slotIndex = z + 1;
                                    }
                                }
                            }
                            // The picked entry is ';'-separated. Fields 4 and 5 must parse as a
                            // double and an int, or `parseDouble`/`parseInt` throws. Field 1
                            // selects sell ("0"), buy ("1") or item dialog ("2"). Selling also
                            // requires a non-zero field 5.
                            if (slotIndex != 0) {
                                String[] item = optionLabels[slotIndex - 1].split(";");
                                int maxStack = Integer.parseInt(item[5]);
                                double stackCost = Double.parseDouble(item[4]);
                                if (item[1].equals("2") || item[1].equals("1") || (item[1].equals("0") && maxStack != 0)) {
                                    hud.clearDialog();
                                    hud.setSelectedSlot(Integer.parseInt(item[0]));
                                    hud.setButtons("0,1");
                                    String slotInfo = hud.getItemName(item[2] + "," + item[3]);
                                    switch (item[1]) {
                                        case "0":
                                            hud.setDialogTitle("Selling " + slotInfo + "s");
                                            hud.setDialogText("How many " + slotInfo + "s do you want to sell?");
                                            hud.setResultText("You sold {q} " + slotInfo);
                                            hud.setMaxQuantity(maxStack);
                                            hud.setQuantity(1);
                                            menuMode = 9;
                                            result = true;
                                            break;
                                        case "1":
                                            hud.setDialogTitle("Buying " + slotInfo + "s");
                                            hud.setDialogText("How many " + slotInfo + "s do you want to buy?");
                                            hud.setResultText("You bought {q} " + slotInfo);
                                            // `getOffsetY` is used as the amount that pays for the
                                            // purchase, so max = floor(amount / cost), capped at
                                            // 20. Example: 250 / 30 = 8.33 gives 8. A cost of 0
                                            // gives Infinity, which the int cast turns into
                                            // `Integer.MAX_VALUE` before the cap brings it to 20.
                                            int maxPurchase = (int) (Math.floor(((double) player.getOffsetY()) / (stackCost)));
                                            if (maxPurchase > 20) {
                                                maxPurchase = 20;
                                            }
                                            hud.setMaxQuantity(maxPurchase);
                                            hud.setQuantity(1);
                                            menuMode = 9;
                                            result = true;
                                            break;
                                        case "2":
                                            hud.setButtons("0,1");
                                            hud.setShopItem(item);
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
                                    if (extraTexts != null && !extraTexts[z].equals("0")) {
                                        targetIndex = z + 1;
                                    }
                                }
                            }
                            if (targetIndex != 0) {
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
                                        if (!pendingEvent.restore(arg1, 1)) {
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
                                        int resultCode = pendingEvent.consume(arg1, 1);
                                        if (resultCode != 0) {
                                            arg1 = 0;
                                        }

                                        if (resultCode == 2) {
                                            hud.showMessage("No space on your overall inventory");
                                            hud.setMessageTimer(15);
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
                    hud.setPanel(1);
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
                    int panelMode = hud.getPanel();
                    if (menuMode != 1) {// listado de opciones
                        if (touchX > screenPadX - 53 && touchY > screenPadY - 49) {
                            hud.showOptions(prefs);
                            actionDone = 1;
                            menuMode = 15;
                            result = true;
                        }
                        // Five side bar buttons with a 40 px pitch and 30 px height, starting 200
                        // px above the bottom. What each one does depends on the panel shown
                        // (`hud.getPanel()` 0-3).
                        for (int i = 0; i < 5; i++) {
                            if (touchX < screenPadX - 55) {
                                logger.log("panel " + panelMode);
                                if (touchY > screenPadY - 200 + (i * 40) && touchY < screenPadY - 170 + (i * 40)) {
                                    if (panelMode == 0) {//general

                                        if (i == 0) {
                                            if (menuMode != 2) {
                                                hud.setPanel(2);
                                                result = true;
                                            }
                                        }
                                        if (i == 1) {
                                            if (menuMode != 2) {
                                                hud.setSelectedSlot(0);
                                                menuMode = 1;
                                                analytics.sendSecureTCP("016");
                                                arg1 = 0;
                                                result = true;
                                            }
                                        }
                                        if (i == 2) {
                                            if (menuMode != 4) {
                                                hud.setSelectedSlot(0);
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
                                            hud.setPanel(3);
                                            result = true;
                                        }
                                    }
                                    if (panelMode == 1) {
                                        if (i == 0) {
                                            if (boardView.getSelected() != 0) {
                                                hud.setChatTarget(boardView.getName(boardView.getSelected()));
                                                boardView.setSelected(0);
                                                hud.setPanel(0);
                                                result = true;
                                            }
                                        }
                                        if (i == 1) {
                                            menuMode = 1;
                                            int targetId = boardView.getSelected();
                                            analytics.sendSecureTCP("072|" + targetId);
                                            result = true;
                                        }
                                        if (i == 2) {
                                            int targetId = boardView.getSelected();
                                            if (hud.getTargetId() != targetId) {
                                                analytics.sendSecureTCP("038|" + targetId);
                                                hud.showMessage("A trading request was send to " + boardView.getName(targetId) + ".");
                                                hud.setMessageTimer(21);
                                                result = true;
                                            }
                                        }

                                        if (i == 4) {
                                            boardView.setSelected(0);
                                            hud.setPanel(0);
                                            result = true;
                                        }
                                    }
                                    if (panelMode == 2) {
                                        logger.log("boton i: " + i);
                                        if (i == 0) {
                                            hud.setListTab(0);
                                            result = true;
                                        }
                                        if (i == 1) {
                                            hud.setListTab(1);
                                            result = true;
                                            analytics.sendSecureTCP("054|1");
                                        }
                                        if (i == 4) {
                                            touchY = touchX = 0;//para que salga el dropdown
                                            hud.refreshMenu();
                                            menuMode = 11;
                                            result = true;
                                        }
                                        hud.setPanel(0);
                                    }
                                    if (panelMode == 3) {
                                        if (i == 0) {
                                            analytics.sendSecureTCP("055|" + 1);
                                            menuMode = 1;
                                            result = true;
                                        }
                                        if (i == 1) {
                                            analytics.sendSecureTCP("055|" + 2);
                                            menuMode = 1;
                                            result = true;
                                        }

                                        if (i == 4) {
                                            hud.setPanel(0);
                                            result = true;
                                        }
                                    }
                                }

                            }
                        }
                    }
                    // Any mode change from the side bar resets the player pose and redraws it, so
                    // a menu does not open over a stale walking frame.
                    if (actualMode != menuMode) {
                        player.reset();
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
                        String newKey = columnLabels[posResultado];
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

                        if (arg1 != 0) {
                            if (touchY > playerOffsetY - 150 + 9 && touchY < playerOffsetY - 150 + 41 && touchX > playerOffsetX - 267 + 322 && touchX < playerOffsetX - 267 + 374) {
                                menuMode = 0;
                                hud.refreshMenu();
                                if (arg1 == 1) {
                                    hud.setButtons("0,1");
                                    hud.setDialogTitle("Drop Gold");
                                    hud.setDialogText("How much gold do you want to drop?");
                                    hud.setMaxQuantity(player.getOffsetY());
                                    hud.setQuantity(1);
                                    menuMode = 5;
                                    result = true;
                                } else {
                                    String[] itemData = invetoryItems[arg1 - 2].split(",", 3);
                                    if (!itemData[2].startsWith("-")) {
                                        analytics.sendSecureTCP("018|" + itemData[0] + ",1," + itemData[2]);
                                        result = true;
                                    }
                                }
                            }
                        }
                        if (touchY > playerOffsetY - 150 + 9 && touchY < playerOffsetY - 150 + 41 && touchX > playerOffsetX - 267 + 3 && touchX < playerOffsetX - 267 + 127) {
                            menuMode = 1;
                            analytics.sendSecureTCP("025|0");
                            result = true;
                        }
                        // Inventory grid of 7 columns by 5 rows, 54 by 50 px cells. The slot
                        // number is x + 1 + 7y, so the top-left cell is slot 1 (gold). Slot n >= 2
                        // reads `invetoryItems[n - 2]`, and an entry "0" deselects.
                        for (int x = 0; x < 7; x++) {
                            for (int y = 0; y < 5; y++) {
                                if (touchY > playerOffsetY - 150 + 50 + y * 50 && touchY < playerOffsetY - 150 + 50 + y * 50 + 47 && touchX > playerOffsetX - 267 + x * 54 && touchX < playerOffsetX - 267 + x * 54 + 50) {
                                    int targetSlot = x + 1 + (y) * 7;
                                    if (targetSlot != 1) {
                                        if (invetoryItems[targetSlot - 2].equals("0")) {
                                            targetSlot = 0;
                                        }
                                    }
                                    hud.setSelectedSlot(targetSlot);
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
                        if (player.getScaleLevel() * 2 > player.getMinY() + player.getMinX() &&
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
                        if (!menuState.isClosed()) {
                            for (int x = 0; x < 5; x++) {
                                for (int y = 0; y < 7; y++) {
                                    if (touchY > playerOffsetY - 190 + y * 50 && touchY < playerOffsetY - 190 + y * 50 + 47 && touchX > playerOffsetX - 340 + x * 54 && touchX < playerOffsetX - 340 + x * 54 + 50) {
                                        // The trade grid is 1-based (x + 1 + 5y) like the
                                        // inventory grid, so slot 1 offers gold and slot n >= 2
                                        // offers `invetoryItems[n - 2]`.
                                        int targetSlot = x + 1 + (y) * 5;
                                        logger.log("selected " + targetSlot);
                                        soundPlayer.play("selected");
                                        // No new offer is accepted once 12 entries exist, matching
                                        // the 4 by 3 offer box below.
                                        if (menuState.getScores().size() < 12) {
                                            if (targetSlot == 1) {
                                                hud.showMessage("");
                                                hud.setSelectedSlot(1);
                                                hud.setMessageTimer(15);
                                                if (player.getOffsetY() == 1) {
                                                    menuState.put("g", 1);
                                                    analytics.sendSecureTCP("041|" + menuState.serialize());
                                                } else if (player.getOffsetY() > 1) {
                                                    menuState.setCurrent("g");
                                                    hud.setButtons("1,0");
                                                    hud.setMaxQuantity(player.getOffsetY());
                                                    hud.setQuantity(1);
                                                    hud.setDialogTitle("Trade");
                                                    hud.setDialogText("How much gold do you want to trade?");
                                                    menuMode = 7;
                                                }
                                            } else {
                                                if (!invetoryItems[targetSlot - 2].equals("0")) {
                                                    hud.showMessage("");
                                                    hud.setSelectedSlot(targetSlot);
                                                    hud.setMessageTimer(15);
                                                    String[] itemData = invetoryItems[targetSlot - 2].split(",", 3);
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
                                                            hud.setButtons("1,0");
                                                            hud.setMaxQuantity(maxAmount);
                                                            hud.setQuantity(1);
                                                            hud.setDialogTitle("Trade");
                                                            hud.setDialogText("How many do you want to trade?");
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
                                for (int y = 0; y < 3; y++) {
                                    if (touchY > playerOffsetY + 6 + y * 50 && touchY < playerOffsetY + 6 + y * 50 + 47 && touchX > playerOffsetX - 62 + x * 54 && touchX < playerOffsetX - 62 + x * 54 + 50) {
                                        slotCell = x + y * 4;
                                        String slotContent = menuState.nameAt(slotCell);
                                        if (slotContent != null) {
                                            slotContent = hud.getItemName(slotContent);
                                            hud.showMessage(slotContent);
                                            hud.setMessageTimer(15);
                                        }
                                    }
                                }
                            }
                        }
                        if (touchY >= playerOffsetY + 161 && touchY <= playerOffsetY + 188 && touchX >= playerOffsetX - 58 && touchX <= playerOffsetX + 42) {
                            boardView.endTrade();
                            hud.setInteraction(0, "");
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
                    if (menuMode == 22) {
                        if (touchY >= playerOffsetY + 161 && touchY <= playerOffsetY + 188 && touchX >= playerOffsetX - 58 && touchX <= playerOffsetX + 42) {
                            menuMode = 0;
                            hud.refreshMenu();
                            result = true;
                        }
                        if (touchY >= playerOffsetY + 161 && touchY <= playerOffsetY + 188 && touchX >= playerOffsetX + 49 && touchX <= playerOffsetX + 150) {
                            menuMode = 1;
                            hud.refreshMenu();
                            String message = pendingEvent.serialize();
                            // A payload of only "|" means the box holds nothing, so the box closes
                            // without sending `080`. `pendingEvent` is nulled in both cases.
                            if (message.trim().equals("|")) {
                                menuMode = 0;
                                hud.refreshMenu();
                            } else {

                                analytics.sendSecureTCP("080|" + pendingEvent.getCapacity() + "|" + message.trim());
                            }
                            pendingEvent = null;
                            result = true;
                        }
                    }
                    // Shared quantity dialog. `getButtonPositions` gives x offsets, and 0 marks an
                    // unused slot. Button type "1" cancels, and so does a "0" button when it is
                    // the only one. Cancelling mode 7 or 9 goes back to the parent list (6 or 8)
                    // instead of closing.
                    if (menuMode == 3 || menuMode == 5 || menuMode == 7 || menuMode == 9 || menuMode == 19) {// cantidad
                        int buttonCount = hud.getButtonCount();
                        if (buttonCount > 0 && touchY > playerOffsetY - 113 + 144 && touchY < (playerOffsetY - 113 + 144 + 30)) {
                            int[] columnXs = hud.getButtonPositions();
                            for (int i = 0; i < columnXs.length; i++) {
                                if (columnXs[i] != 0 && touchX > (playerOffsetX - 223 + columnXs[i]) && touchX < (playerOffsetX - 223 + columnXs[i] + 70)) {
                                    if (hud.getButtonTypes()[i].equals("1") || (buttonCount == 1 && hud.getButtonTypes()[i].equals("0"))) {
                                        if (menuMode == 7) {
                                            menuMode = 6;
                                        } else if (menuMode == 9) {
                                            menuMode = 8;
                                        } else {
                                            menuMode = 0;
                                            hud.refreshMenu();
                                        }
                                        result = true;
                                    } else if (hud.getButtonTypes()[i].equals("0")) {
                                        int quantity = hud.getQuantity();
                                        if (menuMode == 5 && quantity > 0) {
                                            analytics.sendSecureTCP("018|" + "g" + "," + quantity + "," + 0);
                                            menuMode = 0;
                                            hud.refreshMenu();
                                            result = true;
                                        }
                                        if (menuMode == 7) {
                                            int amountOffered = hud.getQuantity();
                                            menuState.setSelection(amountOffered);
                                            analytics.sendSecureTCP("041|" + menuState.serialize());
                                            menuMode = 6;
                                            result = true;
                                        }

                                        if (menuMode == 9) {
                                            int itemAmount = hud.getQuantity();
                                            analytics.sendSecureTCP("050|" + hud.getSelectedSlot() + "|" + hud.getTargetId() + "|" + hud.getQuantity());
                                            menuMode = 8;
                                            // "{q}" becomes the amount, and a plural "s" is
                                            // appended for more than one. "You sold {q} Apple"
                                            // with 3 gives "You sold 3 Apples".
                                            hud.setResultText(hud.getResultText().replace("{q}", "" + itemAmount) + (itemAmount > 1 ? "s" : ""));
                                            result = true;
                                        }

                                        if (menuMode == 19) {
                                            logger.log("send unfriending " + hud.getFriendName());

                                            analytics.sendSecureTCP("075|" + hud.getFriendName());
                                            menuMode = 1;
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if ((menuMode == 10 || menuMode == 11 || menuMode == 12 || menuMode == 13 || menuMode == 15 || menuMode == 18 || menuMode == 24 || menuMode == 25) && actionDone == 0) {
                        if (touchX >= playerOffsetX - 200 && touchX <= playerOffsetX - 200 + 240 && touchY >= playerOffsetY - 150 && touchY <= playerOffsetY - 150 + 301) {
                        } else {
                            hud.refreshMenu();
                            menuMode = 0;
                        }
                    }
                    if (menuMode == 13) {
                        if (touchY > playerOffsetY - 150 + 267 && touchY < playerOffsetY - 150 + 267 + 33) {
                            if (touchX > playerOffsetX - 200 && touchX < playerOffsetX - 200 + 75) {
                                menuMode = 8;
                                result = true;
                            }
                            if (touchX > playerOffsetX - 200 + 166 && touchX < playerOffsetX - 200 + 166 + 70) {
                                menuMode = 1;
                                String[] itemActual = hud.getShopItem();
                                if (itemActual[0].equals("26")) {
                                    hud.setQuickAction("14", "0", "0", true);
                                }
                                analytics.sendSecureTCP("060|" + itemActual[0]);
                                result = true;

                            }
                        }
                    }
                    if (menuMode == 14) {
                        if (touchY > playerOffsetY - 113 + 161 && touchY < playerOffsetY - 113 + 161 + 14) {
                            if (touchX > playerOffsetX - 223 + 189 && touchX < playerOffsetX - 223 + 189 + 66 && hud.isBusy() == false) {
                                menuMode = 0;
                                hud.refreshMenu();
                                analytics.sendSecureTCP("062|" + hud.getTargetId() + "|" + 8);
                                hud.clearDialog();
                                hud.setInteraction(0,"");
                                result = true;
                            }
                        }
                    }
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
                            if (touchX < playerOffsetX - 200 + 106) {
                                actionDone = 1;
                                analytics.sendSecureTCP("070|3");
                                hashHelper.setLoginState(0);
                                hashHelper.save(prefs);
                                phase = 0;
                                boardState.clear(true, true, true);
                                analytics.disconnect();
                                result = true;
                            }
                            if (touchX > playerOffsetX - 200 + 133) {//aceptar
                                actionDone = 1;
                                boolean[] settings = hud.readOptions(prefs, 2);
                                settings = hud.readOptions(prefs, 1);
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
                                soundPlayer.setEnabled(settings[5]);
                                boardState.setAmbientEnabled(settings[4]);
                                boardState.setMusicEnabled(settings[5]);
                                boardState.refreshArea(tileX, tileY);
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
                            if (touchX > playerOffsetX - 270 + 320 && touchY > playerOffsetY + 20 + 112) {//buy
                                menuMode = 0;
                                hud.refreshMenu();
                                // The purchase needs at least 1000 in `getOffsetY`. Otherwise a
                                // one-button notice opens (mode 3) and the preview is reset.
                                if (player.getOffsetY() < 1000) {
                                    hud.clearDialog();
                                    hud.setButtons("0");
                                    hud.setDialogTitle("");
                                    hud.setDialogText("Not enough money");
                                    menuMode = 3;
                                    player.reset();
                                    drawFrame2();
                                } else {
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

                            player.reset();
                            drawFrame2();
                        }

                    }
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
                        if (player.isVisible()) {
                            soundPlayer.play("boo");
                        } else {
                            // Casting while `player.isVisible()` only plays the failure sound.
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
                            } else if (boardState.getTrack() == 1 || (boardState.getTrack() == 2 && player.getGender() != boardView.getGender(targetEntityId) || boardState.getTrack() == 17 && !boardView.isActionPending())) {
                                analytics.sendSecureTCP("031|" + "0" + "|" + 2 + "|" + targetEntityId + "|" + spellResult);
                            }
                        }
                        // Tracing always restarts empty after a cast, whether or not anything was
                        // sent.
                        pendingText = "";
                    }
                }
            }
            menuPressed = true;
        } else {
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
                        // `goldValue` is under 150. That counter rises per attack and resets on
                        // each step. Once `connected` is true this branch no longer fires.
                        if (menuMode == 0 && goldValue < 150 && !connected) {
                            actionCode = 6;
                            connected = true;
                        }
                    }
                    // Kind 1 reports the new facing when it changed, or after a failed cast.
                    if (player.getKind() == 1 && (itemId != computedFacing || spellResult == -1)) {
                        analytics.sendSecureTCP("007|" + facing);
                    }
                    fadeAlpha = 0;
                }
                if (actionCode == 8) {
                    actionCode = 0;
                }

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
            if (((hud.getPanel() == 2) || (hud.getPanel() == 3))) {
                hud.setPanel(0);
            }
            if (fadeAlpha == 0 && menuMode == 0) {
                goldValue++;
                if (player.isVisible()) {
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
                        // `needsRedraw`, which mutes the joystick until it is released.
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
                                        needsRedraw = true;
                                    }
                                    break;
                                case 2:

                                    if (menuScreen.isOccupied(tileX, tileY + 2)) {
                                        chatTab = 2;
                                        needsRedraw = true;
                                    }
                                    break;
                                case 3:

                                    if (menuScreen.isOccupied(tileX - 2, tileY)) {
                                        chatTab = 2;
                                        needsRedraw = true;
                                    }
                                    break;
                                case 4:

                                    if (menuScreen.isOccupied(tileX, tileY - 2)) {
                                        chatTab = 2;
                                        needsRedraw = true;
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
                            needsRedraw = true;
                            drawFrame2();
                            analytics.sendSecureUDP("005|" + facing + "|" + tileX + "|" + tileY + "|" + 0);//tp
                        }
                    } else if (teleportId >= 11 && teleportId <= 15) {
                        // Values 11-15 and 22-24 are sent to the server with the 1-based tile, and
                        // a menu-style wait (mode 1) starts. Only 11-15 set `idleTimer`.
                        analytics.sendSecureTCP("057|" + teleportId + "|" + (gotoX + 1) + "|" + (gotoY + 1));
                        idleTimer = 40;
                        dragging = false;
                        menuMode = 1;
                        needsRedraw = true;
                        direction = 0;
                        hud.refreshMenu();
                    } else if (teleportId >= 22 && teleportId <= 24) {
                        analytics.sendSecureTCP("057|" + teleportId + "|" + (gotoX + 1) + "|" + (gotoY + 1));
                        dragging = false;
                        menuMode = 1;
                        needsRedraw = true;
                        direction = 0;
                        hud.refreshMenu();
                    } else if (teleportId == 25) {
                        dragging = false;
                        menuMode = 25;
                        needsRedraw = true;
                        direction = 0;
                        hud.openPortal(currentMap);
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
                            goldValue = 0;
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
                                if (chatTab == 5) {
                                    chatTab = 0;
                                }
                            }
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
}
