package app.game;

import app.assets.AssetLoader;
import app.assets.EffectAnimator;
import app.assets.EntityLayer;
import app.assets.GameWindows;
import app.assets.MapRenderer;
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
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import java.util.HashMap;

// Game application. drawFrame() picks the view by phase, then draws the board,
// the avatars, the menus and the overlays.
public class MainGame extends InputAdapter implements ApplicationListener {
	public GameConstants authHelper = new GameConstants();
	public Helpers logger;
	public LoginScreen hashHelper = new LoginScreen();
	public int phase;
	public int actionDone;
	public int menuMode;
	public AssetLoader dialogBox;
	public PieceBoard menuScreen;
	public PlayerManager boardView;
	public ScoreTable menuState;
	public GameWindows hud;
	public RegisterScreen activeDialog = null;
	public SpeechBubble activeMenu = null;
	public EffectAnimator animator;
	public EntityLayer assetLoader;
	public SpriteGroup avatar;
	public SlotInventory pendingEvent;
	public OrthographicCamera camera, cameraHud;
	public FrameBuffer frameBuffer;
	public int countdown;
	public Stage uiStage;
	public ShapeRenderer shapeRenderer;
	public MapRenderer boardState;
	public boolean ready;
	public SpriteBatch batch;
	public String versionLabel;
	public Stage stage;
	public String chatText;
	public BitmapFont font;
	public BitmapFont fontMedium, fontDark16;
	public BitmapFont smallFont;
	public BitmapFont fontHeader;
	public int baseHeight;
	public int baseWidth;
	public String[] optionLabels;
	public UnitStats player = new UnitStats();
	public int tileX;
	public int tileY;
	public float offsetX2, offsetY2;
	public int facing;
	public int actionCode;
	public float fadeAlpha;
	public int[][] tileGrid;
	public int boardCols;
	public int boardRows;
	public String caption;
	public String[] inventoryItems;
	public String[] extraTexts;
	public int viewRadius;
	public String messageText;
	public int idleTimer;
	public GlyphLayout glyphLayout;
	public float screenWidth;
	public float screenHeight;
	public int offsetX;
	public int offsetY;
	public String pendingText;
	public String lastLetter;
	public Boolean debugMode;
	public int deviceId;

	public Preferences prefs;

