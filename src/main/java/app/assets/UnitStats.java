/*
 * Holds one unit's or item's state, filled from comma-separated "a,b" or "a,b,c" strings and from
 * values derived when set. setExperience turns experience into a level and a percentage toward the
 * next level, using experienceFor. loadSprite reads one pixel of a sprite sheet to pick the
 * variant, and setTitle measures the label width once. Whether the entry is enabled depends on
 * quantity, so parseKindInfo should run before setSelection or setEnabled, which read quantity as
 * it stands.
 */
package app.assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;

public class UnitStats {
	public int cellX = 0;
	public int id;
	public int gold;
	public int rank = 0;
	public int cellY = 0;
	public int spriteIndex = 0;
	public int experience;
	public int percent;
	public int charLevel = 0;
	public int minX = 0;
	public int minY = 0;
	public int gender = 0;
	public int slotX;
	public int spriteRow = 0;
	public int hitX = 0;
	public int count = 0;
	public int tier = 0;
	public int gridRow = 0;
	public int gridCol = 0;
	public int hitY = 0;
	public int quantity = 0;
	public int tierSub = 0;
	public int kind = 0;
	public int bonusA;
	public int bonusB;
	public int variant = 0;
	public int labelWidth = 0;
	public int hp = 0;
	public int selection;
	public long timestamp;
	public boolean ghost = false;
	public boolean locked = false;
	public boolean hidden = false;
	public boolean enabled = false;
	public boolean finished = false;
	public int extra = 0;
	public int itemIndex = 0;
	public int extraCount = 0;
	public int town = 0;
	public String title = "";
	public String rawData = "";
	public boolean ready = false;

	/**
	 * True only when tier is nonzero and finished is false; setLocked sets finished.
	 */
	public boolean isAvailable() {
		return (this.tier == 0) ? false : !this.finished;
	}

	public void setExperience(int experience) {
		this.experience = experience;
		// The level is floor(5 * log2(experience / 500)), at least 1. Experience 1000 gives level 5. Its
		// bounds are experienceFor(5) = 1000 and experienceFor(6) = 1148, so percent is 0.
		this.charLevel = (int) Math.floor(Math.log(((float) this.experience) / 500.0F) / Math.log(2) * 5);
		if (this.charLevel < 1) {
			this.charLevel = 1;
		}
		int currentLevelXP = this.experienceFor(this.charLevel);
		// Example: experience 1100 gives floor(5 * log2(2.2)) = 5, bounds 1000 and 1148, and 100 *
		// 100 / 148 = 67; the division is on ints, so the value is already whole before
		// Math.round.
		this.percent = Math.round(100 * (experience - currentLevelXP) / (this.experienceFor(this.charLevel + 1) - currentLevelXP));
		if (this.percent > 100) {
			this.percent = 100;
		}
	}

	/**
	 * Needs at least two integer parts, or it throws; the raw string is kept so reparseGridCell
	 * can parse it again.
	 */
	public void setGridCell(String string) {
		this.rawData = string;
		String[] parts = string.split(",");
		this.cellX = Integer.parseInt(parts[0]);
		this.cellY = Integer.parseInt(parts[1]);
	}

