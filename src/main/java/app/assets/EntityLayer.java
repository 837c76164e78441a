/*
 * Keeps a set of stacked item entries placed on grid cells and draws them as sprites cut from
 * per-category textures. Each entry gets an integer id from an incrementing counter. Parallel maps
 * keyed by that id hold its cell, key, code, item index, color index, amount and an "x,y" position
 * string. add, removeMatching and removeAt change those maps while the holding flag is set, and
 * draw skips its work whenever that flag is up. clear must run before the maps are used, and items
 * must be assigned before loadTextures builds the sprite table.
 */
package app.assets;

import app.config.GameConstants;
import app.config.Helpers;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityLayer {
    /**
     * Ids of live entries in insertion order; the remove methods delete from it by value.
     */
    public List<Integer> ids;
    public Map<Integer, Integer> xs;
    public Map<Integer, Integer> ys;
    public Map<Integer, String> keys;
    public Map<Integer, String> codes;
    public Map<Integer, Integer> itemIndexes;
    public Map<Integer, Integer> color;
    public Map<Integer, Integer> amount;
    /**
     * Cell of each id as an "x,y" string; hasAt and idsAt match against these strings rather than
     * against xs and ys.
     */
    public HashMap<Integer,String> positions;
    public Helpers helper;
    public GameConstants constants;
    /**
     * Last id handed out; add pre-increments it, so the first entry after clear gets id 1.
     */
    public int id;

    public Texture[] set;
    /**
     * Frame count for each texture row, read by loadTextures; it must hold at least 14 values.
     */
    public int[] items;

    public Sprite[][] sprites;

    /**
     * Raised while the maps are being changed; draw returns at once while it is set.
     */
    public boolean holding = false;

    /**
     * Pixel offsets added to every drawn position.
     */
    public int ox;
    public int oy;

    public void draw(SpriteBatch batch, int x, int y) {
        if (this.holding) {
            return;
        }

        if (hasAt(x, y)) {
            int[] slots = idsAt(x, y);
            // Entries at one cell are drawn in the order idsAt returns them, so later ones overlap
            // earlier ones.
            for (int b = 0; b < slots.length; b++) {
                Sprite toDraw = null;
                int id = slots[b];
                int draws = this.amount.get(id);

                String key = this.keys.get(id);

                // Key "g" picks a frame from row 13 by amount and is drawn once: 1 and 2 give
                // frames 0 and 1, 3 to 9 keep frame 2, 10 gives frame 3, 500 gives 4, 5000 gives
                // 5, and 10000 or more gives 6, so an amount of 700 lands on frame 4.
                if (key.equals("g")) {
                    int index = 2;
                    if (draws >= 10000) {
                        index = 6;
                    } else if (draws >= 5000) {
                        index = 5;
                    } else if (draws >= 500) {
                        index = 4;
                    } else if (draws >= 10) {
                        index = 3;
                    } else if (draws < 3) {
                        index = draws - 1;
                    }

                    toDraw = this.sprites[13][index];
                    draws = 1;
                } else if (!key.startsWith("-")) {
                    // Numeric keys choose row key-1 and column item index minus one, and key "14"
                    // shifts the column by 7, so item index 2 under key "14" reads row 13, column
                    // 8.
                    int level = this.itemIndexes.get(id) - 1 + ((key.equals("14")) ? 7 : 0);
                    toDraw = this.sprites[Integer.parseInt(key) - 1][level];

                    int dye = this.color.get(id);
                    // For key "10" whose code has "4" as its third field, the stored color is
                    // replaced by dye 1 when the second field is "0" and by dye 0 otherwise.
                    if (key.equals("10")) {
                        String[] parts = this.codes.get(id).split(",");
                        if (parts[2].equals("4")) {
                            dye = (parts[1].equals("0")) ? 1 : 0;
                        }
                    }
                    // The dye indexes the constants' hex list, and the tint is set on the shared
                    // sprite in the table, so each entry sets it again before drawing.
                    float[] rgb = this.helper.parseHexColor(this.constants.colorHexes[dye]);
                    toDraw.setColor(rgb[0], rgb[1], rgb[2], 1);

                    // At most four copies are drawn, however large the amount.
                    if (draws > 4) draws = 4;
                }
                // Each copy sits 3 pixels higher than the last, which shows the stack.
                for(int i=0; i < draws; i++) {
                    toDraw.setPosition(
                            this.helper.pixelX(x + 1, y + 1) - 32 + this.ox - 54,
                            (this.helper.pixelY(x + 1, y + 1) - 16) + this.oy + (i * 3)
                    );
                    toDraw.draw(batch);
                }
            }
        }
    }

    /**
     * Replaces every map with an empty one and restarts ids; sprites, textures and the holding
     * flag stay as they are.
     */
    public void clear() {
        this.ids = new ArrayList<>();
        this.xs = new HashMap<>();
        this.ys = new HashMap<>();
        this.keys = new HashMap<>();
        this.codes = new HashMap<>();
        this.itemIndexes = new HashMap<>();
        this.color = new HashMap<>();
        this.amount = new HashMap<>();
        this.positions = new HashMap<>();
        this.id = 0;
    }

    /**
     * Stores one entry at cell (x, y). If an entry with the same key and code is already there,
     * its amount is overwritten rather than summed and nothing else changes. Otherwise the code's
     * first comma field becomes the item index and its second field, when present, the color
     * index: "3,2" gives item 3 and color 2, while "5" gives item 5 and color 0. The amount and
     * these fields must parse as decimal integers.
     */
    public void add(int x, int y, String key, String code, String amount) {
        boolean stacked = false;

        if (hasAt(x, y)) {
            int[] slots = idsAt(x, y);
            for (int i = 0; i < slots.length; i++) {
                if (this.codes.get(slots[i]).equals(code)
                && this.keys.get(slots[i]).equals(key)) {
                    this.amount.put(slots[i], Integer.parseInt(amount));

                    stacked = true;
                }
            }
        }

        if (stacked)
            return;

        this.holding = true;

        int baseid = ++this.id;
        this.ids.add(baseid);

        this.xs.put(this.id, x);
        this.ys.put(this.id, y);
        this.amount.put(this.id, Integer.parseInt(amount));
        this.keys.put(this.id, key);
        this.codes.put(this.id, code);

        this.positions.put(this.id, x + "," + y);

        String[] parts = code.split(",");
        this.itemIndexes.put(this.id, Integer.parseInt(parts[0]));
        if (parts.length > 1) {
            this.color.put(this.id, Integer.parseInt(parts[1]));
        } else {
            this.color.put(this.id, 0);
        }
        this.holding = false;
    }

    /**
     * Linear scan over all position strings.
     */
    public boolean hasAt(int x, int y) {
        return this.positions.containsValue(x + "," + y);
    }

    /**
     * Collects every id whose position string equals "x,y"; the order follows iteration of the
     * positions HashMap, not insertion order.
     */
    public int[] idsAt(int x, int y) {
        ArrayList<Integer> match = new ArrayList<>();
        for(int id : this.positions.keySet()) {
            if (this.positions.get(id).equals(x + "," + y)) {
                match.add(id);
            }
        }
        int[] ids = new int[match.size()];
        int count = 0;
        for(int id : match) {
            ids[count] = id;
            count++;
        }
        return ids;
    }

    /**
     * Loads the category textures into set, then cuts each row into items[i] frames of 45 by 30
     * pixels, with 22 frames per sheet row.
     */
    public void loadTextures() {
        this.sprites = new Sprite[14][];

        // Slots 0 and 5 to 8 are reloaded on each call, slots 3, 4, 9 and 13 only when still
        // empty, and slots 1, 2 and 10 to 12 are cleared.
        this.set[0] = new Texture(Gdx.files.internal("data/hat_g.png"));
        this.set[1] = null;
        this.set[2] = null;
        if (this.set[3] == null) this.set[3] = new Texture(Gdx.files.internal("data/armor_fg.png"));
        if (this.set[4] == null) this.set[4] = new Texture(Gdx.files.internal("data/armor_mg.png"));
        this.set[5] = new Texture(Gdx.files.internal("data/bottom_fg.png"));
        this.set[6] = new Texture(Gdx.files.internal("data/bottom_mg.png"));
        this.set[7] = new Texture(Gdx.files.internal("data/shoes_fg.png"));
        this.set[8] = new Texture(Gdx.files.internal("data/shoes_mg.png"));
        if (this.set[9] == null) this.set[9] = new Texture(Gdx.files.internal("data/wep_g.png"));
        this.set[10] = null;
        this.set[11] = null;
        this.set[12] = null;
        if (this.set[13] == null) this.set[13] = new Texture(Gdx.files.internal("data/misc_g.png"));

        for(int i=0; i < 14; i++) {
            this.sprites[i] = new Sprite[this.items[i]];
            if (this.items[i] == 0) continue;

            for(int o=0; o < this.items[i]; o++) {
                // Frame o lies at column o mod 22 and sheet row o / 22, so frame 25 is cut at x
                // 135, y 30.
                int v = (int)Math.floor(o / 22);
                int part = o - (v * 22);
                this.sprites[i][o] = new Sprite(this.set[i], part*45, v*30, 45, 30);
            }
        }
    }

    /**
     * Drops every entry whose key equals type and whose code starts with code, so code "3" also
     * matches "3,1" and "31,0".
     */
    public void removeMatching(String type, String code) {
        // Ids are collected first because removing from ids while iterating over it would throw
        // ConcurrentModificationException.
        ArrayList<Integer> remove = new ArrayList<>();
        for(int id : this.ids) {
            if (this.keys.get(id).equals(type)
            && this.codes.get(id).startsWith(code)) {
                remove.add(id);
            }
        }
        if (remove.size() > 0) this.holding = true;
        for(int id : remove) {
            // Boxing the id makes List.remove delete by value instead of by index.
            this.ids.remove(new Integer(id));
            this.xs.remove(id);
            this.ys.remove(id);
            this.codes.remove(id);
            this.keys.remove(id);
            this.amount.remove(id);
            this.positions.remove(id);

            this.itemIndexes.remove(id);
            this.color.remove(id);
        }
        if (remove.size() > 0) this.holding = false;
    }

    /**
     * Drops the entries at (x, y) whose key and code equal the given ones exactly.
     */
    public void removeAt(String type, String code, int x, int y) {
        int[] removal = idsAt(x, y);

        if (removal.length > 0) this.holding = true;
        for(int i=0; i < removal.length; i++) {
            if (this.codes.get(removal[i]).equals(code)
            && this.keys.get(removal[i]).equals(type)) {
                this.ids.remove(new Integer(removal[i]));
                this.xs.remove(removal[i]);
                this.ys.remove(removal[i]);
                this.keys.remove(removal[i]);
                this.codes.remove(removal[i]);
                this.amount.remove(removal[i]);
                this.positions.remove(removal[i]);

                this.itemIndexes.remove(removal[i]);
                this.color.remove(removal[i]);
            }
        }
        if (removal.length > 0) this.holding = false;
    }

    /**
     * Only the offsets, the helpers and a 14-slot texture array are set up here; ids, the maps,
     * sprites and items stay null.
     */
    public EntityLayer(int ox, int oy) {
        this.helper = new Helpers();
        this.constants = new GameConstants();
        this.ox = ox;
        this.oy = oy;
        this.id = 0;
        this.set = new Texture[14];
    }
}
