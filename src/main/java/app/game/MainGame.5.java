package app.game;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.badlogic.gdx.utils.TimeUtils;

import app.config.EffectSprite;
import app.config.GameConstants;
import app.config.Helpers;
import app.config.LoginScreen;
import app.assets.EffectAnimator;
import app.assets.EntityLayer;
import app.assets.GameWindows;
import app.assets.LoaderState;
import app.assets.MapRenderer;
import app.assets.PlayerManager;
import app.assets.RegisterScreen;
import app.assets.ScrollListener;
import app.assets.SpeechBubble;
import app.assets.UnitStats;
import game.net.ClientListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles keyboard input and draws the player's avatar into an offscreen frame buffer. phase 0 is
 * the login form, 1 is in-game and 2 is set once a session starts. facing and direction use 1 up,
 * 2 right, 3 down, 4 left.
 */
public class MainGame extends InputAdapter implements ApplicationListener {
    public SpriteBatch batch;
    public Stage stage, uiStage;
    public Boolean debugMode;
    public ClientListener analytics;
    public GameWindows hud;
    public EffectSprite avatar;
    public BitmapFont font;
    public LoginScreen hashHelper = new LoginScreen();
    public RegisterScreen activeDialog = null;
    public GameConstants authHelper = new GameConstants();
    public SpeechBubble activeMenu = null;
    public LoaderState dialogBox;
    public MapRenderer boardState;
    public PlayerManager boardView;
    public EntityLayer assetLoader;
    public EffectAnimator animator;
    public Touchpad touchpad;

    public UnitStats player = new UnitStats();

    public int direction, playerType, actionCode, baseWidth, baseHeight, menuMode, facing, phase, animCounter, tileX, tileY;
    public float fadeAlpha;
    public Preferences prefs;
    public Helpers helpers;
    public String caption, chatText;
    public boolean ready, dragging;

    public FrameBuffer frameBuffer;

    public int chatTab, deviceId;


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
        if (activeMenu != null) activeMenu.hidden = flipY;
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
                boardState.updateTile(tileX, tileY);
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
        avatar = animator.buildFrame(frame2, skinIdx, flipY, player, bossFight);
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

        frameBuffer.begin();

        // The viewport starts one base size below and left of the buffer origin and spans twice
        // the base size in each direction.
        Gdx.gl20.glViewport(-baseWidth, -baseHeight, baseWidth * 2, baseHeight * 2);
        // Zero alpha keeps undrawn pixels transparent, so only the avatar shows when the buffer is
        // composited.
        Gdx.gl20.glClearColor(0, 0, 0, 0);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.begin();
        Gdx.gl.glBlendFunc(GL20.GL_BLEND, GL20.GL_ONE_MINUS_SRC_ALPHA);
        avatar.drawTo(batch);
        batch.end();

