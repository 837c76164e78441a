package app.game;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.TimeUtils;
import com.dhexdev.ahlos.AndroidLauncher;

import app.config.GameConstants;
import app.config.Helpers;
import app.config.LoginScreen;
import app.assets.EntityLayer;
import app.assets.UnitStats;
import app.assets.PieceBoard;
import app.assets.PlayerManager;
import app.assets.RegisterScreen;
import app.assets.MusicPlayer;
import app.assets.EffectAnimator;
import app.assets.LoaderState;
import app.assets.ScrollablePanel;
import app.assets.MapRenderer;
import game.net.ClientListener;
import java.util.HashMap;
import java.util.Map;

public class MainGame extends InputAdapter implements ApplicationListener {
	public static double FRAME_STEP = 0.033;
	public String assembledText;
	public BitmapFont smallFont;
	public BitmapFont font2;
	public int[][] tileGrid;
	public String[] extraTexts;
	public OrthographicCamera camera;
	public ClientListener analytics;
	public LoaderState dialogBox;
	public ScrollablePanel hud;
	public PlayerManager boardView;
	public MusicPlayer soundPlayer;
	public PieceBoard menuScreen;
	public MapRenderer boardState;
	public EntityLayer assetLoader;
	public EffectAnimator animator;
	public float screenWidth;
	public float screenHeight;
	public int offsetX;
	public int offsetY;
	public Preferences prefs;
	public Stage stage;
	public Stage uiStage;
	public double elapsed;
	public double lastPingTime;
	public int deviceId;
	public UnitStats player = new UnitStats();
	public RegisterScreen activeDialog = null;
	public GameConstants gameData = new GameConstants();
	public LoginScreen loginManager = new LoginScreen();
	public int direction;
	public boolean ready;
	public boolean connected;
	public int countdown;
	public int idleTimer;
	public int menuMode;
	public int baseWidth;
	public int baseHeight;
	public String chatText;
	public boolean dragging;
	public String lastMessage;
	public int currentMap;
	public float offsetX2;
	public float offsetY2;
	public int tileX;
	public int tileY;
	public int actionCode;
	public int chatTab;
	public float fadeAlpha;
	public int facing;
	//phase = 0 > login screen
	//phase = 1 > draw real map
	//phase = 3 > show keyboard
	//phase = 4 > ensure no map transitions are going on and show tutorial
	//phase = 5 > run the real maps initialization code
	//phase = 8 > connect to server
	//phase = 9 > draw connection screen
	//phase = 10 > register screen
	//phase = 11 > leaving map
	public int phase;
	public Helpers logger;
	public boolean menuPressed;
	public int actionDone;
	public int touchX;
	public int touchY;
	public boolean joystickActive;
	public boolean needsRedraw;
	public int animCounter;
	public int lockState;
	public GameHost activity;

