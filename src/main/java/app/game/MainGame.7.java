package app.game;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.dhexdev.ahlos.AndroidLauncher;

import app.config.GameConstants;
import app.config.GameUtils;
import app.config.HashHelper;
import app.config.SpriteGroup;

import app.assets.AssetLoader;
import app.assets.AudioManager;
import app.assets.DialogBox;
import app.assets.EffectLayer;
import app.assets.Hud;
import app.assets.MapOverlay;
import app.assets.NpcManager;
import app.assets.PlayerList;
import app.assets.PlayerState;
import app.assets.ScoreTable;
import app.assets.SlotInventory;
import app.assets.SoundPlayer;
import app.assets.SpellAnimator;

import game.net.ClientListener;
import game.net.ServerConnector;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

// Game client state; the nested ServerHandler applies the messages sent by the game server.
public class MainGame extends InputAdapter implements ApplicationListener {
	public String loadedText;
	public BitmapFont titleFont;
	public BitmapFont textFont;
	public BitmapFont smallFont;
	public BitmapFont largeFont;
	public BitmapFont chatFont;
	public BitmapFont hudFont;
	public int[][] tileGrid;
	public String[] inventoryItems;
	public String[] optionLabels;
	public String[] extraTexts;
	public GlyphLayout glyphLayout;
	public ScoreTable menuState;
	public SlotInventory pendingEvent;
	public OrthographicCamera camera;
	public OrthographicCamera hudCamera;
	public OrthographicCamera uiCamera;
	public ShapeRenderer shapeRenderer;
	public ClientListener analytics;
	public DialogBox dialogBox;
	public SpriteGroup spriteGroup;
	public Hud hud;
	public PlayerList boardView;
	public SoundPlayer soundPlayer;
	public NpcManager menuScreen;
	public AudioManager boardState;
	public AssetLoader assetLoader;
	public long lastTick;
	public SpellAnimator animator;
	public float elapsed;
	public int offsetX;
	public int offsetY;
	public Preferences prefs;
	public Stage stage;
	public Stage uiStage;
	public double touchX;
	public double touchY;
	public Touchpad touchpad;
	public SpriteBatch batch;
	public String inputText;
	public int deviceId;
	public PlayerState player = new PlayerState();
	public EffectLayer effects = null;
	public MapOverlay overlay = null;
	public GameConstants authHelper = new GameConstants();
	public HashHelper hashHelper = new HashHelper();
	public Boolean debugMode;
	public int selectedIndex;
	public boolean ready;
	public boolean paused;
	public int countdown;
	public String statusText;
	public int menuMode;
	public int viewWidth;
	public int viewHeight;
	public String promptText;
	public int promptType;
	public boolean keyboardOpen;
	public String caption;
	public String notifyText;
	public String messageText;
	public Long lastMessageId;
	public int currentMap;
	public float offsetX2;
	public float offsetY2;
	public int tileX;
	public int tileY;
	public int actionCode;
	public int chatTab;
	public float fadeAlpha;
	public int screenWidth;
	public int screenHeight;
	public int phase;
	public GameUtils logger;
	public Map<Integer, String> buffer;
	public int actionDone;
	public int mapReset;
	public GameHost activity;
	
	public class ServerHandler implements Runnable {
		
