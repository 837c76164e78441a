package app.game;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;

import app.iso.IsoProjection;
import app.map.GameMap;
import app.map.MapConfig;
import app.map.MapHelper;
import app.map.MapState;
import app.net.MessageSender;

public class MainGame extends InputAdapter implements ApplicationListener {
	public int[][] cellValues;
	public OrthographicCamera camera;
	public MessageSender messageSender;
	public MapHelper mapHelper;
	public MapState mapState;
	public GameMap map;
	public MapConfig mapConfig;
	public int cameraOffsetX;
	public int cameraOffsetY;
	public Stage stage;
	public double elapsedTime;
	public FrameBuffer frameBuffer;
	public String statusText;
	public int mode;
	public boolean active;
	public String messageText;
	public float scrollX;
	public float scrollY;
	public int startTileX;
	public int startTileY;
	public int pendingAction;
	public int screenMode;
	public IsoProjection projection;
	public int mapWidth;
	public int mapHeight;

	public final void buildMap() {
		GameMap map = this.map;
		mapWidth = map.width;
		mapHeight = map.height;
		scrollX = 0.0F;
		scrollY = 0.0F;
		Vector3 position = camera.position;
		position.x = 0.0F;
		position.y = 0.0F;
		// The camera was just moved to the origin, so this translation places it exactly on the
		// start tile rather than adding to an earlier offset.
		cameraOffsetX = projection.toScreenX(this.startTileX, this.startTileY);
		int screenY = cameraOffsetY = projection.toScreenY(this.startTileX, this.startTileY);
		camera.translate(cameraOffsetX, screenY);
		GameMap gameMap = this.map;
		// Caches 0..cacheCount-1 hold ground tiles and cacheCount..2*cacheCount-1 hold the overlay
		// for the same tiles, so caches and cacheIds need 2*cacheCount slots.
		for (int c = 0; c < gameMap.cacheCount; c++) {
			gameMap.caches[c] = new SpriteCache();
			gameMap.caches[gameMap.cacheCount + c] = new SpriteCache();
			gameMap.caches[c].beginCache();
			gameMap.caches[gameMap.cacheCount + c].beginCache();
		}
		//Ground tiles, split over caches of 1000 tiles each; overlay caches follow the ground caches
		int floorColumns = (int) Math.floor(gameMap.floorTexture.getWidth() / 64);
		int rowX = -32;
		int rowY = -16;
		int cacheIndex = 0;
		int cacheFill = 0;
		for (int ty = 0; ty < gameMap.height; ty++) {
			for (int tx = 0; tx < gameMap.width; tx++) {
				// Isometric placement: tile (2,1) gives drawX = 64 + 0 and drawY = 32 - 32, so
				// (64, 0) before the map offset.
				int drawX = tx * 64 / 2 + rowX + gameMap.offsetX;
				int drawY = tx * 32 / 2 + rowY + gameMap.offsetY;
				int[][] floorTiles = gameMap.floorTiles;
				boolean flipFloor = floorTiles[tx][ty] < 0;
				boolean flipOverlay = gameMap.overlayTiles[tx][ty] < 0;
				// A tile value's sign selects a horizontal flip and its magnitude minus one is the
				// sheet index; an overlay value of 0 yields -1 and is skipped.
				int floorTile = Math.abs(floorTiles[tx][ty]) - 1;
				int overlayTile = Math.abs(gameMap.overlayTiles[tx][ty]) - 1;
				// With a 512-wide sheet (8 columns), index 10 reads source (128, 33). The overlay
				// uses floorColumns too, so both sheets must share the column count.
				int floorRow = (int) Math.floor(floorTile / floorColumns);
				SpriteCache cache = gameMap.caches[cacheIndex];
				Texture texture = gameMap.floorTexture;
				float fx = drawX;
				float fy = drawY;
				cache.add(texture, fx, fy, 64.0F, 33.0F, (floorTile - floorColumns * floorRow) * 64, floorRow * 33, 64, 33, flipFloor, false);
				if (overlayTile >= 0) {
					int overlayRow = (int) Math.floor(overlayTile / floorColumns);
					gameMap.caches[gameMap.cacheCount + cacheIndex]
							.add(gameMap.overlayTexture, fx, fy, 64.0F, 33.0F, (overlayTile - floorColumns * overlayRow) * 64, overlayRow * 33, 64, 33, flipOverlay, false);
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
		for (int c = 0; c < gameMap.cacheCount; c++) {
			gameMap.cacheIds[c] = gameMap.caches[c].endCache();
			int[] ids = gameMap.cacheIds;
			int overlayIndex = gameMap.cacheCount + c;
			ids[overlayIndex] = gameMap.caches[overlayIndex].endCache();
		}
		int wallColumns = (int) Math.floor(gameMap.wallTexture.getWidth() / 68);
		int tallColumns = (int) Math.floor(gameMap.tallTexture.getWidth() / 128);
		int decorColumns = (int) Math.floor(gameMap.decorTexture.getWidth() / 64);
		int blockColumns = (int) Math.floor(gameMap.blockTexture.getWidth() / 64);
		for (int tx = 0; tx < gameMap.width; tx++) {
			for (int ty = 0; ty < gameMap.height; ty++) {
				int[][] decorTiles = gameMap.decorTiles;
				if (decorTiles[tx][ty] != 0) {
					boolean flip = decorTiles[tx][ty] < 0;
					int tile = Math.abs(decorTiles[tx][ty]) - 1;
					int row = (int) Math.floor(tile / decorColumns);
					gameMap.decorSprites[tx][ty] = new Sprite(gameMap.decorTexture, (tile - decorColumns * row) * 64, row * 64, 64, 64);
					Sprite sprite = gameMap.decorSprites[tx][ty];
					IsoProjection proj = gameMap.projection;
					int cellX = tx + 1;
					int cellY = ty + 1;
					sprite.setPosition(proj.toScreenX(cellX, cellY) - 32 + gameMap.offsetX, gameMap.projection.toScreenY(cellX, cellY) - 16 + gameMap.offsetY);
					gameMap.decorSprites[tx][ty].flip(flip, false);
				}
			}
			for (int ty = 0; ty < gameMap.height; ty++) {
				int[][] blockTiles = gameMap.blockTiles;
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
					if (gameMap.blockKinds.containsKey(gameMap.blockTiles[tx][ty])) {
						kind = gameMap.blockKinds.get(gameMap.blockTiles[tx][ty]).intValue();
					} else {
						// consumePixmap needs prepared texture data.
						if (!gameMap.blockTexture.getTextureData().isPrepared()) {
							gameMap.blockTexture.getTextureData().prepare();
						}
						//The bottom-left pixel of each block marks its kind
						Pixmap pixmap = gameMap.blockTexture.getTextureData().consumePixmap();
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
						gameMap.blockKinds.put(gameMap.blockTiles[tx][ty], kind);
					}
					gameMap.blockSprites[tx][ty] = new Sprite(gameMap.blockTexture, column * 64, row * 64, 64, 63);
					Sprite sprite = gameMap.blockSprites[tx][ty];
					IsoProjection proj = gameMap.projection;
					int cellX = tx + 1;
					int cellY = ty + 1;
					// Kinds other than 1 and 3 sit 32 pixels lower, and flipped kind-2 blocks move
					// 4 pixels left.
					sprite.setPosition(proj.toScreenX(cellX, cellY) - 32 + gameMap.offsetX - (kind == 2 && flip ? 4 : 0),
							gameMap.projection.toScreenY(cellX, cellY) - 16 + 1 + gameMap.offsetY + (kind != 1 && kind != 3 ? 32 : 0));
					gameMap.blockSprites[tx][ty].flip(flip, false);
				}
			}
			for (int ty = 0; ty < gameMap.height; ty++) {
				int wallTile = gameMap.wallTiles[tx][ty];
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
					gameMap.wallSprites[tx][ty] = new Sprite(gameMap.wallTexture, (tile - wallColumns * row) * 68, row * 208, 68, 208);
					Sprite sprite = gameMap.wallSprites[tx][ty];
					IsoProjection proj = gameMap.projection;
					int cellX = tx + 1;
					int cellY = ty + 1;
					sprite.setPosition(proj.toScreenX(cellX, cellY) - 32 + gameMap.offsetX - shift, gameMap.projection.toScreenY(cellX, cellY) - 32 + gameMap.offsetY);
					gameMap.wallSprites[tx][ty].flip(flip, false);
				}
			}
			for (int ty = 0; ty < gameMap.height; ty++) {
				int[][] tallTiles = gameMap.tallTiles;
				int tallTile = tallTiles[tx][ty];
				if (tallTiles[tx][ty] != 0) {
					boolean flip = tallTile < 0;
					int tile = Math.abs(tallTile) - 1;
					int row = (int) Math.floor(tile / tallColumns);
					gameMap.tallSprites[tx][ty] = new Sprite(gameMap.tallTexture, (tile - tallColumns * row) * 128, row * 275, 128, 275);
					Sprite sprite = gameMap.tallSprites[tx][ty];
					IsoProjection proj = gameMap.projection;
					int cellX = tx + 1;
					int cellY = ty + 1;
					sprite.setPosition(proj.toScreenX(cellX, cellY) + gameMap.offsetX - 32, gameMap.projection.toScreenY(cellX, cellY) - 16 + gameMap.offsetY);
					gameMap.tallSprites[tx][ty].flip(flip, false);
				}
			}
		}
		System.nanoTime();
		frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, 64, 128, false);
		try {
			int[][] cells = cellValues;
			int startTileX = this.startTileX;
			// Start tiles are 1-based; a start outside cellValues throws and is handled by the
			// catch below.
			int[] column = cells[startTileX - 1];
			int startTileY = this.startTileY;
			// Cell values 7 through 10 inclusive queue action 7.
			if (column[startTileY - 1] >= 7 && cells[startTileX - 1][startTileY - 1] <= 10) {
				pendingAction = 7;
			}
			updateView();
			float cameraX = camera.position.x;
		} catch (Exception ex) {
			messageSender.send("053|");
			screenMode = 6;
		}
	}
}