        frameBuffer.end();
    }

    /**
     * Both stages are cleared, so every actor, including the touchpad, must be added again below.
     * Call this after any change to chat text, menuMode or playerType.
     */
    public void rebuildChatView() {
        uiStage.clear();
        stage.clear();

        Label chatLabel;
        if (hud.chatMode == 0) {
            chatLabel = new Label(hud.chatText, hud.skin);
        } else if (hud.chatMode == 1) {
            chatLabel = new Label(hud.tradeText, hud.skin);
        } else if (hud.chatMode == 2) {
            // Opening a private conversation removes that user from the recent-chatters list.
            hud.lastChatters.remove(hud.chatUser);
            chatLabel = new Label(hud.privateMessages.get(hud.chatUser), hud.skin);
        } else {
            chatLabel = new Label(hud.chatText, hud.skin);
        }

        chatLabel.setWrap(true);
        Container container = new Container(chatLabel).top();
        container.width(174);
        container.pack();

        float windowSize = container.getHeight();

        // The label is wrapped to 174 px inside a 180 px pane. The pane's height follows the text
        // up to a per-platform cap.
        hud.inventoryPane = new ScrollPane(container);
        hud.gameData.getClass();
        hud.inventoryPane.setScrollingDisabled(true, false);
        hud.inventoryPane.addListener(new ScrollListener(hud));
        if (hud.platformType == 0) {
            if (windowSize > 190) windowSize = 190;
            hud.inventoryPane.setBounds(hud.screenWidth - 180, hud.screenHeight - 200, 180, windowSize);
        } else {
            if (windowSize > 160) windowSize = 150;
            hud.inventoryPane.setBounds(hud.screenWidth - 180, hud.screenHeight - 153, 180, windowSize);
        }

        hud.inventoryPane.setOverscroll(false, false);
        hud.inventoryPane.layout();

        // -1 and -2 mean no stored position: jump to the newest line
        if ((hud.scrollOffset == -1f) || (hud.scrollOffset == -2f)) {
            hud.inventoryPane.setScrollPercentY(100f);
        } else {
            hud.inventoryPane.setScrollY(hud.scrollOffset);
        }
        hud.inventoryPane.updateVisualScroll();

        stage.addActor(hud.inventoryPane);

        if (menuMode == 10) {
            stage.addActor(hud.buildPanel(0));
        }
        if (menuMode == 11) {
            stage.addActor(hud.buildPanel(1));
        }
        if (menuMode == 18) {
            stage.addActor(hud.buildPanel(2));
        }

        if (menuMode == 16) {
            activeDialog.addAppearanceControls();
        }

        if (menuMode == 24) {
            Table t = new Table();
            t.top();

            Label.LabelStyle lineHeight = new Label.LabelStyle(hud.font, Color.valueOf("FFFFFF"));
            Label.LabelStyle lineHeight2 = new Label.LabelStyle(hud.smallFont, Color.valueOf("C3C3C3"));
            // Each entry has the form "name;contact". split drops trailing empty strings, so
            // "name;" yields one part and no second line.
            for (String entry : hud.pendingNames) {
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

            container = new Container(t).top();
            container.width(215);
            hud.gameData.getClass();
            container.pack();

            float windowSize2 = container.getHeight();

            if (windowSize2 > 236) {
                windowSize2 = 236;
            }

            hud.chatPane = new ScrollPane(container);
            hud.chatPane.setScrollingDisabled(true, false);
            // Subtracting the height keeps the pane's top edge at screenHeight / 2 + 125, whatever
            // the list length, up to the 236 px cap.
            hud.chatPane.setBounds(hud.screenWidth / 2 - 190, (hud.screenHeight / 2) + 125 - windowSize2, 215, windowSize2);
            hud.chatPane.setOverscroll(false, false);
            hud.chatPane.layout();
            hud.chatPane.updateVisualScroll();
            stage.addActor(hud.chatPane);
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

        new Thread(new ServerHandler()).start();

        dialogBox.start(prefs, deviceId);
    }

    @Override
    public boolean keyDown(int keycode) {
        boolean moved = false;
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
                toChat = toChat.trim();
                // '|' separates the fields of the outgoing "014|mode|..." message, so it cannot
                // appear in the text.
                toChat = toChat.replaceAll("\\|", "!");
                chatText = "";

                if (!toChat.equals("")) {
                    caption = "";
                    // Mode 1 shows no speech bubble over the player.
                    if (hud.chatMode != 1) {
                        activeMenu = new SpeechBubble(toChat, hud.chatMode);
                        activeMenu.build(font);
                    }
                    if (hud.chatMode == 0) {
                        hud.appendChat(null, player.title, toChat, "0", false);
                        analytics.sendSecureTCP("014|0|0|" + toChat);
                        authHelper.getClass();
                    } else if (hud.chatMode == 1) {
                        helpers.getClass();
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
                    } else if (hud.chatMode == 2) {
                        // No message is sent to a private conversation whose target is the player.
                        if (!hud.chatUser.equals(player.title)) {
                            hud.appendChat(hud.chatUser, player.title, toChat, "2", false);
                            analytics.sendSecureTCP("014|2|" + hud.chatUser + "|" + toChat);
                        }
                    }
                    rebuildChatView();
                }
            }
        }
        // cursorState 0 edits the username and 1 edits the password. ENTER on the username field
        // moves to the password, and ENTER on the password starts the session.
        if (phase == 0) {
            LoginScreen hh = hashHelper;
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
                // animCounter 1. A turn sends "007|n" with the key's own number, unless in action
                // 7, and sets animCounter to 4.
                if (facing == 1 || dragging) {
                    animCounter = 1;
                } else {
                    if (actionCode != 7) {
                        analytics.sendSecureTCP("007|1");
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
                        analytics.sendSecureTCP("007|3");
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
                        analytics.sendSecureTCP("007|2");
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
                        analytics.sendSecureTCP("007|4");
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

    @Override
    public boolean keyTyped(char character) {
        if (phase == 0) {
            LoginScreen helper = hashHelper;
            helper.getClass();
            // In the login form, newline is ignored. The ENTER key is handled in keyDown.
            if (character != '\n') {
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

    @Override
    public boolean keyUp(int keycode) {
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


}