		public void handleMessage(String input) {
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
			if (authHelper.sharedSecret != null) {
				if (hashHelper.parseVersion(input)) {
					phase = 7;
				} else if (hashHelper.handshake(logger, analytics, "0022",
						authHelper.sharedSecret, input)) {
					phase = 8;
				} else {
					((AndroidLauncher) activity).reportError(null, "CANNOT HASH");
				}
				authHelper.sharedSecret = null;
				input = "";
			}
			if (input.startsWith("999")) {
				analytics.sendSecureTCP("999");
			}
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
					parts = toLoad.toString().split("\\|");
					init = parts[0];
					data = parts[1];
					String[] unit = init.split(";");
					tileX = Integer.parseInt(unit[0]);
					tileY = Integer.parseInt(unit[1]);
					int pow = Integer.parseInt(unit[2]);
					screenWidth = Integer.parseInt(unit[3]);
					player.setTitle(unit[4], getMainFont(MainGame.this));
					player.setSlotY(Integer.parseInt(unit[5]));
					player.clearData(unit[6]);
					player.setLevel(Integer.parseInt(unit[7]));
					player.setRank(Integer.parseInt(unit[8]));
					player.setGridCell(unit[9]);
					player.loadSprite(unit[10], boardView.getHatTextures());
					player.checkCoords(unit[11]);
					player.parseGridPos(unit[12]);
					player.parseHitBox(unit[13]);
					player.checkOffset(unit[14]);
					player.parseKindInfo(unit[15]);
					player.setTierSub(unit[16]);
					player.setTier(unit[17]);
					player.setHitpoints(unit[24]);
					player.applyWidth(Integer.parseInt(unit[20]));
					player.setPower(Integer.parseInt(unit[19]));
					player.setOffsetY(Integer.parseInt(unit[21]));
					player.setSelection(Integer.parseInt(unit[28]));
					hud.setStatus("", 0);
					boardState.clearAudio(true, true, true);
					if (parts.length > 5 && !parts[5].equals("")) {
						boardState.setPendingSounds(parts[5].split(";"));
					}
					if (parts.length > 6 && !parts[6].equals("")) {
						hud.setTradeSlots(parts[6]);
					}
					loadBoard(data.split(";"));
					boardView.setGrid(tileGrid);
					boardView.reset(pow);
					currentMap = pow;
					assetLoader.clear();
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
							assetLoader.add(Integer.parseInt(unit[2]),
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
								if (unit.length >= 6) {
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
					phase = 4;
				}
			}
			if (input.startsWith("003")) {
				logger.log("device " + deviceId);
				String[] parts = input.split("\\|");
				hashHelper.clearSaved(prefs);
				Gdx.app.log("-->", "no shit");
				Gdx.input.setOnscreenKeyboardVisible(true);
				phase = 0;
				boardState.clearAudio(true, true, true);
				analytics.disconnect();
				if (parts[1].equals("01")) {
					logger.log("set notif");
					notifyText = parts[2];
				}
			}
			if (input.startsWith("004")) {
				logger.log(input);
				String p[] = input.split("\\|");
				int id = 0;
				if (p[2].equals("" + currentMap)) {
					id = boardView.createPlayer(p[1].split(";"));
					if (p.length > 3 && !p[3].equals("0")) {
						int type = Integer.parseInt(p[3]);
						if (type == 5 || type == 10) {
							animator.addFrames(type, new String[]{boardView.getGridX(id) + "," + boardView.getGridY(id)}, authHelper.colorHexes[boardView.getWeapon(id)], false);
						} else {
							animator.queueFrames(type, new String[]{boardView.getGridX(id) + "," + boardView.getGridY(id)}, false);
						}
						boardState.playDistantSound("spell" + type, boardView.getGridX(id), boardView.getGridY(id), tileX, tileY);
					}

				} else {
					boardView.addRecord(p[1].split(";"), Integer.parseInt(p[2]));
				}
				if (id != 0 && boardView.getKind(id) == 4) {
					menuScreen.register(boardView.getLevel(id), authHelper.colorGroups[boardView.getSlot(id)], "Pet", 12, 3);
				}
			}
			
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
								if (boardView.moveTo(index, Integer.parseInt(unit[1]), newTileX, newTileY)) {
									logger.log("cheating detected");
									analytics.sendSecureTCP("068|"+index);
								}
							}
						}
					}
				}
			}
			if (input.startsWith("008")) {
				String[] unit = input.split("\\|");
				unit = unit[1].split(",");
				int index = Integer.parseInt(unit[0]);
				if (boardView.getState(index) != 7) {
					boardView.setPhase(index, 0);
					boardView.setRank(index, Integer.parseInt(unit[1]));
					boardView.setState(index, Integer.parseInt(unit[2]));
				}
			}
			if (input.startsWith("009")) {
				int index;
				String[] unit = input.split("\\|");
				index = Integer.parseInt(unit[1]);
				if (boardView.getSelected() == index)
					boardView.setSelected(0);
				if (hud.getMoney() == index) {
					if (menuMode == 6)
						menuMode = 0;
					hud.setMoney(0, "");
				}
				int rand = Integer.parseInt(unit[2]);
				if (rand != 0) {
					String loc;
					int animIndex;
					if (index == player.getSlotY()) {
						loc = tileX + "," + tileY;
						animIndex = player.getCellY();
						boardState.playDistantSound("spell" + rand, tileX, tileY,
								tileX, tileY);
					} else {
						boardState.playDistantSound("spell" + rand, boardView.getGridX(index), boardView.getGridY(index), tileX, tileY);
						loc = boardView.getGridX(index) + "," + boardView.getGridY(index);
						animIndex = boardView.getWeapon(index);
					}
					if (rand == 5 || rand == 10) {
						animator.addFrames(rand, new String[]{loc}, authHelper.colorHexes[animIndex], false);
					} else {
						animator.queueFrames(rand, new String[]{loc }, false);
					}
				}
				menuScreen.markForRemoval(boardView.getLevel(index));
				boardView.removePlayer(index);
			}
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

			if (input.startsWith("011")) {
				String[] unit = input.split("\\|");
				logger.log(input);
				String[] data = unit[2].split(",");
				for (String inp : data) {
					String[] split = inp.split(";");
					int index = Integer.parseInt(split[0]);
					if (index != player.getSlotY()) {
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
				boardState.setMusicEnabled(prefs.getBoolean("sfx"));
				boardState.updateVolumes(tileX, tileY);
			}
			if (input.startsWith("012")) {
				String[] parts = input.split("\\|")[0].split(",");
				buffer.put(Integer.parseInt(parts[1]),
						input.substring(input.indexOf("|") + 1));
				if (buffer.size() == Integer.parseInt(parts[2])) {
					loadedText = "";
					for (int i = 0; i < buffer.size(); i++) {
						loadedText += buffer.get(i);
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
			if (input.startsWith("017")) {
				hud.setMoney(0, "");
				String[] unit = input.split("\\|");
				Arrays.fill(inventoryItems, "0");
				for (int i = 1, j = 0; i < unit.length; i++, j++) {
					inventoryItems[j] = unit[i];
				}
				menuMode = 2;
			}
			if (input.startsWith("019")) {
				String[] data = input.split("\\|")[1].split(";");
				assetLoader.add(Integer.parseInt(data[2]),
						Integer.parseInt(data[3]), data[0], data[1], data[6]);
			}
			if (input.startsWith("020")) {
				String[] data = input.split("\\|");
				data = data[1].split("@");
				for (String ident : data) {
					if (ident.equals(""))
						continue;
					String[] unit = ident.split(";");
					assetLoader.add(Integer.parseInt(unit[2]),
							Integer.parseInt(unit[3]), unit[0], unit[1],
							unit[4]);
				}
			}

			if (input.startsWith("022")) {
				String[] data;
				data = input.split("\\|");
				String[] unit = data[1].split(";");
				if (unit.length == 2) {
					assetLoader.removeMatching(unit[0], unit[1]);
				} else {
						int posX = Integer.parseInt(unit[2]);
						int posY = Integer.parseInt(unit[3]);
					assetLoader.removeAt(unit[0], unit[1], posX, posY);
						if (data[2].equals("1")) {
							String itemEnc = null;
							if (!unit[1].equals("0")) {
								itemEnc = hud.describeItem(unit[0] + "," + unit[1]);
							}
							if (itemEnc != null) {
								hud.setTooltipText("Picked up " + itemEnc);
								hud.setHoverState(21);
							}
							hud.setTradeSlot(unit[0], unit[1], unit[4], true);
						}
					}
			}

			if (input.startsWith("023")) {
				String[] data;
				data = input.split("\\|");
				if (data.length > 1 && !data[1].equals("0")) {
					ready = false;
					int rand = Integer.parseInt(data[1]);
					if (rand == 5 || rand == 10) {
						animator.addFrames(rand, new String[]{tileX + "," + tileY}, authHelper.colorHexes[player.getCellY()], true);
					} else {
						animator.queueFrames(rand, new String[]{tileX + "," + tileY}, true);
					}
					boardState.playDistantSound("spell" + rand, tileX, tileY,tileX, tileY);
					phase = 11;
				} else {
					phase = 6;
				}
			}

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
			if (input.startsWith("026")) {
				String[] unit = input.split("\\|");
				player.setMinX(Integer.parseInt(unit[1]));
				player.setMinY(Integer.parseInt(unit[2]));
				player.setExtra(Integer.parseInt(unit[3]));
				player.setItemIndex(Integer.parseInt(unit[4]));
				player.setExtraCount(Integer.parseInt(unit[5]));
				menuMode = 4;
			}
			if (input.startsWith("028")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				if (Integer.parseInt(unit[1]) == player
						.getSlotY()) {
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
									authHelper.colorGroups[player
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
						boardView.setLabel(Integer.parseInt(unit[1]),unit[3]);
					}
					if (unit[2].equals("2")) {
						boardView.setHairStyle(
								Integer.parseInt(unit[1]), unit[3]);
					}
					if (unit[2].equals("4") || unit[2].equals("5")) {
						boardView.setArmorStyle(
								Integer.parseInt(unit[1]), unit[3]);
					}
					if (unit[2].equals("6") || unit[2].equals("7")) {
						boardView.setHatStyle(
								Integer.parseInt(unit[1]), unit[3]);
					}
					if (unit[2].equals("8") || unit[2].equals("9")) {
						boardView.setTitle(Integer.parseInt(unit[1]),
								unit[3]);
					}

					if (unit[2].equals("10")) {
						boardView
								.setAccessory(Integer.parseInt(unit[1]), unit[3]);
						if (boardView.getKind(Integer
								.parseInt(unit[1])) == 4) {
							int id = Integer.parseInt(unit[4]);
							int index = Integer.parseInt(unit[1]);
							boardView.setFrame(index, id);
							menuScreen.register(id,
									authHelper.colorGroups[boardView.getSlot(index)], "Pet", 4, 0);
						} else {
							menuScreen.markForRemoval(boardView.getLevel(Integer
									.parseInt(unit[1])));
							boardView.setFrame(Integer.parseInt(unit[1]), 0);
						}

					}
				}
			}

			if (input.startsWith("032")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				unit = unit[1].split(",");
				int index = Integer.parseInt(unit[0]);
				if (index != player.getSlotY()) {
					if(boardState.getTrack() == 17 && boardView.isReady(index)){
						boardState.playDistantSound("boo", boardView.getGridX(index), boardView.getGridY(index), tileX, tileY);
					}
					else if (boardView.getKind(index) == 1) {
						boardView.setState(index, 9);
					} else if (boardView.getKind(index) == 2) {
						boardState.playDistantSound("hit2", boardView.getGridX(index), boardView.getGridY(index), tileX, tileY);
						boardView.setState(index, 10);
					} else if(boardView.getSlot(index) == 0) {
						boardView.setState(index, 5);
						boardState.playDistantSound("hit0", boardView.getGridX(index), boardView.getGridY(index), tileX, tileY);
					} else if(boardView.getSlot(index) == 9) {
						boardView.setState(index, 11);
					} else {
						boardView.setState(index, 5);
						boardState.playDistantSound("hit1", boardView.getGridX(index), boardView.getGridY(index), tileX, tileY);
					}
					boardView.setRank(index, Integer.parseInt(unit[1]));
				}
			}

			if (input.startsWith("033")) {
				String[] unit = input.split("\\|");
				if (unit.length > 4 && unit[4].equals("1")) {
					int indDo = Integer.parseInt(unit[1]);
					if (indDo == player.getSelection()) {
						player.setEnabled(false);
					} else {
						int slotY = Integer.parseInt(unit[6]);
						boardView.setPaused(slotY, false);
					}
					menuScreen.placeUnit(Integer.parseInt(unit[1]),
							Integer.parseInt(unit[2]), Integer.parseInt(unit[3]),
							Integer.parseInt(unit[5]));
				} else
					menuScreen.moveUnit(Integer.parseInt(unit[1]),
							Integer.parseInt(unit[2]), Integer.parseInt(unit[3]));
			}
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
						player.setPower(hit);
					} else if (!unit[5].equals("")) {
						int health = Integer.parseInt(unit[6]);
						boardView.setHealth(Integer.parseInt(unit[5]), health);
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
			if (input.startsWith("035")) {
				String[] unit = input.split("\\|");
				String[] data = unit[1].split(";");
				for (String inp : data) {
					String[] duration = inp.split(",");
					menuScreen.setDelay(Integer.parseInt(duration[0]),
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
				player.applyWidth(Integer.parseInt(unit[1]));
			}
			if (input.startsWith("037") || input.startsWith("051")) {
				String[] unit = input.split("\\|");
				player.setOffsetY(Integer.parseInt(unit[1]));
			}
			if (input.startsWith("039")) {
				String[] unit = input.split("\\|");
				int id = Integer.parseInt(unit[1]);
				boardView.enqueue(id);
				hud.setTooltipText(boardView.getName(id) + " wants to trade.");
				hud.setHoverState(21);
			}
			if (input.startsWith("040")) {
				String[] unit = input.split("\\|");
				int id = Integer.parseInt(unit[1]);
				if(hud.getActiveTab() == 1){
					Arrays.fill(inventoryItems, "0");
					for (int i = 2, j = 0; i < unit.length; i++, j++) {
						inventoryItems[j] = unit[i];
					}
					menuState = new ScoreTable(id);
					hud.setMoney(id, boardView.getName(id));
					menuMode = 6;
				}
			}
			if (input.startsWith("045")) {
				String[] unit = input.split("\\|");
				if (menuMode == 6 || menuMode == 7) {
					hud.resetState();
					hud.setSelection("0");
					hud.setTitleText("Trade Cancelled");
					hud.setBodyText(unit[1]);
					menuMode = 3;
					boardView.cancelTrade();
					hud.setMoney(0, "");
				}
				if (menuMode == 1) {
					hud.resetState();
					hud.setSelection("0");
					hud.setTitleText("Warning:");
					hud.setBodyText(unit[1]);
					menuMode = 3;
				}
			}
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
			if (input.startsWith("049")) {
				String[] unit = input.split("\\|");
				Arrays.fill(optionLabels, "0");
				for (int i = 1, j = 0; i < unit.length; i++, j++) {
					optionLabels[j] = unit[i];
				}
				menuMode = 8;
			}
			if (input.startsWith("050")) {
				String[] unit = input.split("\\|");
				int lvl = Integer.parseInt(unit[1]);
				if (lvl != 0)
					player.setPower(lvl);
				if (unit.length > 2)
					player.applyWidth(Integer.parseInt(unit[3]));
			}
			if (input.startsWith("051")) {
				hud.setTooltipText(hud.getSelectedItemId());
				hud.setHoverState(21);
			}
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
						if (Integer.parseInt(loc[0]) == player.getSlotY()) {
							perform[i] = tileX + "," + tileY;
							player.setPower(Integer.parseInt(loc[1]));
						} else {
							int id = Integer.parseInt(loc[0]);
							if (loc.length > 1) {
								boardView.setHealth(id, Integer.parseInt(loc[1]));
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
				if (unit.length > 3 && !unit[3].equals("0")) {
					int id = Integer.parseInt(unit[3]);
					menuScreen.turnToward(id, customX,
							customY);
					logger.log("hading");
					menuScreen.setMode(id, 5);
					menuScreen.setExtra(id, Integer.parseInt(unit[4]));
				}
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
			if (input.startsWith("063")) {
				if (menuMode == 0 || menuMode == 1) {
					String[] unit = input.split("\\|");
					hud.resetState();
					String aux = logger.replaceBracketed(
							unit[2].replace("@", player.getTitle()), player.getCellX());
					hud.setBodyText(aux);
					if (unit.length == 4 && unit[3].equals("1"))
						hud.setMoney(0, unit[1]);
					else
						hud.setMoney(Integer.parseInt(unit[1]),
								menuScreen.getName(Integer.parseInt(unit[1])));
					menuMode = 14;

				}
			}
			if (input.startsWith("064")) {
				logger.log(input);
				String[] unit = input.split("\\|");
				hud.setTooltipText("Collected a " + hud.describeItem(unit[1]+","+unit[2]));
				hud.setHoverState(21);
				hud.setTradeSlot(unit[1], unit[2], unit[3], true);
			}
			if (input.startsWith("065")) {
				String[] unit = input.split("\\|");
				hud.setTooltipText(unit[1]);
				hud.setHoverState(21);
			}
			if (input.startsWith("066")) {
				String[] unit = input.split("\\|");
				player.setActive(unit[1].equals("1"));
			}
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
				hud.setTradeSlot(unit[1], unit[2], unit[3], true);
			}
			if (input.startsWith("073")) {
				String[] data = input.split("\\|");
				if (data.length > 1 && !data[0].equals("")) {
					boardView.applyStats(boardView.getSelected(), data[1]);
					menuMode = 17;
				} else {
					menuMode = 0;
				}
			}
			if (input.startsWith("076")) {
				// this message always ends in a NullPointerException
				throw null;
			}
			if (input.startsWith("077")) {
				if (menuMode != 1) {
					menuMode = 20;
					String[] unit = input.split("\\|");
					dialogBox.showDialog(unit[1]);
				}
			}
			if (input.startsWith("078")) {
				String[] data = input.split("\\|");
				player.setHitpoints(data[1]);
			}
			if (input.startsWith("079")) {
				logger.log(input);
				String[] data = input.split("\\|", 5);
				hud.setPage(0);
				pendingEvent = new SlotInventory(Integer.parseInt(data[1]), Integer.parseInt(data[2]), data[3], data[4]);
				menuMode = 22;
			}
			if (input.startsWith("082")) {
				String[] data = input.split("\\|", 2);
				hud.setLockState(data);
				menuMode = 24;
			}
			if (input.startsWith("084")) {
				logger.log(input);
				String[] data = input.split("\\|");
				if (data.length > 4) {
					for (String ident : data[4].split("@")) {
						if (ident.equals(""))
							continue;
						String[] unit = ident.split(";");
						assetLoader.add(Integer.parseInt(unit[2]),
								Integer.parseInt(unit[3]), unit[0], unit[1],
								unit[4]);
					}
				}
				if (data.length > 5) {
					String[] pieces = data[5].split(",");
					for (String inp : pieces) {
						String[] split = inp.split(";");
						int index = Integer.parseInt(split[0]);
						if (index != player.getSlotY()) {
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
				player.setBoundX(Integer.parseInt(data[1]));
				player.setBoundY(Integer.parseInt(data[2]));
				player.setSlotX(Integer.parseInt(data[3]));
				mapReset = 1;
			}
			if (input.startsWith("085")) {
				String[] unit = input.split("\\|");
				int index = Integer.parseInt(unit[1]);
				int direction = Integer.parseInt(unit[2]);
				int newX = Integer.parseInt(unit[3]);
				int newY = Integer.parseInt(unit[4]);
				boardView.moveTo(index, direction, newX, newY);
				boardView.setState(index, 12);
			}
			if (input.startsWith("086")) {
				logger.log(input + " " + player.getSlotY());
				String[] unit = input.split("\\|");
				boolean vis = unit[2].equals("0");
				int indDo = Integer.parseInt(unit[1]);
				if (indDo == player.getSlotY()) {
					menuScreen.setMode(player.getSelection(), 3);
					player.setEnabled(vis);
					player.markReady();
				} else {
					int slotY = boardView.getLevel(indDo);
					menuScreen.setMode(slotY, 3);
					boardView.setPaused(indDo, vis);
				}

			}
			if (input.startsWith("088")) {
				logger.log(input + " " + player.getSlotY());
				String[] unit = input.split("\\|");
				if (!unit[1].equals("0")) {
					int newX = Integer.parseInt(unit[3]);
					int newY = Integer.parseInt(unit[4]);
					String[] people = unit[1].split(",");
					for (String inp : people) {
						if (inp.equals("0"))
							continue;
						if (player.getSlotY() == Integer.parseInt(inp))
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
				int indDo = Integer.parseInt(unit[1]);
				if (indDo == player.getSlotY()) {
					menuScreen.setMode(player.getSelection(), 3);
					player.setEnabled(vis);
					player.markReady();
				} else {
					int slotY = boardView.getLevel(indDo);
					menuScreen.setMode(slotY, 3);
					boardView.setPaused(indDo, vis);
				}
			}
			if (input.startsWith("089")) {
				logger.log(input + " " + player.getSlotY());
				String[] unit = input.split("\\|");
				countdown = 10;

				int indDo =  Integer.parseInt(unit[1]);
				String loc = null;
				if (unit[2].equals("1")) {
					if (indDo == player.getSlotY()) {
						loc = tileX+","+tileY;
						boardState.playDistantSound("spell10", tileX, tileY, tileX, tileY);
						player.setVisible(true);
						player.markReady();
					} else {
						boardState.playDistantSound("spell10", boardView.getGridX(indDo), boardView.getGridY(indDo), tileX, tileY);
						loc = boardView.getGridX(indDo)+","+boardView.getGridY(indDo);
						boardView.setReady(indDo);
					}
					animator.queueFrames(10, new String[]{loc}, false);
				} else if (unit[2].equals("2")) {// KING
					long timestamp = Long.parseLong(unit[3]);
					if (boardView
							.getTimestampValue() < timestamp
							&& player.getTimestamp() < timestamp) {
						boardView.cancelAction();
						player.setLocked(false, 0L);
						boardView
								.beginAction(indDo, timestamp);
						logger.log("New king " + indDo + " my id "
								+ player.getSlotY());
						if (indDo == player.getSlotY()) {
							player.setLocked(true, timestamp);
						}
						player.markReady();
					}
				}
			}
			if (input.startsWith("090")) {// Hud
				String[] unit = input.split("\\|");
				hud.setStatus(unit[1], Integer.parseInt(unit[2]));
			}
		}
		
		@Override
		public void run() {
			analytics = new ClientListener(this, "server.example", activity);
			try {
				new ServerConnector(analytics);
			} catch (IOException e) {
				if (debugMode)
					e.printStackTrace();
				hud.resetState();
				Hud dialog = hud;
				dialog.title = "Connection Error, retry?";
				dialog.setSelection("2,3");
				if (debugMode)
					hud.message = e.getMessage();
				else
					hud.message = "Please ensure that you have a valid "
							+ "internet connection or try again in a while.\n"
							+ "Do you want to try again?";
				actionDone = 0;
				phase = 9;
			}
		}
	}
}