	public final void drawFrame () {
		int currentPhase = phase;
		int spriteIdx = 0;

		if(currentPhase==0){
			// Stage viewports applied at the end of a frame change the GL viewport, so each view
			// resets it to the full screen first.
			Gdx.gl.glViewport(0, 0, Math.round(screenWidth), Math.round(screenHeight));

			batch.setProjectionMatrix(cameraHud.combined);
			hashHelper.render(batch, hud, font, versionLabel, "0022");
		}

		if(phase==2||phase==8||phase==9){
			int loadPercent = dialogBox.percent;
			Gdx.gl.glViewport(0, 0, Math.round(screenWidth), Math.round(screenHeight));

			Gdx.gl.glClearColor(1, 1, 1, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			batch.setProjectionMatrix(cameraHud.combined);

			batch.begin();
			Gdx.input.setOnscreenKeyboardVisible(false);

			if(phase==9){
				hud.drawMessage(batch, hud.titleText, hud.bodyText, true);
			} else {
				font.draw(batch, "Loading " + loadPercent + "%", -70, 150, 200, 8, true);
			}
			batch.end();
		}

		if(phase==6||phase==7){
			Gdx.gl.glViewport(0, 0, Math.round(screenWidth), Math.round(screenHeight));

			Gdx.gl.glClearColor(0, 0, 0, 0);

			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			batch.setProjectionMatrix(cameraHud.combined);

			batch.begin();

			if(phase==7){
				smallFont.draw(batch, "Please update to version "+hashHelper.versionText, -70, 130, 200, 8, true);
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
			activeDialog.stage.act();
			activeDialog.stage.draw();
		}
		if(phase==1||phase==11){
			Gdx.gl.glViewport(0, 0, Math.round(screenWidth), Math.round(screenHeight));
			Gdx.gl.glClearColor(0, 0, 0, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			Gdx.gl.glEnable(GL20.GL_BLEND);

			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

			camera.update();
			cameraHud.update();
			boardState.drawCaches(camera);
			batch.setProjectionMatrix(camera.combined);
			batch.begin();

			float _x=-132+offsetX2+ offsetX, _y=-3+offsetY2+ offsetY;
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
						assetLoader.draw(batch, i, xcounter);

						if(menuScreen.isOccupied(i,xcounter)){

							Object[] spr = menuScreen.getSpritesAt(i,xcounter);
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

							for(int idx = 0; idx < sprites.length; idx++){
								int charUuid = uuids[idx];
								if(!menuScreen.isActive(charUuid)) continue;

								int health = menuScreen.getDelay(charUuid);
								// Bar width is 34% of the value
								int barWidth = health * 34 / 100;

								float barX = sprites[idx].getX() + menuScreen.terrainCost(charUuid);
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

						if(boardView.isAt(i, xcounter)){
							Object[] spr = boardView.getPlayersAt(i,xcounter);
							int[] uuidLookup = (int[])spr[1];

							boardView.drawSprites(batch, spr, i, xcounter, countdown, boardState.track, player.hitpoints, actionDone, smallFont);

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
						if(xinv==i&&yinv==xcounter&& !player.active &&phase!=11){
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

						animator.drawAt(batch, i, xcounter);

						boardState.drawLayer(1, batch, i - 1, xcounter - 1,0);

					}

					// Layers 2 and 3 use a wider window of viewRadius+4, centred one column left
					// and one row down of the player.
					if(Math.abs(i - tileX +1)+Math.abs(xcounter - tileY -1)<= viewRadius + 4){

						boardState.drawLayer(2, batch, i - 1, xcounter - 1,0);
						boardState.drawLayer(3, batch, i - 1, xcounter - 1,countdown);
					}

					// The sprite loop above has no initialiser and starts from this shared index,
					// so it must be zeroed before the next tile or that tile's sprites would be
					// skipped.
					spriteIdx = 0;
				}

			}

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
			for(int xcounter = 0; xcounter< boardRows; xcounter++){
				for(int i = boardCols -1; i>=0; i--){

					boardState.drawLayer(5, batch, i, xcounter,countdown);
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
								SpeechBubble bubble = boardView.getBubble(nu);
								if(bubble != null && bubble.visible){
									bubble.bubbleCanvas.drawAll(batch);
									font.draw(batch, bubble.text, bubble.originX + 6, bubble.originY + bubble.height + 5, 140f, 8, true);
									(bubble.hidden ? bubble.tailSpriteFlipped : bubble.tailSprite).draw(batch);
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
			}
			batch.end();
			batch.setProjectionMatrix(cameraHud.combined);
			batch.begin();

			// Draw the local player's speech bubble
			if(activeMenu != null){
				activeMenu.layoutAt(-111, 20);
				// The bubble is laid out before the expiry check. Once expired it is cleared and
				// not drawn again.
				if(activeMenu.isExpired()){
					activeMenu = null;
				} else {
					activeMenu.bubbleCanvas.drawAll(batch);
					font.draw(batch, activeMenu.text, activeMenu.originX + 6, activeMenu.originY + activeMenu.height + 5, 140f, 8, true);
					(activeMenu.hidden ? activeMenu.tailSpriteFlipped : activeMenu.tailSprite).draw(batch);
				}
			}

			if(menuMode ==1||menuMode ==20){
				hud.resetState();
				hud.drawMessage(batch, "", "PLEASE WAIT...", false);
			} else if(menuMode ==2){
				hud.drawInventory(batch, inventoryItems, player.offsetY);
			} else if(menuMode ==3||menuMode ==19){
				hud.drawMessage(batch, hud.titleText, hud.bodyText, false);
			} else if(menuMode ==4){
				hud.drawCharacterSheet(batch, player, false);
			} else if(menuMode ==6||menuMode ==7){
				hud.drawTrade(batch, inventoryItems, menuState.scores, menuState.order, menuState.values, menuState.names, menuState.closed, menuState.completed, player.offsetY);
			} else if(menuMode ==8||menuMode ==9||menuMode ==13){
				hud.drawShopSlots(batch, optionLabels);
			} else if(menuMode ==10||menuMode ==11||menuMode ==18){
				hud.drawPlayers(batch, 1);
				// A confirmation in these modes switches to mode 19, which shows the message from
				// the next frame.
				if(hud.isConfirmPending()){
					hud.resetPending();
					menuMode =19;
				}
			} else if(menuMode ==12){
				hud.drawTradeItems(batch, extraTexts);
			}

			if(menuMode ==5||menuMode ==7||menuMode ==9){
				hud.drawDialog(batch);
			}

			if(menuMode ==13){
				hud.drawCraftRecipe(batch);
			} else if(menuMode ==14){
				// A zero money value draws the dialogue with no selector sprite.
				if(hud.money ==0){
					hud.drawDialogue(batch, null);
				} else {
					hud.drawDialogue(batch, menuScreen.getSelectorSprite(hud.money));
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
				hud.drawStorage(batch, pendingEvent.capacity, pendingEvent.getMirror(), pendingEvent.getSlots());
			} else if(menuMode ==23){
				hud.drawOptionToggles(batch);
			} else if(menuMode ==24){
				hud.drawPlayersFrame(batch);
			} else if(menuMode ==25){
				hud.drawBoard(batch);
			}

			hud.drawSidePanel(batch);
			hud.drawTradeOffers(batch);

			batch.setShader(null);

			glyphLayout.setText(fontDark16, chatText + "|");

			// The height is measured with the cursor appended. One character is dropped per frame
			// while it exceeds 50, so an oversized text shrinks over several frames.
			if(glyphLayout.height >50){
				chatText = chatText.substring(0, chatText.length() - 1);
			}

			if(deviceId==0){
				font.draw(batch, chatText + "|", baseWidth -174, 23, 160, 8, true);

			} else {
				font.draw(batch, chatText + "|", baseWidth -174, 36, 160, 8, true);

			}

			hud.drawStatBar(batch, player.power, player.percent, player.scaleLevel);
			String goldText = logger.formatNumber(player.offsetY);
			fontHeader.draw(batch, goldText, -baseWidth +30, baseHeight -10);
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

			smallFont.setColor(1, 1, 1, 0.5f);
			// mode 2 shows the target's name as its label
			if(hud.getMode() == 2) {
				// Slot 2 of worldNames is overwritten every frame while mode 2 is shown. getMode()
				// must stay a valid index into worldNames.
				authHelper.worldNames[2] = hud.getTargetName();
			}

			smallFont.draw(batch, authHelper.worldNames[hud.getMode()], baseWidth -110, baseHeight -10, 100, 16, false);
			smallFont.setColor(1, 1, 1, 1);

			batch.end();
			if(hud.consumeDirty()){
				rebuildChatView();
			}

			stage.getViewport().apply();
			stage.act(); // Perform ui logic
			stage.draw(); // Draw the ui

			uiStage.getViewport().apply();
			uiStage.act();
			uiStage.draw();
		}
	}

}
