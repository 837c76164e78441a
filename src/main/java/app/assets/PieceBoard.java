/*
 * Keeps board entities in parallel maps keyed by id and turns each entity's state into positioned,
 * flipped sprite-sheet frames for an isometric view. reset must run first to create the maps.
 * register then adds an id off-board at -100,-100, and placeUnit, moveUnit, turnToward and setMode
 * change its state and flag it dirty. update, called once per frame, purges ids marked for removal
 * and picks ids near the player. For dirty ones it rebuilds sprites and "x,y" labels while
 * stepping move, attack, fade and despawn animations on a shared four-update tick. isOccupied,
 * getSpritesAt and pickSpriteAt query what update left.
 */
package app.assets;

import app.config.Helpers;
import app.text.StringUtil;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PieceBoard {
	public Map<Integer, Integer> xPositions;
	public Map<Integer, Integer> yPositions;
	/**
	 * dirty is 2 after register, 1 when update must rebuild the sprite, and 0 once clean. stages
	 * steps an animation within the current mode. prevX, prevY and prevFacings hold the tile and
	 * facing that a move started from.
	 */
	public Map<Integer, Integer> kinds,modes,prevX,prevY,extras,dirty,facings, stages, delays, active, groups, prevFacings;
	public Map<Integer, Integer> pendingRemoval;
	public Map<Integer, Sprite> sprites;
	public Map<Integer, String> names, labels;
	public Helpers util = new Helpers();
	public Texture tileTexture, unitTexture, tallTexture, bossTexture;
	/**
	 * tick runs from 1 to frameLimit and wraps in update. wobble steps from 0 to 7 once per wrap
	 * and drives the idle frames.
	 */
	public int tick = 0, wobble = 0;
	public int originX, originY;
	public float spacingX = 0.89f, spacingY = 0.45f;
	public int frameLimit = 4;

	public PieceBoard(int x, int y) {
		originX = x;
		originY = y;
	}

	public void reset() {
		tick = 0;
		this.xPositions = new HashMap<Integer, Integer>();
		this.yPositions = new HashMap<Integer, Integer>();
		this.pendingRemoval = new HashMap<Integer, Integer>();
		this.kinds = new HashMap<Integer, Integer>();
		this.prevX = new HashMap<Integer, Integer>();
		this.prevY = new HashMap<Integer, Integer>();
		this.prevFacings = new HashMap<Integer, Integer>();
		this.facings = new HashMap<Integer, Integer>();
		this.modes = new HashMap<Integer, Integer>();
		this.extras = new HashMap<Integer, Integer>();
		this.stages = new HashMap<Integer, Integer>();
		this.dirty = new HashMap<Integer, Integer>();
		this.names = new HashMap<Integer, String>();
		this.groups = new HashMap<Integer, Integer>();
		this.delays = new HashMap<Integer, Integer>();
		this.active = new HashMap<Integer, Integer>();
		this.sprites = new HashMap<Integer, Sprite>();
		this.labels = new HashMap<Integer, String>();
	}

	/**
	 * Kinds 2001 to 2999 not facing 1 shift their bar 7 pixels; every other case returns 0.
	 */
	public int hpBarOffsetX(int id) {
		int facing = facings.get(id);
		if(kinds.get(id) > 2000 && kinds.get(id) < 3000 && facing != 1) {
			return 7;
		} else {
		return 0;
		}
	}

	/**
	 * The facing argument becomes the initial mode, except that group 12 with 0 starts as mode 3.
	 * facings itself starts at 1, and dirty starts at 2.
	 */
	public void register(int id, int kind, String name, int group, int facing) {
		// modes have the following meanings:
		// 0 = Idle
		// 1 = Moving

		this.kinds.put(id, kind);
		this.names.put(id, name);
		this.groups.put(id, group);
		this.xPositions.put(id, -100);
		this.yPositions.put(id, -100);
		this.prevX.put(id, -100);
		this.prevY.put(id, -100);
		
		if(group == 12 && facing == 0)
			this.modes.put(id, 3);
		else
			this.modes.put(id, facing);
		
		this.extras.put(id, 0);
		this.stages.put(id, 0);
		this.dirty.put(id, 2);
		this.facings.put(id, 1);

		this.delays.put(id, 0);
		this.active.put(id, 0);
	}

	public void update(int cameraMode, int playerX, int playerY) {
		// UPDATE TICK
		tick++;

		// CLEAR OUT IDS MARKED FOR REMOVAL
		for (Integer id : new ArrayList<Integer>(pendingRemoval.keySet())) {
			// Keys are iterated from a copy so that pendingRemoval can shrink inside the loop.
			// Only a mark of 2, as set by markForRemoval, clears the id's maps.
			if (pendingRemoval.get(id) == 2) {
				this.kinds.remove(id);
				this.names.remove(id);
				this.groups.remove(id);
				this.xPositions.remove(id);
				this.yPositions.remove(id);
				this.prevX.remove(id);
				this.prevY.remove(id);
				this.modes.remove(id);
				this.extras.remove(id);
				this.stages.remove(id);
				this.dirty.remove(id);
				this.facings.remove(id);
				this.delays.remove(id);
				this.active.remove(id);
				this.labels.remove(id);
			}

			pendingRemoval.remove(id);
		}

		// FIND NEARBY IDS THAT NEED TO BE DRAWN ONTO SCREEN
		int[] ids = this.findNearby(cameraMode, playerX, playerY);

		// CYCLE wobble from 0 to 7 for the idle animation

		if (tick == 4) {
			wobble++;
			if (wobble >= 8)
				wobble = 0;
		}

		int q = 0;

		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			q++;
			
			if(q == 4) q = 0;
			
			int dirty = this.dirty.get(id),
					stage = this.stages.get(id), 
					mode = this.modes.get(id),
					isActive = this.active.get(id);

			// The counter started by setHp climbs once per visible update. It drops back to 0
			// on the update that reads a value above 20.
			if (isActive != 0) { 
				this.active.put(id, isActive+1);
			}
			
			if(isActive > 20) {
				this.active.put(id, 0);
			}				

			int facing;

			// In mode 1 or 2 with a stage under way, the facing saved before the last turn or move
			// is drawn.
			if (mode == 1 && stage != 0) {
				facing = this.prevFacings.get(id);
			} else if(mode == 2 && stage != 0 ) {
				facing = this.prevFacings.get(id);
			} else {
				facing = this.facings.get(id);
			}

			
			if (mode == 0 && stage == 0 && tick == 4) {
				// q cycles 1, 2, 3, 0 across visible ids, which staggers idle redraws. With q 1 an
				// id redraws when wobble is 3 or 6; with q 0 it redraws when wobble is 4 or 7.
				if(wobble == (4-q) || wobble == (7-q)) {
					dirty = 1;
				}
			}

			
			

			if (dirty == 1 && mode != 3) {
				int framePos = 0, dir = 0;
				boolean flip = true;
				// Facings 1 and 4 use the second direction's columns, and facings 1 and 2 are
				// flipped horizontally.
				if (facing == 1) {
					dir = 1;
				}
				if (facing == 2) {
					dir = 0;
				}
				if (facing == 3) {
					dir = 0;
					flip = false;
				}
				if (facing == 4) {
					dir = 1;
					flip = false;
				}

				if(mode == 7) {
					framePos = 13 + dir;
				} else if(mode == 4) {
					framePos = 12 + dir;
				} else if(mode == 5) {
					// Mode 5 uses a four-frame block per extras value and holds each frame for two
					// stages. For example, dir 1, extras 1 and stage 2 give 15+2+4+1=22.
					framePos = 15 + (dir * 2) + (4 * this.extras.get(id)) + (int)(Math.floor(stage/2));
				} else {
				
					if (stage <= 1) {
						if (wobble <= 4) {
							// Idle frames follow wobble: values 0 to 4 show the first frame of the
							// pair, and 5 to 7 show the second.
							framePos = (dir * 2);
						} else {
							framePos = (dir * 2) + 1;
						}
					} else {
						// Stages 2 to 5 show frames 4 to 7 for dir 0 and frames 8 to 11 for dir 1.
						// For example, dir 1 at stage 3 gives 9.
						framePos = (dir * 4) + 4 + (stage - 2);
					}
				}

				Sprite obj = null;

				// The kind range selects the sheet and cell size: below 1000 uses 40x40 cells at
				// row kind-1, 1001 to 1999 uses 40x70, 2001 to 2999 uses 50x90, and 3001 to 3999
				// uses 130x160.
				if (kinds.get(id) < 1000) {
					obj = new Sprite(tileTexture, 0 + (framePos * 40), (kinds.get(id)-1) * 40, 40, 40);
				} else if (kinds.get(id) > 1000 && kinds.get(id) < 2000) {
					// The last two digits of kind-1001 pick the sheet row, and each hundred shifts
					// x by 80. For example, kind 1105 gives q2 104, y 280 and x 80+framePos*40.
					int q2 = kinds.get(id)-1001;
					int col = q2 % 100;
					int row = (int)(q2 / 100);
					obj = new Sprite(unitTexture, 0 + (framePos * 40) + (row * 40 * 2), col * 70, 40, 70);
				} else if (kinds.get(id) > 2000 && kinds.get(id) < 3000) {
					obj = new Sprite(tallTexture, 0 + (framePos * 50), (kinds.get(id)-2001) * 90, 50, 90);
				} else if (kinds.get(id) > 3000 && kinds.get(id) < 4000) {
					obj = new Sprite(bossTexture, 0 + (framePos * 130), (kinds.get(id)-3001) * 160, 130, 160);
				}
				
				obj.flip(flip, false);

				if(mode <= 1){
					int x = 0;
					int y = 0;
					
					// Stage 1 skips this placement because the branches below put it on the
					// previous tile.
					if (stage != 1) {
						x = util.pixelX(xPositions.get(id), yPositions.get(id)) - 15 + this.originX;
						y = util.pixelY(xPositions.get(id), yPositions.get(id)) - 5 + this.originY;
					}

					if (mode == 1 || stage != 0) {
						if (mode == 1) {
							// The first rebuild of a move stores mode 0 and stage 1 but keeps the
							// local mode at 1, so this pass draws on the previous tile, adjusts
							// the label and leaves dirty set.
							if (stage == 0) {
								this.modes.put(id, 0);
								stage = 1;
								this.stages.put(id, stage);
							}

							x = util.pixelX(prevX.get(id), prevY.get(id)) - 15;
							x += this.originX;
							y = util.pixelY(prevX.get(id), prevY.get(id))
									- 5;
							y += this.originY;
						}

							if (stage == 1) {
							x = util.pixelX(prevX.get(id), prevY.get(id)) - 15 + this.originX;
							y = util.pixelY(prevX.get(id), prevY.get(id)) - 5 + this.originY;
						}

						if (stage > 1) {
							// OFFSET FROM THE TILE WHILE MOVING
							float xVal = this.spacingX;
							int reverse = frameLimit;
							int reverseTick = tick;
							float xValRev = 5 - stage;
							// The offset shrinks with stage and tick. Stage 2 at tick 1 gives
							// spaceX (int)(24.03+7.12)=31 and spaceY (int)(12.15+3.6)=15, while
							// stage 5 at tick 4 gives 1 and 0.
							int spaceX = (int) (xVal * 9.0f * xValRev + xVal * 2.0f * (reverse - reverseTick + 1));
							xVal = this.spacingY;
							int spaceY = (int) (xVal * 9.0f * xValRev + 2.0f * xVal * (reverse - reverseTick + 1));
							if (facing == 1) {
								x = Math.round(x + -spaceX);
								y = Math.round(y + -spaceY);
							}
							if (facing == 2) {
								x = Math.round(x + -spaceX);
								y = Math.round(y + spaceY);
							}
							if (facing == 3) {
								x = Math.round(x + spaceX);
								y = Math.round(y + spaceY);
							}
							if (facing == 4) {
								x = Math.round(x + spaceX);
								y = Math.round(y + -spaceY);
							}
						}
					}
					
					if(kinds.get(id) > 3000 && kinds.get(id) < 4000) {
						obj.setPosition(x - 64, y);
					} else {
						obj.setPosition(x, y);
					}
					
					this.sprites.put(id, obj);

					// Labels feed isOccupied and getSpritesAt. During move stages 1 to 3, facings
					// 2 and 4 report y-1 and y+1, which for a moveUnit step is the tile just left.
					if(mode == 1 || (stage >= 1 && stage <= 3)) {
						if(facing == 2) {
							this.labels.put(id, String.valueOf(this.xPositions.get(id))  + "," + (this.yPositions.get(id)-1));
						} else if(facing == 4) {
							this.labels.put(id, String.valueOf(this.xPositions.get(id))  + "," + (this.yPositions.get(id)+1));
						} else {
							this.labels.put(id, String.valueOf(this.xPositions.get(id)) + "," + String.valueOf(this.yPositions.get(id)));
						}
					} else {
						this.labels.put(id, String.valueOf(this.xPositions.get(id)) + "," + String.valueOf(this.yPositions.get(id)));
					}
					// Stages advance once per tick cycle, so a move shows stage 1 until the cycle
					// ends and then stages 2 to 5 for four updates each.
					if (tick >= frameLimit && stage != 0) {

						// ADVANCE THE STAGE; MOVING UNITS RESTART AT STAGE 2,
						// OTHERS GO BACK TO 0
						stage++;
						if (stage > 5) {
							if (mode == 1) {
								this.stages.put(id, 2);
							} else {
								this.stages.put(id, 0);
							}
							this.modes.put(id, 0);

						} else {
							this.stages.put(id, stage);
						}

					}

				}
				else if(mode == 4) {
					obj.setPosition(util.pixelX(xPositions.get(id), yPositions.get(id)) - 15 + this.originX, util.pixelY(xPositions.get(id), yPositions.get(id)) - 5 + this.originY);
					this.sprites.put(id, obj);
					this.labels.put(id, String.valueOf(this.xPositions.get(id)) + "," + String.valueOf(this.yPositions.get(id)));
					// A mode 4 frame is static, so it is marked clean and kept until another call
					// marks it dirty.
					this.dirty.put(id, 0);
				} else if(mode == 5) {
					// Mode 5 advances one stage per tick cycle and returns to idle when it reaches
					// stage 4. Its frame column was already chosen before this advance.
					if (tick >= frameLimit) {
						stage++;
						if (stage >= 4) {
							this.stages.put(id, 0);
							this.modes.put(id, 0);
							stage = 0;
						} else {
							this.stages.put(id, stage);
						}
					}
					int x = util.pixelX(xPositions.get(id), yPositions.get(id)) - 15 + this.originX;
					int y = util.pixelY(xPositions.get(id), yPositions.get(id)) - 5 + this.originY;
					
						if(kinds.get(id) > 3000 && kinds.get(id) < 4000) {
							obj.setPosition(x - 64, y);
						} else {
							obj.setPosition(x, y);
						}
					
					this.sprites.put(id, obj);
					this.labels.put(id, String.valueOf(this.xPositions.get(id)) + "," + String.valueOf(this.yPositions.get(id)));
				} else if(mode == 7) {
					int x = util.pixelX(xPositions.get(id), yPositions.get(id)) - 15 + this.originX;
					int y = util.pixelY(xPositions.get(id), yPositions.get(id)) - 5 + this.originY;
						if(kinds.get(id) > 3000 && kinds.get(id) < 4000) {
							obj.setPosition(x - 64, y);
						} else {
							obj.setPosition(x, y);
						}
					// Alpha fades 1.0, 0.8 and so on down to 0.2 over stages 0 to 4. After that
					// the id becomes mode 3 and is parked on a later update.
					float total = (float) (1.0 - stage * 0.2);
					obj.setColor(1, 1, 1, total);
					this.sprites.put(id, obj);

					if (tick >= frameLimit) {
						stage++;
						if (stage >= 5) {
							this.stages.put(id, 0);
							this.modes.put(id, 3);
							stage = 0;
						} else {
							this.stages.put(id, stage);
						}
					}
				}

			}
			
			// The last tile is kept in prevX and prevY, which setMode(5) restores, and the id is
			// parked at -100,-100 without a sprite or label.
			if (mode == 3 && dirty == 1) {
				this.prevX.put(id, this.xPositions.get(id));
				this.prevY.put(id, this.yPositions.get(id));
				this.xPositions.put(id, -100);
				this.yPositions.put(id, -100);
				this.sprites.remove(id);
				this.labels.remove(id);
			}

			// Only idle ids at stage 0 are marked clean, so animating ids are rebuilt on every
			// visible update.
			if (mode == 0 && stage == 0) {
				dirty = 0;
				this.dirty.put(id, dirty);
			}

			
		}

		if (tick >= frameLimit) {
			tick = 0;
		}

	}
	
	 public boolean isOccupied(int x, int y) {
		 return this.labels.containsValue(x+","+y);
	}

	public void markAttacking(int idx) {
		this.facings.put(idx,4);
		this.dirty.put(idx, 1);
	}
	 
	/**
	 * Uses the same cell as framePos 0 in update's unit branch, for kinds 1001 to 1999.
	 */
	public Sprite getSelectorSprite(int id) {
		return new Sprite(unitTexture, (kinds.get(id) - 1001) / 100 * 40 * 2, (kinds.get(id) - 1001) % 100 * 70, 40, 70);
	}

	/**
	 * Returns a Sprite[] and an int[] with matching indexes, matched through labels rather than
	 * through positions.
	 */
	public Object[] getSpritesAt(int x, int y) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Integer id : labels.keySet()) {
			if (labels.get(id).equals(x + "," + y))
				ids.add(id);
		}

		Sprite[] sprites = new Sprite[ids.size()];

		int index = 0;

		for (Integer id : ids) {
			sprites[index] = this.sprites.get(id);
			index++;
		}

		return new Object[] { sprites, util.toIntArray(ids) };
	}

	public String getName(int id) {
		return this.names.get(id);
	}
	
	public int getHp(int id) {
		return this.delays.get(id);
	}
	
	public int getGroup(int id) {
		return this.groups.get(id);
	}

	public int[] findNearby(int cameraMode, int playerX, int playerY) {
		int range = 16;
		if (cameraMode == 1)
			range = 14;

		ArrayList<Integer> ids = new ArrayList<Integer>();

		for (Integer kind : this.kinds.keySet()) {

			// k1 and k2 compare x-y and x+y with the player's, giving distances along the two
			// diagonals. With range 16, an id is kept when |k1| <= 17 and |k2| <= 12.
			int k1 = xPositions.get(kind) + playerY - playerX - yPositions.get(kind);

			int k2 = xPositions.get(kind) - playerY - playerX + yPositions.get(kind); 
			
			if (Math.abs(k1) <= range + 1 && Math.abs(k2) <= range -5 + 1) {
				ids.add(kind);
			}
			
			// Ids exactly on either edge are marked dirty so that their sprite is rebuilt as they
			// cross it.
			if (Math.abs(k1) == range + 1 || Math.abs(k2) == range -5 + 1) {
				this.dirty.put(kind, 1);
			}

		}

		return util.toIntArray(ids);
	}

	public void logPosition(int id) {
		StringUtil.newBuilder("CURRENT NPC IS AI IS AT ").append(this.xPositions.get(id)).append(",")
				.append(this.yPositions.get(id)).toString();
	}

	public void markForRemoval(int id) {
		pendingRemoval.put(id, 2);
	}

	public void setExtra(int id, int amount) {
		this.extras.put(id, amount);
	}

	public void setMode(int id, int mode) {
		// modes have the following meanings:
		// 0 = Idle
		// 1 = Moving
		// 3 = Despawned

		if(mode == 5 && this.modes.get(id) == 3) {
			// Switching from mode 3 to mode 5 first returns the id to the tile it was parked from.
			this.xPositions.put(id, this.prevX.get(id));
			this.yPositions.put(id, this.prevY.get(id));
			
		}
		
		this.modes.put(id, mode);

		if(mode == 7) {
			this.stages.put(id, 0);
		}
		
		this.dirty.put(id,1);
	}

	public void turnToward(int id, int x, int y) {
		int facing = 1;

		int diff = xPositions.get(id);
		// Takes the largest of four signed gaps, and a tie goes to the earlier check. Target x
		// minus x gives 1, the reverse gives 3, target y minus y gives 2, and the reverse gives 4.
		// From 5,5 toward 7,4 the gaps are 2, -2, -1 and 1, so the facing is 1.
		int lowest = x - diff;

		if (diff - x > lowest) {
			lowest = diff - x;
			facing = 3;
		}
		diff = yPositions.get(id);
		if (y - diff > lowest) {
			lowest = y - diff;
			facing = 2;
		}
		if (diff - y > lowest) {
			facing = 4;
		}

		// The old facing goes to prevFacings so that a running move keeps drawing it.
		this.prevFacings.put(id, this.facings.get(id));
		this.facings.put(id, facing);
		
		this.dirty.put(id,1);
	}

	public void setHp(int id, int hp) {
		this.delays.put(id, hp);
		this.active.put(id, 1);
	}

	public boolean isActive(int id) {
		return this.active.get(id) != 0;
	}

	public void placeUnit(int id, int x2, int y2, int facing) {

		// Returns early before reset, and also for ids that were never registered.
		if (xPositions == null || yPositions == null || active == null || this.facings == null)
			return;

		if (active != null && !active.containsKey(id))
			return;

		// Previous and current tile are equal, so the next update draws the id in place without a
		// slide.
		this.prevX.put(id, x2);
		this.prevY.put(id, y2);
		this.prevFacings.put(id, facing);
		
		if(facing != -1) {
			this.facings.put(id, facing);
		}
		
		this.xPositions.put(id, x2);
		this.yPositions.put(id, y2);
		this.modes.put(id, 0);
		this.dirty.put(id, 1);


	}


	public void moveUnit(int id, int x2, int y2) {

		if (xPositions == null || yPositions == null || active == null || this.facings == null)
			return;

		if (active != null && !active.containsKey(id))
			return;

		int facing = 0;
		boolean moved = false;
		this.prevX.put(id, this.xPositions.get(id));
		this.prevY.put(id, this.yPositions.get(id));
		this.prevFacings.put(id, this.facings.get(id));

		// RESPAWN
		int x1 = xPositions.get(id);
		int y1 = yPositions.get(id);

		// An id still parked at -100,-100 faces 3 and counts as moved.
		if (x1 < 0 && y1 < 0) {
			facing = 3;
			this.facings.put(id, facing);
			moved = true;
		} else {

			if (x2 > x1) {
				facing = 1;
				this.facings.put(id, facing);
				moved = true;
			}
			else if (x2 < x1) {
				facing = 3;
				this.facings.put(id, facing);
				moved = true;
			}

			else if (y2 < y1) {
				facing = 4;
				this.facings.put(id, facing);
				moved = true;
			}
			else if (y2 > y1) {
				facing = 2;
				this.facings.put(id, facing);
				moved = true;
			}
		}

		// The first move after register jumps straight to the tile with no move animation.
		if (dirty.get(id) == 2) {
			this.xPositions.put(id, x2);
			this.yPositions.put(id, y2);
			this.dirty.put(id, 1);
		} else {

			if (moved) {
				this.xPositions.put(id, x2);
				this.yPositions.put(id, y2);
				this.dirty.put(id, 1);
				this.modes.put(id, 1);

			} else {
				this.modes.put(id, 0);
				this.dirty.put(id, 1);
			}

		}

	}

	public int pickSpriteAt(int cameraMode, int playerX, int playerY, float x, float y) {

		int id = 0;
		float lowest = -999999;

		int[] ids = this.findNearby(cameraMode, playerX, playerY);

		for (int i = 0; i < ids.length; i++) {
			Sprite obj = sprites.get(ids[i]);

			// A nearby id with no sprite (not drawn yet, or despawned) is skipped.
			if(obj == null) continue;
			
			float height = obj.getHeight();
			float width = obj.getWidth();

			// Among overlapping hits the sprite with the greatest y wins, because lowest holds the
			// best y so far. The method returns 0 when no sprite is hit.
			if (lowest < obj.getY()) {
				// The hit box is the sprite rectangle relative to origin, with 26 added to x and 5
				// to y.
				float yVal = (obj.getX() - this.originX) + 26;
				float xVal = (obj.getY() - this.originY) + 5;

				if ((x >= yVal && x <= yVal + width) && (y <= xVal + height && y >= xVal)) {
					id = ids[i];
					lowest = obj.getY();
				}
			}

		}

		return id;
	}
}