	@Override
	public void render () {
		double deltaTime = Gdx.graphics.getDeltaTime();
		elapsed += deltaTime;
		// Runs at most one logic step per render call, and the remainder carries over. With
		// FRAME_STEP 0.033 and a delta of 0.05, one step runs and elapsed becomes 0.017.
		if (elapsed >= FRAME_STEP) {
			elapsed %= FRAME_STEP;
			if (phase == 0) {
				if (dialogBox != null) {
					String version = dialogBox.versionCode;
					if (version != null) {
						loginManager.versionText = loginManager.formatVersion(version);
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
						if (loginManager.cursorState == 1) {
							loginManager.clearPassword();
							loginManager.setCursorState(0);
						}
					}
					if (tapX > 418 && tapX < 418 + (524 - 418) && tapY > 104 && tapY <
						104 + 20) {
						// The cursor can move to the password field only once the username has
						// more than 4 characters.
						if (loginManager.getCursorState() == 0)
							if (loginManager.getUsername().length() > 4) {
								loginManager.clearPassword();
								loginManager.setCursorState(1);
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
			if (phase == 1) {
				if (lockState == 1) {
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
					int deltaX = logger.pixelX(player.targetX, player.targetY) - offsetX;
					int deltaY = logger.pixelY(player.targetX, player.targetY) - offsetY;
					float moveX, moveY;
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
					// Arrival is judged on the axis with the larger signed step, using the
					// distance covered so far.
					if ((moveXValue >= moveYValue && Math.abs(deltaX) <= Math.abs(offsetX2)) ||
						(moveXValue < moveYValue && Math.abs(deltaY) <= Math.abs(offsetY2))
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
							int status = dialogBox.status;
							if (status == 1) {
								menuMode = 0;
								dialogBox.finish();
							} else if (status == 3) {
								hud.showResult(dialogBox.getResult());
								menuMode = 21;
							}
							direction = 0;
							animCounter = 0;
							needsRedraw = true;
							hud.refresh();
						}
					}
				} else {
					drawFrame2();
				}
			}
			if (phase == 3) {
				Gdx.input.setOnscreenKeyboardVisible(true);
				phase = 0;
			}
			if (phase == 5) {
				//login and begin entering map
				String[] fields = assembledText.split("\\|");
				// Until the animation ends, phase 11 waits and returns here once the map is ready.
				if (animator.isFinished()) {
					ready = false;
					String[] posData = fields[0].split(",");
					int sessionId = Integer.parseInt(posData[0]);
					tileX = Integer.parseInt(posData[1]);
					tileY = Integer.parseInt(posData[2]);
					offsetX2 = 0;
					offsetY2 = 0;
					fadeAlpha = 0;
					actionCode = 0;
					camera.position.x = 0;
					camera.position.y = 0;
					boardState.clearAudio(true, true, true);
					if (fields.length > 5)
						if (!fields[5].equals(""))
							boardState.setPendingSounds(fields[5].split(";"));
					loadBoard(fields[1].split(";"));
					boardView.tileMap = tileGrid;
					boardView.reset(sessionId);
					currentMap = sessionId;
					menuScreen.reset();
					assetLoader.clear();
					if (fields.length > 2)
						if (!fields[2].equals(""))
							for (String player : fields[2].split("@"))
								if (!player.equals(""))
									boardView.createPlayer(player.split(";"));
					if (fields.length > 3)
						if (!fields[3].equals(""))
							for (String entity : fields[3].split("@"))
								if (!entity.equals("")) {
									String[] entityData = entity.split(";");
									assetLoader.add(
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
									if (currentMap == 7) {
										logger.log("flipping npc");
										menuScreen.markAttacking(Integer.parseInt(charaData[0]));
									}
								}
					buildLevel();
					// Both sound effects and music follow the same "sfx" preference.
					soundPlayer.setEnabled(prefs.getBoolean("sfx", true));
					boardState.setMusicEnabled(prefs.getBoolean("sfx", true));
					boardState.updateVolumes(tileX, tileY);
					phase = 1;
				} else
					phase = 11;
			}
			if (phase == 4) {
				// remember the login unless it was already stored
				if (loginManager.rememberMode != 0 && !loginManager.credentialsStored) {
					prefs.putString("user", loginManager.username);
					prefs.putString("pass", logger.encode(loginManager.password + "PASSWORD_SALT"));
					prefs.flush();
				}
				// Waits until no fade or action is in progress before loading textures and
				// entering the map.
				if (fadeAlpha == 0 && actionCode == 0) {
					hud.playerTitle = player.title;
					// The null checks keep textures already swapped in from downloads in phase 8.
					if (hud.previewTextures[0] == null)
						hud.previewTextures[0] = new Texture(Gdx.files.internal("data/hat_b.png"));
					if (hud.previewTextures[3] == null)
						hud.previewTextures[3] = new Texture(Gdx.files.internal("data/armor_fb.png"));
					if (hud.previewTextures[4] == null)
						hud.previewTextures[4] = new Texture(Gdx.files.internal("data/armor_mb.png"));
					hud.previewTextures[5] = new Texture(Gdx.files.internal("data/bottom_fb.png"));
					hud.previewTextures[6] = new Texture(Gdx.files.internal("data/bottom_mb.png"));
					hud.previewTextures[7] = new Texture(Gdx.files.internal("data/shoes_fb.png"));
					hud.previewTextures[8] = new Texture(Gdx.files.internal("data/shoes_mb.png"));
					if (hud.previewTextures[9] == null)
						hud.previewTextures[9] = new Texture(Gdx.files.internal("data/wep_b.png"));
					if (hud.previewTextures[13] == null)
						hud.previewTextures[13] = new Texture(Gdx.files.internal("data/misc_b.png"));
					if (menuScreen.tileTexture == null)
						menuScreen.tileTexture = new Texture(Gdx.files.internal("data/npc1.png"));
					if (menuScreen.unitTexture == null)
						menuScreen.unitTexture = new Texture(Gdx.files.internal("data/npc2.png"));
					if (menuScreen.tallTexture == null)
						menuScreen.tallTexture = new Texture(Gdx.files.internal("data/npc3.png"));
					if (menuScreen.bossTexture == null)
						menuScreen.bossTexture =  new Texture(Gdx.files.internal("data/npc4.png"));
					boardView.loadTextures(menuScreen.tileTexture);
					assetLoader.loadTextures();
					animator.loadFrames();
					boardState.loadTextures();
					buildLevel();
					phase = 1;
					if (currentMap == 40)
						if (deviceId == 1) {
							hud.clearDialog();
							hud.setTitle("Welcome to Ahlos");
							hud.setMessage("Drag your character in any direction to move.");
							hud.setButtons("0");
							menuMode = 3;
						}
					hud.refresh();
				}
			}
			if (phase == 8) {
				//connect to game server
				int status = dialogBox.status;
				// Status 3 means the download finished and status 1 means it failed.
				if (status == 3) {
					Map sounds = dialogBox.getSounds();
					soundPlayer.tracks = sounds;
					// Board state gets its own copy of the sound map, while the sound player keeps
					// the original.
					boardState.gameSounds = new HashMap<>(sounds);
					int imageSizes[] = dialogBox.imageSizes;
					Map<String, String> hashMap = dialogBox.stringTable;
					HashMap<String, Texture> extraImageMap = new HashMap<>();
					for (String imgName : dialogBox.imageNames)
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
						hud.previewTextures[0] = extraImageMap.get("hat_b.png");
					if (extraImageMap.containsKey("wep_b.png"))
						hud.previewTextures[9] = extraImageMap.get("wep_b.png");
					if (extraImageMap.containsKey("misc_b.png"))
						hud.previewTextures[13] = extraImageMap.get("misc_b.png");
					if (extraImageMap.containsKey("armor_fb.png"))
						hud.previewTextures[3] = extraImageMap.get("armor_fb.png");
					if (extraImageMap.containsKey("armor_mb.png"))
						hud.previewTextures[4] = extraImageMap.get("armor_mb.png");
					hud.musicPlayer = soundPlayer;
					hud.stringTable = hashMap;
					if (extraImageMap.containsKey("hat_g.png"))
						assetLoader.droppedTextures[0] = extraImageMap.get("hat_g.png");
					if (extraImageMap.containsKey("wep_g.png"))
						assetLoader.droppedTextures[9] = extraImageMap.get("wep_g.png");
					if (extraImageMap.containsKey("misc_g.png"))
						assetLoader.droppedTextures[13] = extraImageMap.get("misc_g.png");
					if (extraImageMap.containsKey("armor_fg.png"))
						assetLoader.droppedTextures[3] = extraImageMap.get("armor_fg.png");
					if (extraImageMap.containsKey("armor_mg.png"))
						assetLoader.droppedTextures[4] = extraImageMap.get("armor_mg.png");
					assetLoader.imageSizes = imageSizes;
					// The array is shared with assetLoader, so the +7 is visible there too.
					imageSizes[13] += 7;
					String[] gameInfo = analytics.sessionInfo;
					String deviceInfo = "";
					try {
						// The cast only succeeds on Android; elsewhere deviceInfo stays empty.
						deviceInfo = ((AndroidLauncher) activity).getDeviceInfo();
					} catch (Exception e) {}
					analytics.sendSecureTCP("001|" + loginManager.getUsername() + "|" + gameInfo[0] + "|" + deviceId + "|" + deviceInfo);
					lastMessage = "";
					// Needs at least 16 characters in gameInfo[1], or substring throws.
					analytics.setKey(gameInfo[1].substring(0, 16));
					// Phase 2 is not handled in this method.
					phase = 2;
					dialogBox.finish();
				} else if (status == 1) {
					hud.clearDialog();
					hud.titleText = "Connection Error";
					hud.setButtons("2,3");
					hud.messageText = "Please ensure that you have a valid internet connection\nor try again in a while";
					actionDone = 0;
					phase = 9;
					dialogBox.finish();
				}
			}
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
						if (hud.buttonCount > 0)
							if (touchY > baseY + 144 && touchY < baseY + 174) {
								int[] indent = hud.getButtonOffsets();
								for (int i = 0; i < indent.length; i++) {
									logger.log("click conn 9 2");
									// A zero offset marks an unused button slot.
									if (indent[i] != 0)
										if (touchX > baseX + indent[i] && touchX < baseX + indent[i] + 70) {
											if (hud.getButtonIds()[i].equals("2")) {
												logger.log("click conn 3");

												actionDone = 1;
												startSession();
											} else if (hud.getButtonIds()[i].equals("3")) {
												actionDone = 1;
												loginManager.clearSaved(prefs);
												Gdx.input.setOnscreenKeyboardVisible(true);
												phase = 0;
											}
										}
								}
							}
					}
			if (phase == 10)
				if (activeDialog.page == 0) {
					loginManager.clearCredentials();
					chatText = "";
					phase = 0;
					menuPressed = false;
				}
			if (phase == 11) {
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
		// Everything below runs on a 250 ms tick, separate from the frame step. countdown cycles
		// 0..3.
		if (lastPingTime + 250 > TimeUtils.millis())
			return;
		countdown += 1;
		connected = false;
		lastPingTime = TimeUtils.millis();
		if (hud.notificationTime != 0)
			if ((hud.notificationTime -= 1) == 1) {
				hud.notificationTime = 0; //notification time
				hud.notificationText = ""; //notification text
			}
		if (hud.saveTimer > 0)
			if (((hud.saveTimer -= 1) % 100) == 0) { //time to save a character
				analytics.sendSecureTCP("091|1");
			}
		if (boardView.actionFrames != 0)
			boardView.actionFrames -= 1;
		if (idleTimer != 0) {
			// The idle countdown only runs in menuMode 12; any other mode cancels it.
			if (menuMode != 12) {
				idleTimer = 0;
			} else {
				if ((idleTimer -= 1) == 1) {
					//time to send a command to server
					if (extraTexts != null) {
						if (!extraTexts[0].equals("0")) {
							// Rearms for about 10 seconds (40 ticks) unless the command is "0".
							idleTimer = 40;

							// Commas in the stored command become pipe separated protocol fields.
							String command = extraTexts[0].replace(",", "|");
							String log = "057|11|" + command;
							analytics.sendSecureTCP(log);
						}
					}
				}
			}
		}
		if (countdown > 3)
			countdown = 0;
	}

	
	@Override
	public void resize (int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// The true argument centres the camera on the new viewport.
		stage.getViewport().update(width, height, true);
		// Update uiStage's viewport to scale the UI content
        float uiWidth = baseWidth * height / baseHeight; // Maintain aspect ratio for UI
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
}