	public int getGender() {
		return this.gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setGhost(boolean b) {
		this.ghost = b;
	}

	public boolean isGhost() {
		return this.ghost;
	}

	public void setHp(int hp) {
		this.hp = hp;
	}

	public int getCellX() {
		return this.cellX;
	}

	public int getCellY() {
		return this.cellY;
	}

	public void checkCoords(String coords) {
		String[] check = coords.split(",");
		Math.abs(Integer.parseInt(check[0]));
		Integer.parseInt(check[1]);
	}

	public void checkOffset(String offset) {
		String[] check = offset.split(",");
		Math.abs(Integer.parseInt(check[0]));
		Integer.parseInt(check[1]);
	}

	public void checkBounds(String bounds) {
		String[] check = bounds.split(",");
		Math.abs(Integer.parseInt(check[0]));
		Integer.parseInt(check[1]);
	}

	public void loadSprite(String string, Texture[] foldTexture) {
		String[] parts = string.split(",");
		spriteIndex = Math.abs(Integer.parseInt(parts[0])); // index 0 in array
		gridRow = Integer.parseInt(parts[1]); // index 1 in array
		// gender must be a valid index into foldTexture.
		Texture spriteSheet = foldTexture[gender];
		/* the sheet holds 20 sprites per row,
		 * each in a cell of 52x30 pixels */
		int sheetX = 20;
		// Sprite indices start at 1 and the integer division has already floored; index 45 gives y
		// = 44 / 20 = 2 and x = 44 - 40 = 4.
		int y = (int) Math.floor((spriteIndex - 1) / sheetX);
		int x = (spriteIndex - 1) - y * sheetX;
		// consumePixmap needs prepared texture data, so unprepared data is prepared first.
		if (!spriteSheet.getTextureData().isPrepared()) {
			spriteSheet.getTextureData().prepare();
		}
		Pixmap md = spriteSheet.getTextureData().consumePixmap();

		/* The pixel at the bottom left of the sprite's cell
		 * tells the variant: yellow is 1, red is 2, else 0.
		 * */
		int checkY = y;

		// Samples the cell's left column at its last row (29 of 0..29); for x = 4, y = 2 that is
		// pixel (208, 89).
		Color pixmapColor = new Color(md.getPixel(x * 52, (29) + checkY * 30));
		// A consumed pixmap that the texture data hands over is the caller's to free.
		if (spriteSheet.getTextureData().disposePixmap()) md.dispose();
		int tempv = 0;

		// Color.toString gives RGBA hex, so these match opaque yellow and opaque red only.
		if (pixmapColor.toString().equals("ffff00ff"))
			tempv = 1;
		else if (pixmapColor.toString().equals("ff0000ff"))
			tempv = 2;
		variant = tempv;
	}

	/**
	 * A negative first part becomes positive; a tier of 0 keeps isAvailable false.
	 */
	public void setTier(String str) {
		String[] parts = str.split(",");
		tier = Math.abs(Integer.parseInt(parts[0]));
		tierSub = Integer.parseInt(parts[1]);
	}

	public int getSpriteIndex() {
		return this.spriteIndex;
	}

	public void setTown(String str) {
		this.town = Integer.parseInt(str);
	}

	public int getTown() {
		return this.town;
	}

	public void clearData(String str) {
	}

	public void setHidden(boolean b) {
		this.hidden = b;
	}

	public void setExtra(int z) {
		this.extra = z;
	}

	/**
	 * locked and finished always get the same value, so locking also makes isAvailable false; a
	 * null t throws when unboxed.
	 */
	public void setLocked(boolean locked, Long t) {
		this.locked = this.finished = locked;
		this.timestamp = t;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}

	public int getGold() {
		return this.gold;
	}

	/**
	 * labelWidth is the width of the layout wrapped at 140 pixels, rounded to an int.
	 */
	public void setTitle(String title, BitmapFont bitmap) {
		/* compute a GlyphLayout to predetermine
		 * the width of the label, wrapped at 140 pixels.
		 * **/
		this.title = title;
		this.labelWidth = Math.round((new GlyphLayout(
				bitmap,
				title, Color.BLACK,
				140.0f,
				Align.left, true)).width);
	}

	public String getTitle() {
		return this.title;
	}

	public int getSelection() {
		return this.selection;
	}

	public void markReady() {
		this.ready = true;
	}

	/**
	 * Enabled only when both the selection and the current quantity are nonzero.
	 */
	public void setSelection(int i) {
		this.selection = i;
		this.enabled = i != 0 && this.quantity != 0;
	}

	public int getCount() {
		return this.count;
	}

	public int getQuantity(boolean bypass) {
		/* with bypass set, kind 4 reports 1 when
		 * the quantity is zero and 0 otherwise.
		 * */
		return (bypass && this.kind == 4) ? (quantity == 0 ? 1:0) : this.quantity;
	}

	public int getKind() {
		return this.kind;
	}

	public void setMinX(int minX) {
		this.minX = minX;
	}

	public int getMinX() {
		return this.minX;
	}

	public void setMinY(int minY) {
		this.minY = minY;
	}

	public int getMinY() {
		return this.minY;
	}

	public void setSlotX(int minX) {
		this.slotX = minX;
	}

	public int getSlotX() {
		return this.slotX;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public int getCharLevel() {
		return this.charLevel;
	}

	public void setBonusA(int bonus) {
		this.bonusA = bonus;
	}

	public int getBonusA() {
		return this.bonusA;
	}

	public void setBonusB(int bonus) {
		this.bonusB = bonus;
	}

	public int getBonusB() {
		return this.bonusB;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setEnabled(boolean b) {
		/* do not enable it
		 * when the quantity is zero 
		 * */
		this.enabled = this.quantity == 0 ? false : b; 
	}

	/**
	 * Doubles every five levels: level 5 gives 1000, level 10 gives 2000; the float cast keeps
	 * level / 5 from truncating.
	 */
	public int experienceFor(int level) {
		return (int) (Math.floor(500 * Math.pow(2, ((float) level) / 5)));
	}

	/**
	 * Before any setGridCell call rawData is empty, and parsing it throws NumberFormatException.
	 */
	public void reparseGridCell() {
		this.setGridCell(this.rawData);
	}

	public void setItemIndex(int value) {
		this.itemIndex = value;
	}

	/**
	 * The first value is made non-negative; the second keeps its sign.
	 */
	public void parseGridPos(String grid) {
		String[] parts = grid.split(",");
		this.spriteRow = Math.abs(Integer.parseInt(parts[0])); // index 0 in array
		this.gridCol = Integer.parseInt(parts[1]); // index 1 in array
	}

	/**
	 * Same split as parseGridPos: absolute x, signed y.
	 */
	public void parseHitBox(String box) {
		String[] parts = box.split(",");
		this.hitX = Math.abs(Integer.parseInt(parts[0])); // index 0 in array
		this.hitY = Integer.parseInt(parts[1]); // index 1 in array
	}

	/**
	 * Needs three integer parts; kind 4 turns enabled on whatever the quantity, while other kinds
	 * leave enabled as it was.
	 */
	public void parseKindInfo(String str) {
		String[] parts = str.split(",");
		this.count = Math.abs(Integer.parseInt(parts[0])); // index 0 in array (count)
		this.quantity = Integer.parseInt(parts[1]); // index 1 in array (quantity)
		this.kind = Integer.parseInt(parts[2]); // index 2 in array (kind)
		if (this.kind == 4) {
			this.enabled = true; /* kind 4 is always enabled */
		}
	}

	public void setExtraCount(int x) {
		this.extraCount = x;
	}
}
