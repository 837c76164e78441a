/*
 * Holds the state of every other player in parallel maps keyed by player id, turns that state into
 * layered sprite groups each tick, and draws them with names and health bars. Records arrive
 * through addRecord, and reset(slot) rebuilds every map and creates the players of that slot with
 * createPlayer. The per-player maps stay null until reset runs, and tileMap must be set through
 * setGrid before createPlayer. The setters change state, direction, phase or equipment and set the
 * id's dirty flag; updatePositions then rebuilds sprites for dirty or chatting players near the
 * viewer, advances animation phases and records each sprite's screen position and grid cell.
 * getPlayersAt returns the arrays that drawSprites and drawHealthBars read.
 */
package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import app.config.GameConstants;
import app.config.Helpers;
import app.config.SpriteGroup;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerManager {
	/**
	 * Grid cell "x,y" at which each player currently counts as standing; updatePositions writes
	 * it, and isAt and getPlayersAt search it.
	 */
	public HashMap<Integer, String> positionKeys;
	public Map<Integer, SpriteGroup> sprites;
	/**
	 * Every value is a UnitStats, cast back at each use.
	 */
	public Map<Integer, Object> players; 
	/**
	 * Action state code per id. Codes 12 to 14 are ignored by setState until updatePositions ends
	 * them, and 3 marks a player dropped at the vision border.
	 */
	public Map<Integer, Integer> state;
	/**
	 * 1 when the last setState call passed 15, else 0. updatePositions reads it as the jump flag.
	 */
	public Map<Integer, Integer> stateFlag;
	/**
	 * 1 keeps a player on the vision border from being set to state 3; getNearbyIds resets it to 0
	 * once the player is inside the border.
	 */
	public Map<Integer, Integer> pending;
	public Map<Integer, Integer> gridX;
	public Map<Integer, Integer> gridY;
	/**
	 * Previous grid cell, copied from gridX/gridY by moveTo before the new cell is written, and
	 * used as the start of walk and slide animations.
	 */
	public Map<Integer, Integer> prevGridX;
	public Map<Integer, Integer> prevGridY;
	/**
	 * Facing direction, normally 1 to 4. getRank answers 1 for an id without an entry.
	 */
	public Map<Integer, Integer> rank;
	public Map<Integer, Integer> prevRank;
	/**
	 * Animation step per id. updatePositions advances it only on calls where tickCounter has
	 * reached 4.
	 */
	public Map<Integer, Integer> phase;
	/**
	 * 1 means updatePositions must rebuild the id's sprite. Nearly every setter sets it.
	 */
	public Map<Integer, Integer> dirtyFlags;
	/**
	 * Indexed as [x - 1][y - 1], so grid coordinates start at 1.
	 */
	public int[][] tileMap;
	/**
	 * Counts the calls of updatePositions from 1 to 4 and is reset to 0 after the fourth, so
	 * phases step once every four calls.
	 */
	public int tickCounter = 0;
	public List<Integer> queuedIds = new ArrayList<Integer>();
	public Helpers util = new Helpers();
	/**
	 * Per-id lists of move times, used by moveTo to measure how fast moves arrive.
	 */
	public EventLog timing = new EventLog();
	public Map<Integer, SpeechBubble> chatBubbles = new HashMap<Integer, SpeechBubble>();
	/**
	 * Each texture pair is indexed by gender, 0 for the female sheet and 1 for the male one, and
	 * filled by loadTextures.
	 */
	public Texture[] bodyTextures = new Texture[2];
	public Texture[] hairTextures = new Texture[2];
	public Texture[] armorTextures = new Texture[2];
	public Texture[] bottomTextures = new Texture[2];
	public Texture[] hatTextures = new Texture[2];
	public Texture[] shoeTextures = new Texture[2];
	public Texture mainTexture;
	public Texture weaponTexture = null;
	public GameConstants layout;
	public Texture balloonTexture;
	public BitmapFont nameFont;
	public int originX;
	public int originY;
	/**
	 * Scale factors for the per-phase walking offset in updatePositions.
	 */
	public float spreadX = 0.89f;
	public float spreadY = 0.45f;
	/**
	 * Id whose action is running after beginAction, 0 when none.
	 */
	public int activeId = 0;
	/**
	 * Non-zero while the health bar of the id is shown. setHp starts it at 1 and updatePositions
	 * counts it up to its reset.
	 */
	public Map<Integer, Integer> emoteTimers;
	public Map<Integer, Integer> hp;
	/**
	 * Raw records waiting for reset, together with the slot each belongs to. Both are emptied by
	 * every reset.
	 */
	public Map<Integer, String[]> rawRecords;
	public Map<Integer, Integer> recordSlots;
	/**
	 * Set to 8 by beginAction; isActionPending reports whether it is non-zero.
	 */
	public int actionFrames = 0;
	public int selectedId = 0;

	/**
	 * Loads the hat and balloon textures at once; the other sheets come from loadTextures.
	 */
	public PlayerManager(BitmapFont nameFont, int startX, int startY, GameConstants layout)
	{
		this.layout = layout;
		this.nameFont = nameFont;
		originX = startX;
		originY = startY;
		hatTextures[0] = new Texture(Gdx.files.internal("data/hat_f.png"));
		hatTextures[1] = new Texture(Gdx.files.internal("data/hat_m.png"));
		balloonTexture = new Texture(Gdx.files.internal("data/baloon.png"));
		emoteTimers = new HashMap<Integer, Integer>();
		hp = new HashMap<Integer, Integer>();
		rawRecords = new HashMap<Integer, String[]>();
		recordSlots = new HashMap<Integer, Integer>();
	}
	
	/*
	 * Clears all per-player data and recreates the players from the stored records of the given slot
	 */
	public void reset(int playerId)
	{
		tickCounter = 0;
		players = new HashMap<Integer, Object>();
		gridX = new HashMap<Integer, Integer>();
		gridY = new HashMap<Integer, Integer>();
		prevGridX = new HashMap<Integer, Integer>();
		prevGridY = new HashMap<Integer, Integer>();
		prevRank = new HashMap<Integer, Integer>();
		rank = new HashMap<Integer, Integer>();
		state = new HashMap<Integer, Integer>();
		stateFlag = new HashMap<Integer, Integer>();
		pending = new HashMap<Integer, Integer>();
		phase = new HashMap<Integer, Integer>();
		dirtyFlags = new HashMap<Integer, Integer>();
		sprites = new HashMap<Integer, SpriteGroup>();
		positionKeys = new HashMap<Integer, String>();
		// Old bubbles are disposed before the map is replaced, so their resources are released.
		for(SpeechBubble bubble : chatBubbles.values()) bubble.dispose();
		chatBubbles = new HashMap<Integer, SpeechBubble>();
		queuedIds = new ArrayList<Integer>();	
		emoteTimers = new HashMap<Integer, Integer>();
		hp = new HashMap<Integer, Integer>();

		// Only records whose slot equals playerId become players. createPlayer reads tileMap, so
		// setGrid must have run first.
		for(Map.Entry<Integer, Integer> item : recordSlots.entrySet()) {			
			if(item.getValue() == playerId) {
				int id = item.getKey();
				createPlayer(rawRecords.get(id));
			}
		}
		
		// Records of every slot are dropped here, including those that did not match.
		recordSlots.clear();
		rawRecords.clear();
	
		// Because this runs after the loop, the timing lists just added by createPlayer are
		// removed as well. moveTo returns false for an id that has no list.
		timing.moveTimes.clear();
		timing.archive.clear();
		activeId = 0;
	}
	public void addRecord(String[] data, int playerId)
	{
		// A second record with the same id replaces the first one and its slot.
		int id = Integer.parseInt(data[0]);
		rawRecords.put(id, data);
		recordSlots.put(id, playerId);
	}
	public int createPlayer(String[] data)
	{
		UnitStats player = new UnitStats();
		// Needs at least 20 fields. Fields 0 to 4 and 6 to 19 are read and field 5 is not; a
		// non-numeric value in a parsed field throws NumberFormatException.
		int id = Integer.parseInt(data[0]);
		player.setId(id);
		player.setTitle(data[1], nameFont);
		player.setBonusA(Integer.parseInt(data[2]));
		player.setBonusB(Integer.parseInt(data[3]));
		player.setSlotX(Integer.parseInt(data[4]));
		player.setGender(Integer.parseInt(data[6]));
		player.setRank(Integer.parseInt(data[7]));
		player.setGridCell(data[8]);
		player.loadSprite(data[9], hatTextures);
		player.checkCoords(data[10]);
		player.parseGridPos(data[11]);
		player.parseHitBox(data[12]);
		player.checkOffset(data[13]);
		player.parseKindInfo(data[14]);
		player.checkBounds(data[15]);
		player.setTier(data[16]);
		player.setTown(data[18]);
		player.setSelection(Integer.parseInt(data[19]));
		players.put(id, player);
		// getBonusA and getBonusB are used as the grid cell, and getSlotX as the starting
		// direction, for both the current and the previous values.
		gridX.put(id, player.getBonusA());
		gridY.put(id, player.getBonusB());
		prevGridX.put(id, player.getBonusA());
		prevGridY.put(id, player.getBonusB());
		prevRank.put(id, player.getSlotX());
		rank.put(id, player.getSlotX());
		state.put(id, Integer.parseInt(data[17]));
		stateFlag.put(id, 0);
		pending.put(id, 0);
		phase.put(id, 0);
		hp.put(id, 0);
		emoteTimers.put(id, 0);
		// A tile value of 7 or more at the spawn cell overrides the state read from field 17 with
		// state 7. The indexes are 1-based, so a cell of 0 throws.
		if(tileMap[player.getBonusA() - 1][player.getBonusB() - 1] >= 7) {
			state.put(id, 7);
		}
		// The new player gets drawn on the next updatePositions.
		dirtyFlags.put(id, 1);
		//Create timings for this playerId, used in movement functions
		List<Long> timings = new ArrayList<Long>();
		List<Long> archive = new ArrayList<Long>();
		timing.moveTimes.put(id, timings);
		timing.archive.put(id, archive);
		return id;
	}
	
	/**
	 * drawHealthBars treats value as a percentage, so 100 gives the full 34-pixel bar. The timer
	 * set to 1 here makes the bar visible.
	 */
	public void setHp(int id, int value)
	{
		hp.put(id, value);
		emoteTimers.put(id, 1); //the health bar stays visible while this timer runs
	}
	public int getCount(int id)
	{
		// Returns the player's getKind value, or 0 for an unknown id.
		UnitStats player = (UnitStats) players.get(id);
		if(player == null)
			return 0;
		return player.getKind();
	}
	public void setPetId(int id, int petId)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(player != null) {
			player.setSelection(petId);
			players.put(id, player);
			dirtyFlags.put(id, 1);
		}
	}
	public int getWeaponColor(int id, boolean isSkill)
	{
		// Returns getQuantity(isSkill), or 0 for an unknown id.
		UnitStats player = (UnitStats) players.get(id);		
		if(player == null)
			return 0;
		return player.getQuantity(isSkill);
	}
	public int getWeaponId(int id)
	{
		// Returns the player's getCount value, or 0 for an unknown id.
		UnitStats player = (UnitStats) players.get(id);		
		if(player == null)
			return 0;
		return player.getCount();
	}
	public int getTown(int id)
	{
		// Throws NullPointerException for an unknown id.
		UnitStats player = (UnitStats) players.get(id);
		return player.getTown();
	}
	/**
	 * Body, hair, bottom and shoe sheets are reloaded on every call. Armor and weapon sheets are
	 * loaded only while still null. pack becomes mainTexture, the source of ghost faces and sheath
	 * sprites in buildSprites.
	 */
	public void loadTextures(Texture pack)
	{
		//Female
		bodyTextures[0] = new Texture(Gdx.files.internal("data/hero_f.png"));
		hairTextures[0] = new Texture(Gdx.files.internal("data/hair_f.png"));
		if(armorTextures[0] == null) {
			armorTextures[0] = new Texture(Gdx.files.internal("data/armor_f.png"));
		}
		bottomTextures[0] = new Texture(Gdx.files.internal("data/bottom_f.png"));
		shoeTextures[0] = new Texture(Gdx.files.internal("data/shoes_f.png"));
		
		//Male
		bodyTextures[1] = new Texture(Gdx.files.internal("data/hero_m.png"));
		hairTextures[1] = new Texture(Gdx.files.internal("data/hair_m.png"));
		if(armorTextures[1] == null) {
			armorTextures[1] = new Texture(Gdx.files.internal("data/armor_m.png"));
		}
		
		bottomTextures[1] = new Texture(Gdx.files.internal("data/bottom_m.png"));
		shoeTextures[1] = new Texture(Gdx.files.internal("data/shoes_m.png"));
		
		if(weaponTexture == null)
			weaponTexture = new Texture(Gdx.files.internal("data/wep.png"));
		mainTexture = pack;
	}
	public int getState(int id)
	{
		// Unboxing throws NullPointerException for an id without a state.
		return state.get(id);
	}
	public boolean isGhost(int id)
	{
		UnitStats player = ((UnitStats) players.get(id));
		if(player != null) {
			return player.isGhost();
		}
		return false;
	}
	public boolean hasPlayer(int id)
	{
		return players.containsKey(id);
	}
	public int getRank(int id)
	{
		if(rank.containsKey(id)) {
			return rank.get(id);
		}
		return 1;
	}
	public int getGridX(int id)
	{
		return gridX.get(id);
	}
	public int getGridY(int id)
	{
		return gridY.get(id);
	}
	public void setState(int id, int state)
	{	
		// States 12 to 14 cannot be overwritten here; only updatePositions moves a player out of
		// them.
		int currentState = this.state.get(id);
		if(currentState >= 12 && currentState <= 14) {
			return;
		}
		this.state.put(id, state);
		// Only state 15 raises the jump flag, and any other state lowers it again.
		if(state == 15) {
			stateFlag.put(id, 1);
		} else {
			stateFlag.put(id, 0);
		}
		dirtyFlags.put(id, 1);
	}
	public void setPending(int id)
	{
		//Keeps the player from being despawned at the edge of the vision
		pending.put(id, 1);
	}
	public void setBottoms(int id, String value)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(player != null) {
			player.parseHitBox(value);
			players.put(id, player);
			dirtyFlags.put(id, 1);
		}
	}
	public void setGhost(int id)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(player != null) {
			player.setGhost(true);
			players.put(id, player);
			dirtyFlags.put(id, 1);
		}
	}
	public void setHair(int id, String value)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(player != null) {
			player.setGridCell(value);
			players.put(id, player);
			dirtyFlags.put(id, 1);
		}
	}
	public UnitStats getPlayer(int id)
	{
		return (UnitStats) players.get(id);
	}
	public void setHat(int id, String value)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(player != null) {
			player.loadSprite(value, hatTextures);
			players.put(id, player);
			dirtyFlags.put(id, 1);
		}
	}
	public void setDirection(int id, int value)
	{
		// Ignored during states 12 and 13. The old direction goes to prevRank because a walk in
		// progress keeps drawing with prevRank, as updatePositions does for states 1, 2, 12 and 15
		// while a phase runs.
		if(state.get(id) == 12 || state.get(id) == 13) {
			return;
		}
		if(value == 0) value = 1;
		prevRank.put(id, rank.get(id));
		rank.put(id, value);
		dirtyFlags.put(id, 1);
	}
	public void setPhase(int id, int value)
	{
		// During state 12 the phase belongs to updatePositions, so outside values are dropped.
		if(state.get(id) != 12) {
			phase.put(id, value);
			dirtyFlags.put(id, 1);
		}
	}
	public void setWeapon(int id, String value)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(player != null) {
			player.parseKindInfo(value);
			players.put(id, player);
			dirtyFlags.put(id, 1);
		}
	}
	public void setArmor(int id, String value)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(player != null) {
			player.parseGridPos(value);
			players.put(id, player);
			dirtyFlags.put(id, 1);
		}
	}
	/**
	 * Returns getCellY (the hair colour) and throws for an unknown id.
	 */
	public int getHairColor(int id)
	{
		UnitStats player = ((UnitStats) players.get(id));
		return player.getCellY();
	}
	public void setShoes(int id, String value)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(player != null) {
			player.setTier(value);
			players.put(id, player);
			dirtyFlags.put(id, 1);
		}
	}
	public void setSelected(int id) 
	{
		// The previously selected player is marked dirty as well, so its selection outline is
		// removed on the next build.
		int lastId = selectedId;
		if(id!=0) {
			dirtyFlags.put(id, 1);
		}
		if(lastId != 0) {
			dirtyFlags.put(lastId, 1);
		}
		selectedId = id; 
		if(queuedIds.contains(id)){
			queuedIds.remove((Integer)id); //The object cast is important here, else it tries to remove by index
		}
	}
	public int getSelected() 
	{
		return selectedId;
	}
	/**
	 * Writes the stats to the player under id. Needs at
	 * least eight comma-separated values; values 1, 2 and 4 are not read.
	 */
	public void setAttributes(int id, String value)
	{
		String[] values = value.split(",");
		
		UnitStats player = (UnitStats) players.get(id);
		player.setExtra(Integer.parseInt(values[0]));
		player.setItemIndex(Integer.parseInt(values[3]));
		player.setExtraCount(Integer.parseInt(values[5]));
		player.setMinX(Integer.parseInt(values[6]));
		player.setMinY(Integer.parseInt(values[7]));

		players.put(id, player);
	}
	
	public int[] getNearbyIds(int perspective, int playerX, int playerY)
	{
		// The distance is measured along the two grid diagonals. With perspective 1 the limits are
		// Xdelta ≤ 17 and Ydelta ≤ 10. Example: a player at (10,5) and a viewer at (3,2) give
		// Xdelta |10+2-3-5| = 4 and Ydelta |5+10-2-3| = 10, which is included and lies on the
		// border.
		int VISION_WIDTH = perspective == 1 ? 16 : 18;
		List<Integer> nearbyIds = new ArrayList<Integer>(); 
		for(Integer id: players.keySet()){
			int Xdelta = Math.abs((gridX.get(id) + playerY) - playerX - gridY.get(id));
			int Ydelta = Math.abs(gridY.get(id) + (gridX.get(id) - playerY - playerX));
			// && binds tighter than ||, so players in states 12 to 14 are always included,
			// whatever their distance.
			int currentState = state.get(id);
			if(	Xdelta <= VISION_WIDTH + 1 && 
				Ydelta <= VISION_WIDTH - 7 + 1 ||
				currentState >= 12 &&
				currentState <= 14) {

				nearbyIds.add(id);
				//Players on the border of the vision are despawned unless pending
				if(Xdelta == VISION_WIDTH + 1 ||
				Ydelta == VISION_WIDTH - 7 + 1) {
					// Unless pending, a border player is set to state 3, and updatePositions then
					// drops its sprite and grid key.
					if(pending.get(id) == 0){
						state.put(id, 3);
						dirtyFlags.put(id, 1);
					}
				} else {
					// A pending mark lasts only until the player is seen inside the border once.
					if(pending.get(id) == 1)
						pending.put(id, 0);
				}
			}
		}
		return util.toIntArray(nearbyIds);
	}
	public void showBubble(int id, String message, int serverIndex)
	{
		// Ignored for ids that are not players. A new message replaces and disposes the old
		// bubble.
		if(players.containsKey(id)) {
			SpeechBubble bubble = new SpeechBubble(message, serverIndex);
			if(chatBubbles.containsKey(id)) chatBubbles.get(id).dispose();
			chatBubbles.put(id, bubble);
		}
	}
	/**
	 * Expired bubbles are removed only when asked for. Queued or locked players are then redrawn
	 * so their balloon icon can return.
	 */
	public SpeechBubble getBubble(int id)
	{
		if(chatBubbles.containsKey(id)) {
			SpeechBubble bubble = chatBubbles.get(id);
			UnitStats player = (UnitStats) players.get(id);
			boolean expired = bubble.isExpired();
			if(expired) {
				chatBubbles.remove(id);
				bubble.dispose();
				if(queuedIds.contains(id) || player.locked) {
					dirtyFlags.put(id, 1);
				}
				return null;
			}
			return chatBubbles.get(id);
		}
		return null;
	}
	public boolean isInRange(int id, int Xoffset, int Yoffset, int range)
	{
		// Uses the same diagonal distances as getNearbyIds, with both limited to range + 1.
		// Returns false before the first reset and for unknown ids.
		if(gridX != null && gridY != null && gridX.containsKey(id) && gridY.containsKey(id)) {
			int Xdelta = Math.abs((gridX.get(id) + Yoffset) - Xoffset - gridY.get(id));
			int Ydelta = Math.abs((gridX.get(id) - Yoffset) - Xoffset + gridY.get(id));
			if(Xdelta <= range + 1 && Ydelta <= range + 1) {
				return true;
			}
		}
		return false;
	}
	public boolean isAt(int X, int Y)
	{
		// Scans all grid keys, so the cost grows with the number of players.
		String location = X +","+ Y;
		return positionKeys.containsValue(location);
	}
	public void updatePositions(int perspective, int playerX, int playerY)
	{
		// Runs once per frame. A phase advances only on the call where the counter reaches 4, and
		// the counter is reset at the end of this method.
		tickCounter++;
		// This call can also set border players to state 3.
		int[] nearbyIds = getNearbyIds(perspective, playerX, playerY);
		for(int i = 0; i < nearbyIds.length; i++) {
			int id = nearbyIds[i];
			try {
				int redraw = dirtyFlags.get(id);
				// Stays true when there is no bubble, so only a live bubble forces a rebuild.
				boolean expired = true;
				if(chatBubbles.containsKey(id)) {
					SpeechBubble bubble = chatBubbles.get(id);
					expired = bubble.isExpired();
				}
				int phaseId = phase.get(id);
				int currentState = state.get(id);
				int jumpState = stateFlag.get(id);
				// State 12 with phase 0 is treated as phase 1 for this call only; the stored phase
				// is not changed.
				if(currentState == 12 && phaseId == 0) {
					phaseId = 1;
				}
				// The timer climbs by one per call. When it reads 21 it is set to 22 and then to
				// 0, so a bar started at 1 stays visible for 21 calls.
				int emote = emoteTimers.get(id);
				if(emote != 0) {
					emoteTimers.put(id, emote + 1);
				}
				if(emote > 20) {
					emoteTimers.put(id, 0);
				}
				int direction;
				// While a walk or jump phase runs, the facing from before the last direction
				// change is kept.
				if((currentState == 1 || currentState == 12 || currentState == 15 || currentState == 2) && phaseId != 0) {
					direction = prevRank.get(id);
				} else {
					direction = rank.get(id);
				}
				// Players in state 3 are never rebuilt. Others are rebuilt only when dirty or when
				// they have a live bubble.
				if((redraw != 0 || !expired) && currentState != 3) {
					boolean mirror = true;
					int spriteIndex = 0;
					// Direction 1 gives side 1 mirrored, 2 gives side 0 mirrored, 3 gives side 0
					// unmirrored and 4 gives side 1 unmirrored. Any other value keeps side 0
					// mirrored.
					if(direction == 1) {
						spriteIndex = 1;
					}
					if(direction == 2) {
						spriteIndex = 0;
					}
					if(direction == 3) {
						spriteIndex = 0;
						mirror = false;
					}
					if(direction == 4) {
						spriteIndex = 1;
						mirror = false;
					}
					// Frame column on the 26-pixel sheets. Examples: walking at phase 3 on side 1
					// gives 2 + 4 + 1 = 7; state 5 at phase 1 on side 1 gives 12 + 1 + 2 = 15;
					// state 10 at phase 2 on side 0 gives 16 + 2 - 1 = 17.
					int frame;
					if(currentState == 4) {
						frame = 10 + spriteIndex;
					} else if(currentState == 5) {
						frame = 12 + phaseId + (spriteIndex * 2);
					} else if(currentState == 7) {
						frame = 22 + spriteIndex;
					} else if(currentState == 9) {
						frame = 12 + (spriteIndex * 2);
					} else if(currentState == 10 && phaseId != 0) {
						frame = 16 + phaseId + (spriteIndex * 2) - 1;
					} else if(currentState == 11) {
						frame = 12 + (spriteIndex * 2);
					} else {
						if(phaseId <= 1) {
							frame = spriteIndex;
						} else {
							frame = 2 + (spriteIndex * 4) + (phaseId -2);
						}
					}
					UnitStats player = (UnitStats) players.get(id);
					// Layer mode for buildSprites: 1 in state 4, 2 in state 5 or 9 at phase 1, 3
					// in state 7, 4 for a running jump. A jump also adds 22 to the frame, so
					// walking frame 7 becomes 29, which buildSprites draws with the flipped weapon
					// of columns 28 to 31.
					int weaponRender;
					if(currentState == 4) {
						weaponRender = 1;
					} else if(currentState == 5 && phaseId == 1) {
						weaponRender = 2;
					} else if(currentState == 7) {
						weaponRender = 3;
					} else if(currentState == 9 && phaseId == 1) {
						weaponRender = 2;
					} else if(currentState != 11 && jumpState == 1 && phaseId != 0) {
						weaponRender = 4;
						frame += 22;
					} else {
						weaponRender = 0;
					}

					SpriteGroup sprite = buildSprites(frame, spriteIndex, mirror, player, weaponRender);
					
					// The whole group is flipped after it is built, so buildSprites already
					// chooses offsets for the mirrored case.
					sprite.flip(mirror, false);
					int oldX = 0;
					int oldY = 0;
					// States above 1 other than 12 and 15 stand on the current cell. Subtracting
					// 15 and 5 and adding the origin turns the grid pixel into the sprite's screen
					// corner.
					if(currentState > 1 && currentState != 12 && currentState != 15) {
						if(currentState == 4) {
							oldX = util.pixelX(gridX.get(id), gridY.get(id)) - 15 + originX;
							oldY = util.pixelY(gridX.get(id), gridY.get(id)) - 5 + originY;
							sprite.setPosition(oldX, oldY);
							sprites.put(id, sprite);
							positionKeys.put(id, gridX.get(id) +","+ gridY.get(id));
							// Poses in states 4 and 7 do not animate, so their dirty flag is
							// cleared at once. The animated states stay dirty and keep being
							// rebuilt.
							dirtyFlags.put(id, 0);
						} else if(currentState == 5 || currentState == 11) {
							// States 5 and 11 play phases 0 and 1, then return to state 0 once the
							// phase reaches 2.
							if(tickCounter >= 4) {
								phaseId++;
								if(phaseId >= 2) {
									state.put(id, 0);
									phaseId = 0;
								}
								phase.put(id, phaseId);
							}
							oldX = util.pixelX(gridX.get(id), gridY.get(id)) - 15 + originX;
							oldY = util.pixelY(gridX.get(id), gridY.get(id)) - 5 + originY;
							sprite.setPosition(oldX, oldY);
							sprites.put(id, sprite);
							positionKeys.put(id, gridX.get(id) +","+ gridY.get(id));
						} else if(currentState == 10) {
							// State 10 plays phases up to 3, then returns to state 0 once the
							// phase reaches 4.
							if(tickCounter >= 4) {
								phaseId++;
								if(phaseId >= 4) {
									state.put(id, 0);
									phaseId = 0;
								}
								phase.put(id, phaseId);
							}
							oldX = util.pixelX(gridX.get(id), gridY.get(id)) - 15 + originX;
							oldY = util.pixelY(gridX.get(id), gridY.get(id)) - 5 + originY;
							sprite.setPosition(oldX, oldY);
							sprites.put(id, sprite);
							positionKeys.put(id, gridX.get(id) +","+ gridY.get(id));
						} else if(currentState == 7) {
							// State 7 has no fixed -15 shift; each direction uses its own
							// horizontal offset, from 10 to 17 pixels.
							oldX = util.pixelX(gridX.get(id), gridY.get(id)) + originX;
							oldY = util.pixelY(gridX.get(id), gridY.get(id)) + originY;
							if(direction == 1) {
								oldX -= 10;
								oldY -= 14;
							} else if(direction == 2) {
								oldX -= 12;
								oldY -= 14;
							} else if(direction == 3) {
								oldX -= 15;
								oldY -= 14;
							} else {
								oldX -= 17;
								oldY -= 14;
							}
							sprite.setPosition(oldX, oldY);
							sprites.put(id, sprite);
							positionKeys.put(id, gridX.get(id) +","+ gridY.get(id));
							dirtyFlags.put(id, 0);
						} else if(currentState == 9) {
							// State 9 alternates phases 0 and 1 and never leaves the state by
							// itself.
							if(tickCounter >= 4) {
								phaseId++;
								if(phaseId >= 2) {
									phaseId = 0;
								}
								phase.put(id, phaseId);
							}
							oldX = util.pixelX(gridX.get(id), gridY.get(id)) - 15 + originX;
							oldY = util.pixelY(gridX.get(id), gridY.get(id)) - 5 + originY;
							sprite.setPosition(oldX, oldY);
							sprites.put(id, sprite);
							positionKeys.put(id, gridX.get(id) +","+ gridY.get(id));
						} else if(currentState == 13 || currentState == 14) {
							// State 13 cycles phases 1 to 5 while it slides; state 14 slides
							// without changing the phase.
							if(currentState == 13 && tickCounter >= 4) {
								phaseId++;
								if(phaseId > 5) {
									phaseId = 1;
								}
								phase.put(id, phaseId);
							}
							//Slides the sprite from the previous tile towards the current one
							SpriteGroup current = sprites.get(id);
							// Undoing the screen shift recovers the grid pixel the sprite last
							// stood at. This needs a stored sprite; without one, the exception is
							// caught below and the player is skipped.
							int fromX = (int) current.getOffsetX() + 15 - originX;
							int fromY = (int) current.getOffsetY() + 5 - originY;
							int targetX = util.pixelX(gridX.get(id), gridY.get(id));
							int targetY = util.pixelY(gridX.get(id), gridY.get(id));
							int deltaX = targetX - util.pixelX(prevGridX.get(id), prevGridY.get(id));
							int deltaY = targetY - util.pixelY(prevGridX.get(id), prevGridY.get(id));
							float stepX = 0.0f;
							float stepY;
							// The sprite moves 4 pixels per call along a straight axis, and 2
							// pixels on the dominant axis of a diagonal, with the other axis
							// scaled to match. Example: deltaX 30 and deltaY -15 give stepX = 60 /
							// -15 = -4 and stepY = 2, so each call moves 4 pixels right and 2 up.
							if(deltaX == 0) {
								stepY = 4.0f;
							} else if(deltaY == 0) {
								stepX = 4.0f;
								stepY = 0.0f;
							} else if(Math.abs(deltaY) >= Math.abs(deltaX)) {
								stepY = (float) (deltaY * 2) / deltaX;
								stepX = 2.0f;
							} else {
								stepX = (float) (deltaX * 2) / deltaY;
								stepY = 2.0f;
							}
							float moveX = Math.abs(stepX) * (deltaX < 0 ? -1 : 1);
							float moveY = Math.abs(stepY);
							oldX = (int) (fromX + moveX);
							oldY = (int) (fromY + moveY * (deltaY < 0 ? -1 : 1));
							// The test compares the distance covered since the previous cell with
							// the full delta. In the example, after 8 calls 32 ≥ 30, so the sprite
							// snaps to the target and returns to state 0. A zero delta ends the
							// slide at once.
							if(Math.abs(deltaY) >= Math.abs(deltaX)) {
								if(Math.abs(deltaY) <= Math.abs(targetY - oldY - deltaY)) {
									phase.put(id, 0);
									oldX = util.pixelX(gridX.get(id), gridY.get(id));
									oldY = util.pixelY(gridX.get(id), gridY.get(id));
									state.put(id, 0);
								}
							} else if(Math.abs(deltaX) <= Math.abs(targetX - oldX - deltaX)) {
								phase.put(id, 0);
								oldX = util.pixelX(gridX.get(id), gridY.get(id));
								oldY = util.pixelY(gridX.get(id), gridY.get(id));
								state.put(id, 0);
							}
							// The dirty flag stays set, so the slide continues on the next call.
							sprite.setPosition(oldX - 15 + originX, oldY - 5 + originY);
							positionKeys.put(id, gridX.get(id) +","+ gridY.get(id));
							sprites.put(id, sprite);
							dirtyFlags.put(id, 1);
							util.log("SLIDING " + oldX + "," + oldY);
						}
					} else {
						// This branch covers states 0, 1, 12 and 15, and every case that follows
						// assigns the position again.
						if(phaseId == 1) {
							oldX = 0;
							oldY = 0;
						} else if(currentState == 12) {
							oldX = util.pixelX(prevGridX.get(id), prevGridY.get(id)) - 15 + originX;
							oldY = util.pixelY(prevGridX.get(id), prevGridY.get(id)) - 5 + originY;
						} else {
							oldX = util.pixelX(gridX.get(id), gridY.get(id)) - 15 + originX;
							oldY = util.pixelY(gridX.get(id), gridY.get(id)) - 5 + originY;
						}
						// A fresh walk in state 1 or 15 becomes state 0 with phase 1. The local
						// currentState keeps the old value for the rest of this call.
						if(currentState == 1 || currentState == 15 || phaseId != 0) {
							if((currentState == 1 || currentState == 15) && phaseId == 0) {
								state.put(id, 0);
								phase.put(id, 1);
								phaseId = 1;
							}
							if(currentState == 1 || currentState == 15 || phaseId == 1) {
								oldX = util.pixelX(prevGridX.get(id), prevGridY.get(id)) - 15 + originX;
								oldY = util.pixelY(prevGridX.get(id), prevGridY.get(id)) - 5 + originY;
							}
							//Walking animation offset between the previous and the current tile
							if(phaseId > 1) {
								// Example with tickCounter 1 at phase 2: tickFactor 4 and
								// phaseFactor 3 give distanceX (int)(24.03 + 7.12) = 31 and
								// distanceY (int)(12.15 + 3.6) = 15. At phase 5 on tick 4 they
								// shrink to 1 and 0, so the sprite closes in on the current cell.
								float tickFactor = 4 - tickCounter + 1;
								float phaseFactor = 5 - phaseId;
								int distanceX = (int) (spreadX * 9.0f * phaseFactor + spreadX * 2.0f * tickFactor);
								int distanceY = (int) (spreadY * 9.0f * phaseFactor + 2.0f * spreadY * tickFactor);
								// A jump doubles the offset, so the sprite travels twice as far
								// from its cell.
								if(jumpState == 1) {
									util.log(distanceX + " " + distanceY);
									distanceX *= 2;
									distanceY *= 2;
									util.log(distanceX + " " + distanceY);
								}
								if(direction == 1) {
									oldX = Math.round(oldX - distanceX);
									oldY = Math.round(oldY - distanceY);
								}
								if(direction == 2) {
									oldX = Math.round(oldX - distanceX);
									oldY = Math.round(oldY + distanceY);
								}
								if(direction == 3) {
									oldX = Math.round(oldX + distanceX);
									oldY = Math.round(oldY + distanceY);
								}
								if(direction == 4) {
									oldX = Math.round(oldX + distanceX);
									oldY = Math.round(oldY - distanceY);
								}
							}
						}
						// State 12 at phase 1 leaves the stored sprite where it was.
						if(currentState != 12 || phaseId != 1) {
							sprite.setPosition(oldX, oldY);
							sprites.put(id, sprite);
						}
						//This updates where the sprite should currently be at, the player coordinates update as well but the sprite moves visually
						if(currentState == 12) {
							positionKeys.put(id, prevGridX.get(id) +","+ prevGridY.get(id));
						} else if(currentState != 1 && currentState != 15 && (phaseId < 1 || phaseId > 3)) {
							positionKeys.put(id, gridX.get(id) +","+ gridY.get(id));
						} else if(direction == 2) {
							positionKeys.put(id, gridX.get(id) +","+ (gridY.get(id)-1));
						} else if(direction == 4) {
							positionKeys.put(id, gridX.get(id) +","+ (gridY.get(id)+1));
						} else {
							positionKeys.put(id, gridX.get(id) +","+ gridY.get(id));
						}
						// The walk ends after phase 5.
						if(tickCounter >= 4 && phaseId != 0) {
							phaseId++;
							if(phaseId > 5) {
								// At the end of state 12 the sprite stays on the previous cell. A
								// direction above 4 is reduced by 4 and starts the animated slide
								// of state 13; for example, 6 becomes direction 2. Otherwise the
								// player goes to state 14.
								if(currentState == 12) {
									phase.put(id, 0);
									oldX = util.pixelX(prevGridX.get(id), prevGridY.get(id)) - 15 + originX;
									oldY = util.pixelY(prevGridX.get(id), prevGridY.get(id)) - 5 + originY;
									sprite.setPosition(oldX, oldY);
									sprites.put(id, sprite);
									positionKeys.put(id, gridX.get(id) +","+ gridY.get(id));
									if(rank.get(id) > 4) {
										rank.put(id, rank.get(id) - 4);
										phase.put(id, 1);
										state.put(id, 13);
									} else {
										state.put(id, 14);
									}
								} else {
									// A walk that ends while the state is still 1 or 15 restarts
									// at phase 2 in state 0. Other states end at phase 0.
									if(currentState != 1 && currentState != 15) {
										phase.put(id, 0);
									} else {
										phase.put(id, 2);
									}
									state.put(id, 0);
								}
							} else {
								phase.put(id, phaseId);
							}
						}
					}
					// The bubble is built on first use with nameFont and follows the sprite
					// position computed above.
					if(!expired) {
						SpeechBubble bubble = chatBubbles.get(id);
						if(!bubble.isBuilt()) {
							bubble.build(nameFont);
						}
						bubble.layoutAt(oldX, oldY);
						bubble.setHidden(mirror);
						chatBubbles.put(id, bubble);
					}
				}
				// A player set to state 3 loses its sprite and grid key, so it is neither drawn
				// nor found by clicks.
				if(currentState == 3 && redraw != 0) {
					sprites.remove(id);
					positionKeys.remove(id);
				}
				// Idle players stop being rebuilt until something marks them dirty again.
				if(currentState == 0 && phaseId == 0) {
					dirtyFlags.put(id, 0);
				}
			} catch(Exception e) {
				//The player may have been removed meanwhile, carry on with the others
				util.log("Its all ok, player no longer available, keep the loop up!");
			}
		}
		// Placed after the loop, so every player sees the same counter value within one call.
		if(tickCounter >= 4) {
			tickCounter = 0;
		}
	}
	public boolean moveTo(int id, int rank, int gridX, int gridY)
	{
		// Moves are refused during states 12 and 13 and return false; state 14 still accepts them.
		int currentState = state.get(id);
		if(currentState == 12 || state.get(id) == 13) { 
			return false;
		}
		boolean res = false;
		
		this.prevGridX.put(id, this.gridX.get(id));
		this.prevGridY.put(id, this.gridY.get(id));
		this.prevRank.put(id, this.rank.get(id));
		
		this.gridX.put(id, gridX);
		this.gridY.put(id, gridY);
		// A rank of -1 keeps the current direction.
		if(rank != -1)
			this.rank.put(id, rank);
		
		Date d = new Date();
		// Milliseconds since the epoch; the list stores them relative to timing.createdAt.
		long current = d.getTime();
		List<Long> timings = timing.moveTimes.get(id);

		if(timings == null) {
			return res;
		}
		
		timings.add(current - timing.createdAt);
		
		//Reports moves that come faster than 350 ms on average over the last five
		if(timings.size() > 5) {
			// Five times remain after the oldest is dropped, giving four gaps. Example: times 0,
			// 300, 600, 900 and 1200 average 300, which is below 350, so the result is true.
			timings.remove(0);
			long average = 0;
			long previous = 0;
			for(long time: timings) {
				if(previous != 0)
					average += time - previous;
				previous = time;
			}
			average = average / 4;
			if(average < 350) {
				res = true;
			}
		}
		timing.moveTimes.put(id, timings);
		// After a fast series the id's timing lists are deleted, so later moves stop at the null
		// check and return false.
		if(res) {
			timing.moveTimes.remove(id);
			timing.archive.remove(id);
		}
		return res;
	}
	/**
	 * input is the frame column, index the side (0 or 1) and action the weaponRender value 0 to 4.
	 * getGender selects entry 0 or 1 of the texture arrays, so any other value throws. Layers
	 * are added weapon-behind, body, shoes, bottoms, armor, hair, hat, front sheath, front weapon,
	 * then balloon icons.
	 */
	public SpriteGroup buildSprites(int input, int index, boolean mirror, UnitStats player, int action)
	{
		SpriteGroup sprite = new SpriteGroup();
		// A ghost gets only a face from mainTexture and, when set, a hat from the male hat sheet.
		if(player.isGhost()) {
			Sprite face = new Sprite(mainTexture, (index * 40) + 160, 360, 40, 40);			
			sprite.addSprite(face, mirror ? -4 -(index * 3) : (index * 4) - 10, 25);
			if(player.getSpriteIndex() != 0) {
				// Indexes start at 1 and are laid out 20 per row, and each 52-pixel column holds
				// both 26-pixel sides. Example: 23 gives row 1 and column 2, so x = 104 + index *
				// 26 and y = 30.
				int row = (int) Math.floor((player.getSpriteIndex() - 1) / 20);
				int column = player.getSpriteIndex() - 1 - (row * 20);
				Sprite shape = new Sprite(hatTextures[1],(column * 52) + (index * 26), row * 30, 26, 30 - (player.variant == 0 ? 0 : 1));
				sprite.addSprite(shape, (mirror ? 4 : -2) + (index *(mirror ? 4 : -3)), 48);
				sprite.setSpriteColor(player.gridRow, 1f);
			}
			return sprite;
		}
		int gender = player.getGender();
		boolean sheath = player.enabled;
		// Even frame columns count as shadow frames. Several layers sit one pixel lower on odd
		// frames.
		boolean shadow = input % 2 == 0 ? true : false;
		// Weapon layers placed behind the body. They are drawn only when getCount is non-zero, and
		// their row on the weapon sheet is getCount - 1.
		if(player.getCount() != 0) {	
			int weaponType = player.getKind();
			boolean jump = false;
			// Kind 1 in action 2 moves frames 12 and 14 to the next weapon column.
			if(weaponType == 1 && action == 2) {
				jump = true;
			}
			// Frames 0 to 9 use their own weapon column. Kinds 2 and 3 sit lower and closer to the
			// body than the others.
			if(input <= 9) {
				Sprite weaponShape = new Sprite(weaponTexture, input * 40, (player.getCount() - 1) * 40, 40, 40);
				if(player.getKind() != 2 && player.getKind() != 3) {
					sprite.addSprite(weaponShape, mirror ? 14 -(index * 10) : (index * 10) - 28, 0);
				} else {
					sprite.addSprite(weaponShape, mirror ? -4 -(index * 3) : (index * 4) - 10, 25);					
				}
				sprite.setSpriteColor(player.getQuantity(true), 1f);
			} else if(input == 12) {
				Sprite weaponShape = new Sprite(weaponTexture, (input - 2 + (jump ? 1 : 0)) * 40, (player.getCount() - 1) * 40, 40, 40);
				sprite.addSprite(weaponShape, mirror ? -10 : -3, 49);
				sprite.setSpriteColor(player.getQuantity(true), 1f);
			} else if(input == 14) {
				Sprite weaponShape = new Sprite(weaponTexture, (input - 2 + (jump ? 1 : 0)) * 40, (player.getCount() - 1) * 40, 40, 40);
				sprite.addSprite(weaponShape, mirror ? -17 : 3, 49);
				sprite.setSpriteColor(player.getQuantity(true), 1f);
			} else if(input == 15) {
				Sprite weaponShape = new Sprite(weaponTexture, (input - 2) * 40, (player.getCount() - 1) * 40, 40, 40);
				sprite.addSprite(weaponShape, mirror ? 4 : -28, 30);
				sprite.setSpriteColor(player.getQuantity(true), 1f);
			} else if(input == 19 || input == 20 || input == 21) {
				Sprite weaponShape = new Sprite(weaponTexture, (input - 6) * 40, (player.getCount() - 1) * 40, 40, 40);
				sprite.addSprite(weaponShape, mirror ? -3 : -10, 24);
				sprite.setSpriteColor(player.getQuantity(true), 1f);
			} else if(input >= 24 && input <= 27 && weaponType != 2 && weaponType != 3) {
				Sprite weaponShape = new Sprite(weaponTexture, 480, (player.getCount() - 1) * 40, 40, 40);		
				sprite.addSprite(weaponShape, mirror ? -8 : -6, 38 - (shadow ? 0 : 1));
				sprite.setSpriteColor(player.getQuantity(true), 1f);
			} else if(input >= 28 && input <= 31 && weaponType != 2 && weaponType != 3) {
				Sprite weaponShape = new Sprite(weaponTexture, 120, (player.getCount() - 1) * 40, 40, 40);
				weaponShape.flip(true, false);
				sprite.addSprite(weaponShape, mirror ? -32 : 18, gender * 3 + (1 - (shadow ? 0 : 1)));
				sprite.setSpriteColor(player.getQuantity(true), 1f);
			}
			// For kind 4 the sheath is drawn behind the body on side 0. layout.petKinds is indexed
			// by getCount to choose the row in mainTexture.
			if(sheath && index == 0 && player.getKind() == 4) {
				Sprite weaponShape = new Sprite(mainTexture, 760, (layout.petKinds[player.getCount()] - 1) * 40, 40, 40);
				if(action == 1) {
					if(gender == 0) {
						sprite.addSprite(weaponShape, mirror ? -14 : 0, 22);
					} else {
						sprite.addSprite(weaponShape, mirror ? -17 : 3, 19);
					}
				} else if(action == 3) {
					if(gender == 0) {
						sprite.addSprite(weaponShape, mirror ? -14 : 0, 35);
					} else {
						sprite.addSprite(weaponShape, mirror ? -14 : 0, 35);		
					}
				} else if(action == 2 && player.getKind() != 1) {
					if(gender == 0) {
						sprite.addSprite(weaponShape, mirror ? -12 : -2, 40);
					} else {
						sprite.addSprite(weaponShape, mirror ? -12 : -2, 40);							
					}
				} else if(action == 4) {
					if(gender == 0) {
						sprite.addSprite(weaponShape, mirror ? -12 : -2, 40 - (shadow ? 0 : 1));
					} else {
						sprite.addSprite(weaponShape, mirror ? -12 : -2, 40 - (shadow ? 0 : 1));
					}
				} else {
					sprite.addSprite(weaponShape, mirror ? -14 : 0, 40);
				}
			}
		}
		// The body row is chosen by player.rank, with rows 64 pixels tall. All the sheets indexed
		// by gender come from loadTextures, so it must have run.
		int frameX = input * 26;
		Sprite body = new Sprite(bodyTextures[gender], frameX, player.rank * 64, 26, 64);		
		sprite.addSprite(body, 0, 0);
		// Shoes, bottoms and armor are skipped when their value is 0; otherwise value - 1 selects
		// the row.
		if(player.tier != 0) {
			Sprite shoes = new Sprite(shoeTextures[gender], frameX, (player.tier - 1) * 24, 26, 24);
			sprite.addSprite(shoes, 0, 2);
			sprite.setSpriteColor(player.tierSub, 1f);
		}
		if(player.hitX != 0) {
			Sprite bottoms = new Sprite(bottomTextures[gender], frameX, (player.hitX - 1) * 30, 26, 30);	
			if(action == 1) {
				sprite.addSprite(bottoms, 0, -2);
			} else {
				sprite.addSprite(bottoms, 0, 6);
			}
			sprite.setSpriteColor(player.hitY, 1f);
		}
		// Armor frames are 34 pixels wide instead of 26, so the armor layer is drawn 4 pixels to
		// the left to stay centred.
		if(player.spriteRow != 0) {
			Sprite armor = new Sprite(armorTextures[gender], input * 34, (player.spriteRow - 1) * 60, 34, 60);
			sprite.addSprite(armor, -4, 2);
			sprite.setSpriteColor(player.gridCol, 1f);
		}
		// Variant 2 hides the hair. Variant 1 crops the top 13 pixels and lowers the layer by 3.
		if(player.getCellX() != 0 && player.variant != 2) {
			int row = (int) Math.floor((player.getCellX() - 1) / 20);
			int column = player.getCellX() - 1 - (row * 20);
			Sprite hair;
			int hairShift;
			if(player.variant == 1) {
				hair = new Sprite(hairTextures[gender], (index * 26) + (column * 52), (row * 32) + 13, 26, 22);
				hairShift = 3;
			} else {
				hair = new Sprite(hairTextures[gender], (index * 26) + (column * 52), row * 32, 26, 32);
				hairShift = 0;
			}
			if(action == 1) {
				if(gender == 0) {
					sprite.addSprite(hair, (mirror ? -5 : 5) * index, 21 - (index * 2) - hairShift);
				} else {
					sprite.addSprite(hair, mirror ? -3 : 3, 18 - hairShift);
				}
			} else if(action == 2 && player.getKind() != 1) {
				if(gender == 0) {
					sprite.addSprite(hair, mirror ? 2 : -2, 39 - hairShift);
				} else {
					sprite.addSprite(hair, (4 - (index * 2)) * (mirror ? 1 : -1), 39 - hairShift);
				}
			} else if(action == 3) {
				if(gender == 0) {
					sprite.addSprite(hair, ((index * 4) + 2) * (mirror ? -1 : 1), 34 - hairShift);
				} else {
					sprite.addSprite(hair, ((index * 1) + 2) * (mirror ? -1 : 1), 34 - hairShift);						
				}
			} else if(action == 4) {
				int lift = (shadow ? 0 : 1) * 2 + hairShift;
				if(gender == 0) {
					sprite.addSprite(hair, (index + 3) * (mirror ? 1 : -1), 40 - lift - (index * 2));
				} else {
					sprite.addSprite(hair, (2 - index) * (mirror ? 2 : -2), 39 - lift);
				}
			} else {
				sprite.addSprite(hair, 0, 39 - hairShift);
			}
			sprite.setSpriteColor(player.getCellY(), 1f);
		}
		// Hats use the same row and column layout as hair, with 30-pixel rows, and any non-zero
		// variant trims one pixel off the height.
		if(player.getSpriteIndex() != 0) {
			int row = (int) Math.floor((player.getSpriteIndex() - 1) / 20);
			int column = player.getSpriteIndex() - 1 - (row * 20);
			Sprite shape = new Sprite(hatTextures[gender], (index * 26) + (column * 52), row * 30, 26, 30 - (player.variant == 0 ? 0 : 1));
			if(action == 1) {
				if(gender == 0) {
					sprite.addSprite(shape, (mirror ? -5 : 5) * index, 26 - (index * 2));
				} else {
					sprite.addSprite(shape, mirror ? -3 : 3, 23);
				}
			} else if(action == 3) {
				if(gender == 0) {
					sprite.addSprite(shape, ((index * 4) + 2) * (!mirror ? 1 : -1), 39);
				} else {
					sprite.addSprite(shape, mirror ? -2 : 2, 39);
				}
			} else if(action == 2 && player.getKind() != 1) {
				if(gender == 0) {
					sprite.addSprite(shape, mirror ? 2 : -2, 44);
				} else {
					sprite.addSprite(shape, (4 - (index * 2)) * (mirror ? 1 : -1), 44);
				}
			} else if(action == 4) {
				if(gender == 0) {
					sprite.addSprite(shape, (index + 3) * (mirror ? 1 : -1), 45 - ((shadow ? 0 : 1) * 2) - (index * 2));
				} else {
					sprite.addSprite(shape, (2 - index) * (mirror ? 2 : -2), 44 - ((shadow ? 0 : 1) * 2));						
				}
			} else {
				sprite.addSprite(shape, 0, 44);
			}
			sprite.setSpriteColor(player.gridRow, 1f);
		}
		// The sheath on side 1 is drawn in front of the body from column 800, where side 0 uses
		// column 760 behind it.
		if(sheath && index == 1 && player.getKind() == 4) {
			Sprite weaponShape = new Sprite(mainTexture, 800, (layout.petKinds[player.getCount()] - 1) * 40, 40, 40);
			if(action == 1) {
				if(gender == 0) {
					sprite.addSprite(weaponShape, mirror ? -14 : 0, 4);
				} else {
					sprite.addSprite(weaponShape, mirror ? -14 : 0, 7);
				}
			} else if(action == 3) {
				if(gender == 0) {
					sprite.addSprite(weaponShape, mirror ? -14 : 0, 22);
				} else {
					sprite.addSprite(weaponShape, mirror ? -14 : 0, 25);		
				}
			} else if(action == 2 && player.getKind() != 1) {
				if(gender == 0) {
					sprite.addSprite(weaponShape, mirror ? -10 : -4, 27);
				} else {
					sprite.addSprite(weaponShape, mirror ? -10 : -4, 30);
				}
			} else if(action == 4) {
				if(gender == 0) {
					sprite.addSprite(weaponShape, mirror ? -10 : -4, 27 - (shadow ? 0 : 1));
				} else {
					sprite.addSprite(weaponShape, mirror ? -10 : -4, 30 - (shadow ? 0 : 1));
				}
			} else {
				sprite.addSprite(weaponShape, mirror ? -12 : -2, (gender * 3) + 27);
			}
		}
		// Weapon frames that must cover the body are added last, except during a jump.
		if(player.getCount() != 0 && action != 4) {
			if(input == 12 && player.getKind() == 3) {
				Sprite weaponShape = new Sprite(weaponTexture, (input - 2) * 40, (player.getCount() - 1) * 40, 40, 40);
				sprite.addSprite(weaponShape, mirror ? -10 : -3, 49);
				sprite.setSpriteColor(player.getQuantity(true), 1f);
			}
			if(input == 13) {
				Sprite weaponShape = new Sprite(weaponTexture, (input -2) * 40, (player.getCount() - 1) * 40, 40, 40);
				sprite.addSprite(weaponShape, mirror ? -23 : 8, 0);
				sprite.setSpriteColor(player.getQuantity(true), 1f);
			}
			if(input == 16 || input == 17 || input == 18) {
				Sprite weaponShape = new Sprite(weaponTexture, (input - 6) * 40, (player.getCount() - 1) * 40, 40, 40);
				sprite.addSprite(weaponShape, mirror ? -3 : -10, 24);
				sprite.setSpriteColor(player.getQuantity(true), 1f);
			}
		}
		// A queued player with no bubble shows the queue icon, unless it is the active player.
		if(!chatBubbles.containsKey(player.getId()) && queuedIds.contains(player.getId()) && activeId != player.getId()) {
			sprite.addSprite(new Sprite(balloonTexture, 0, 6, 16, 21), 5, 70);
		}
		// The active or locked player with no bubble shows the second icon from the balloon sheet.
		if(!chatBubbles.containsKey(player.getId()) && (activeId == player.getId() || player.locked)) {
			sprite.addSprite(new Sprite(balloonTexture, 0, 28, 16, 15), 5, 70);
		}
		
		return sprite;
	}
	public void enqueue(int queueId) 
	{
		// The id is never added twice; it is marked dirty even if it is already queued.
		if((!queuedIds.contains(queueId))) {
			queuedIds.add(queueId);
		}
		dirtyFlags.put(queueId, 1);
	}
	public void clearQueued(int id)
	{
		if(queuedIds.contains(id)) {
			queuedIds.remove((Integer)id);
			dirtyFlags.put(id, 1);
		}
	}
	public void drawSprites(SpriteBatch spriteBatch, Object[] values, int pX, int pY, int perspective, int camera, int localId, int showNames, BitmapFont font)
	{
		// values comes from getPlayersAt: index 0 holds the sprite groups and index 2 the ids, in
		// the same order.
		SpriteGroup[] sprites = (SpriteGroup[]) values[0];
		int[] playerIds = (int[]) values[2];
		for(int i =0; i < sprites.length; i++) {
			// The selected player gets outline copies in mode 1; perspective 3 maps to 2, and any
			// other perspective p maps to p + 1.
			if(playerIds[i] == selectedId) {
				sprites[i].drawOffsetCopies(spriteBatch, perspective == 3 ? 2 : perspective + 1, 1);
			}
			// With camera 2, players whose town differs from localId get outline copies in mode 2.
			if(camera == 2) {
				if(((UnitStats) players.get(playerIds[i])).getTown() != localId) {
					sprites[i].drawOffsetCopies(spriteBatch, perspective == 3 ? 2 : perspective + 1, 2);
				}
			}
			// The tile under the local player (pX,pY) decides how everyone is drawn. On tile 3 a
			// full sprite, a tinted copy at 0.4 alpha with the original colours restored, and a
			// clipped pass are drawn. On tile 6 only the clipped pass is drawn.
			if(tileMap[pX -1][pY -1] == 3) {
				sprites[i].drawAll(spriteBatch);
				Color[] colors = sprites[i].getColors();
				sprites[i].setColorByHex("324954", 0.4f);
				sprites[i].drawAll(spriteBatch);
				sprites[i].setColors(colors);
				sprites[i].drawClipped(spriteBatch);
			} else if(tileMap[pX -1][pY -1] == 6) {
				sprites[i].drawClipped(spriteBatch);
			} else {
				if(sprites[i] != null) {
					sprites[i].drawAll(spriteBatch);
				}
			}
			// Names are drawn for every player when showNames is 1, otherwise only for the
			// selected one.
			if(showNames == 1 || playerIds[i] == selectedId) {
				String name = getName(playerIds[i]);				
				// 13 is half of the 26-pixel frame, so the name is centred over the sprite. The
				// nameFont copy one pixel right and two down acts as a shadow under font.
				float nameX = sprites[i].getOffsetX() + 13.0f - getNameWidth(playerIds[i]) / 2;
				float nameY = sprites[i].getOffsetY();
				nameFont.draw(spriteBatch, name, nameX + 1, nameY - 2);
				font.draw(spriteBatch, name, nameX, nameY);
			}
		}
	}
	public void drawHealthBars(ShapeRenderer shapeRenderer, Object[] values)
	{
		SpriteGroup[] sprites = (SpriteGroup[]) values[0];
		int[] playerIds = (int[]) values[2];
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		for(int i =0; i < sprites.length; i++) {
			// Only players whose emote timer is running get a bar.
			boolean selected = emoteTimers.get(playerIds[i]) == 0 ? false : true;
			if(selected) {
				// Integer division maps 0 to 100 onto 0 to 34 pixels. Example: hp 50 gives 17,
				// which gets the middle colour; hp 23 gives 7, which is red; hp 60 gives 20, which
				// is green.
				int healthPercent = (hp.get(playerIds[i]) * 34) / 100;
				float nameX = sprites[i].getOffsetX() + 13.0f - getNameWidth(playerIds[i]) / 2;
				float nameY = sprites[i].getOffsetY();
				shapeRenderer.setColor(0f, 0f, 0f, 0.5f);
				shapeRenderer.rect(nameX -3, 70 + nameY, 35, 4);
				if(healthPercent < 8) {
					shapeRenderer.setColor(0.9f, 0.37f, 0.31f, 0.8f);
				} else if(healthPercent > 17) {
					shapeRenderer.setColor(0.4f, 0.54f, 0.36f, 0.8f);
				} else {
					shapeRenderer.setColor(0.87f, 0.66f, 0.5f, 0.8f);
				}
				shapeRenderer.rect(nameX -2, nameY + 71, healthPercent, 2);
			}
		}
		shapeRenderer.end();
	}
	public Object[] getPlayersAt(int clickX, int clickY)
	{
		List<Integer> dupeRef = new ArrayList<Integer>();
		// If the key set changes during the scan, the exception ends it and the ids found so far
		// are used.
		try {
			for(Integer id: positionKeys.keySet()) {
				String location = positionKeys.get(id);
				String clicked = clickX +","+ clickY;
				if(location.equals(clicked)) {
					dupeRef.add(id);
				}
			}
		} catch(ConcurrentModificationException e) {}
		
		SpriteGroup[] group = new SpriteGroup[dupeRef.size()];
		List<Integer> chatRef = new ArrayList<Integer>();
		int i = 0;
		for(Integer id: dupeRef){
			group[i] = sprites.get(id);
			i++;
			if(chatBubbles.containsKey(id)) {
				chatRef.add(id);
			}
		}
		// Returns the sprite groups, the ids among them that have bubbles, and all matching ids,
		// in the layout drawSprites and drawHealthBars read.
		Object[] results = new Object[3];
		results[0] = group;
		results[1] = util.toIntArray(chatRef);
		results[2] = util.toIntArray(dupeRef);
		return results;
	}
	public String getName(int id)
	{
		// Throws NullPointerException for an unknown id.
		return ((UnitStats) players.get(id)).getTitle();
	}
	public int getNameWidth(int id)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(player == null)
			return 0;
		// Returns 0 for an unknown id, so the name is centred on the sprite alone.
		return player.labelWidth;
	}
	public int getPetId(int id)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(player == null)
			return 0;
		return player.getSelection();
	}
	public int findAt(int perspective, int playerX, int playerY, float renderX, float renderY)
	{
		// getNearbyIds can also set border players to state 3 here. The local selectedId hides the
		// field and does not change it.
		int[] playerIds = getNearbyIds(perspective, playerX, playerY);
		int selectedId = 0;
		float currentH = -999999;
		for(int i =0; i < playerIds.length; i++) {
			SpriteGroup sprite = sprites.get(playerIds[i]);
			if(sprite != null) {
				float testH = sprite.getOffsetY();
				// Among overlapping sprites, the one with the greatest offsetY wins.
				if(currentH < testH) {
					// The hit box is 32 pixels wide, starting 26 pixels right of the sprite
					// offset, and 70 pixels tall, starting 5 above it, all in coordinates without
					// the origin.
					float testX = (sprite.getOffsetX() - originX) + 26;
					float testY = (testH - originY) + 5;
					if(renderX >= testX && renderX <= testX + 32) {
						if(renderY <= testY + 70 && renderY >= testY) {
							selectedId = playerIds[i];
							currentH = testH;
						}
					}
				}
			}
		}
		return selectedId;
	}
	public boolean isBusy()
	{
		// True while any player is in state 13 or 14, the slide states.
		boolean isAction = state.containsValue(13) || state.containsValue(14);
		if(isAction) {
			return true;
		}
		return false; 
	}
	public boolean hasActiveEmotes()
	{
		// True when any health bar timer is still running.
		for(Integer cTimer: emoteTimers.values()) {
			if(cTimer != 0) {
				return true;
			}
		}
		return false;
	}
	public void beginAction(int id, long timestamp) 
	{
		UnitStats player = (UnitStats) players.get(id);
		// The previous active player is redrawn so its icon disappears.
		if(activeId != 0) {
			dirtyFlags.put(activeId, 1);
		}
		activeId = id;
		if(player != null) {
			player.setLocked(true, timestamp);
			players.put(id, player);
			actionFrames = 8;
			dirtyFlags.put(id, 1);
		}
	}
	public void cancelAction() 
	{
		// activeId is cleared only when the active player still exists.
		UnitStats player = (UnitStats) players.get(activeId);					
		if(player != null) {
			player.setLocked(false, 0L);
			players.put(activeId, player);
			dirtyFlags.put(activeId, 1);
			activeId = 0;
		}
	}
	public void clearSelection()
	{
		// A selected player that is queued leaves the queue and is redrawn, and the active player
		// is redrawn without its icon.
		if(queuedIds.contains(selectedId)){
			queuedIds.remove((Integer)selectedId); //The object cast is important here, else it tries to remove by index					
			dirtyFlags.put(selectedId, 1);
		}
		dirtyFlags.put(activeId, 1);
		activeId = 0;
	}
	public boolean isActionPending()
	{
		if(actionFrames != 0) {
			return true;
		}
		return false;
	}
	/**
	 * Carrying is refused when getWeaponColor(id, false) is 0, which includes unknown ids.
	 */
	public void setPetCarried(int id, boolean carried)
	{
		UnitStats player = (UnitStats) players.get(id);
		if(getWeaponColor(id, false) == 0) {
			carried = false;
		}
		if(player != null) {
			player.setEnabled(carried);
			players.put(id, player);
			dirtyFlags.put(id, 1);
		}
	}
	public long getActionTime()
	{
		// Returns the timestamp given to beginAction for the active player, or 0 when there is
		// none.
		UnitStats player = (UnitStats) players.get(activeId);
		if(player != null) {
			return player.getTimestamp();
		}
		return 0;
	}
	public void removePlayer(int id) 
	{
		// The hp and pending entries are left in place; a later createPlayer with the same id
		// overwrites them.
		players.remove(id);
		gridX.remove(id);
		gridY.remove(id);
		prevGridX.remove(id);
		prevGridY.remove(id);
		prevRank.remove(id);
		rank.remove(id);
		state.remove(id); 
		stateFlag.remove(id);
		phase.remove(id);
		if(chatBubbles.containsKey(id)) chatBubbles.get(id).dispose();
		chatBubbles.remove(id);
		emoteTimers.remove(id);
		sprites.remove(id);
		positionKeys.remove(id);
		dirtyFlags.remove(id);
		if(queuedIds.contains(id)) {
			queuedIds.remove((Integer)id);
		}
		// Once its timing lists are gone, moveTo returns false for this id.
		timing.moveTimes.remove(id);
		timing.archive.remove(id);
	}
	public void setGrid(int[][] grid)
	{
		// The array is kept by reference, so later changes to it are seen here.
		tileMap = grid;
	}
	public Texture[] getHairTextures()
	{
		// Returns the live array, not a copy.
		return hairTextures;
	}
	public Texture[] getHatTextures()
	{
		return hatTextures;
	}
	public Texture[] getBodyTextures()
	{
		return bodyTextures;
	}
}
