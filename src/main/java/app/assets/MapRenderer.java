/*
 * Draws a tile map and plays its positional audio. Sprites are drawn one cell and layer at a time
 * by drawLayer, gated by parallel flag grids, and prebuilt SpriteCaches are drawn with the
 * camera's matrix. Positional loops are listed by setPendingSounds, opened muted by loadSounds and
 * faded by updateVolumes from the Manhattan distance to the listener. Sounds in soundsByName get a
 * volume from distance, updateTrack swaps a single ambient loop, and clearAudio tears down each of
 * these groups separately.
 */
package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import app.config.Helpers;
import app.text.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class MapRenderer {

    /**
     * tileWidth and tileHeight start at 10; the other sizes and counts stay 0 until the caller
     * sets them.
     */
    public int tileWidth = 10, tileHeight = 10, spriteCount, mapWidth, mapHeight;
    public int offsetX, offsetY, chunkCount, effectType;
    public float effectChance;
    /**
     * Grids are indexed [x][y]; a nonzero flag tells drawLayer to draw that cell's sprite, and a
     * layer5Flags value is an object id that objectTypes maps to a type.
     */
    public int[][] layer1Flags, layer2Flags, layer4Flags, layer5Flags, layer6Flags, layer0Flags, layer0Ids;
    public Sprite[][] layer1Sprites, layer2Sprites, layer4Sprites, layer3Sprites;
    /**
     * Both maps use the same keys as the loops in activeMusic; each maxVolumes value is both a
     * peak volume in percent and a reach in tiles.
     */
    public Map<String, Integer> maxVolumes;
    public Map<String, Music> activeMusic;

    public Texture isoTexture, decorationTexture, objectsTexture1, objectsTexture2,  objectsTexture4, animTexture;

    public int track = 0, ambientTrack = 0;
    public Music loopMusic;

    public float musicVolume = .1f;
    public Boolean musicEnabled = true;

    public boolean musicPlaying = false;

    public Helpers aids;

    /**
     * Parallel arrays: cacheIds[u] is the id drawn from caches[u]. The constructor leaves both
     * null, so they must be set before drawCaches.
     */
    public SpriteCache[] caches;
    public int[] cacheIds;

    /**
     * Keys are comma-separated specs whose second field is an audio file name and third a maximum
     * volume; values are the names loops get in activeMusic, and loadSounds skips null values.
     */
    public Map<String, String> pendingSounds;

    /**
     * soundsByName and objectTypes are not created by the constructor and must be assigned before
     * playDistantSound or drawLayer reads them.
     */
    public Map<String, Music> soundsByName;
    public Map<Integer, Integer> objectTypes;

    public MapRenderer(int offsetX, int offsetY) {

        this.aids = new Helpers();

        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.maxVolumes = new HashMap<>();
        this.activeMusic = new HashMap<>();
        this.pendingSounds = new HashMap<>();

        AssetManager assetManager = new AssetManager();
    }

    public void drawCaches(OrthographicCamera camera) {
        for (int u = 0; u < caches.length; u++) {
            SpriteCache cache = caches[u];
            cache.setProjectionMatrix(camera.combined);
            cache.begin();
            cache.draw(cacheIds[u]);
            cache.end();
        }
    }

    public void drawLayer(int layer, Batch batch, int x, int y, int stage) {

        switch(layer) {
            case 1: {
                if (layer1Flags[x][y]!=0) {
                    layer1Sprites[x][y].draw(batch);
                }
                break;
            }

            case 2: {
                if (layer2Flags[x][y]!=0) layer2Sprites[x][y].draw(batch);
                break;
            }

            // Layers 3 and 5 share layer3Sprites, split by object type: type 3 draws only on layer
            // 5 and only past stage 1, while other types draw on layer 3, type 0 at any stage.
            // Example: an id mapped to type 2 draws at stage 2 but not at stage 1.
            case 3: {

                if (layer5Flags[x][y] != 0) {
                    if (objectTypes.get(layer5Flags[x][y]) != 3) {
                        if (stage>1 || objectTypes.get(layer5Flags[x][y]) == 0) layer3Sprites[x][y].draw(batch);
                    }
                }
                break;
            }

            case 4: {
                if (layer4Flags[x][y]!=0) layer4Sprites[x][y].draw(batch);
                break;
            }

            case 5: {
                if (layer5Flags[x][y]!=0 && objectTypes.get(layer5Flags[x][y]) == 3 && stage>1) layer3Sprites[x][y].draw(batch);
                break;
            }
        }
    }

    /**
     * Fills a translucent rectangle centered on the origin, 2x wide and 2y tall, inside its own
     * begin/end, so the renderer must not already be begun.
     */
    public void drawShadow(ShapeRenderer renderer, int x, int y) {
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.setColor(new Color(0.43f, 0.59f, 0.82f, 0.4f));
        renderer.rect(-x, -y, x*2, y*2);
        renderer.end();
    }

    /**
     * Runs only while music is on and no loops are active, so repeat calls never open a second
     * copy of a loop.
     */
    public void loadSounds() {

        if (musicEnabled && activeMusic.isEmpty()) {

            for (String origPending: pendingSounds.keySet()) {

                if (pendingSounds.get(origPending) != null) {

                    String[] params = origPending.split(",");
                    // For a key such as "4,rain,30", params[1] picks audio/rain.mp3 and params[2]
                    // gives a maximum volume of 30.
                    Music sound = Gdx.audio.newMusic(Gdx.files.internal(StringUtil.newBuilder("audio/").append(params[1]).append(".mp3").toString()));
                    sound.setLooping(true);
                    sound.setVolume(0f);
                    sound.play();

                    String name = pendingSounds.get(origPending);
                    activeMusic.put(name, sound);
                    maxVolumes.put(name, Integer.parseInt(params[2]));
                }
            }
        } else return;
    }

    public void loadTextures() {

        isoTexture = new Texture(Gdx.files.internal("data/isotile.png"));
        decorationTexture = new Texture(Gdx.files.internal("data/decoration.png"));
        objectsTexture1 = new Texture(Gdx.files.internal("data/objects1.png"));
        objectsTexture2 = new Texture(Gdx.files.internal("data/objects2.png"));
        objectsTexture4 = new Texture(Gdx.files.internal("data/objects4.png"));
        animTexture = new Texture(Gdx.files.internal("data/mapanims.png"));
    }

    /**
     * A loop's name must start with its row and column as integers, since the distance to (x, y)
     * is computed from them.
     */
    public void updateVolumes(int x, int y) {

        if (musicEnabled && !activeMusic.isEmpty()) {

            for (String key: activeMusic.keySet()) {

                String[] params = key.split(",");

                int row = Integer.parseInt(params[0]);
                int col = Integer.parseInt(params[1]);
                
                int distance = Math.abs(row - x) + Math.abs(col - y);

                // Example: a value of 50 gives a peak of 0.5 and a reach of 50, so at distance 10
                // the volume is 0.5 * 40 / 50 = 0.4, and at 50 or more the loop is muted.
                float maxAt = (float) maxVolumes.get(key)/100;
                int range = Math.round(maxVolumes.get(key));
                float v = 0;
                
                if (distance < range) {

                    v = Math.min(maxAt * (range - distance)/range, maxAt);
                    if (v<0) v = 0;
                    activeMusic.get(key).setVolume(v);
                }
                else activeMusic.get(key).setVolume(0);
            }
        } else return;
    }

    public void playDistantSound(String name, int x, int y, int rx, int ry) {

        if (musicEnabled && !name.equals("spell0")) {

            int distance = Math.abs(x - rx) + Math.abs(y-ry);

            if (distance<12 && soundsByName.containsKey(name)) {

                // Volume is (12 - distance) / 100: distance 0 gives 0.12, distance 11 gives 0.01.
                float v = Math.min((12 - distance) * 100f / 10000f, 1f);

                if (v<0) v = 0;

                if (v!=0) {
                    Music sound = soundsByName.get(name);
                    // Stopping first restarts a sound already playing instead of leaving it
                    // running.
                    sound.stop();
                    sound.setVolume(v);
                    sound.play();
                }
            }
        }
    }
    
    public void playSoundAt(String name, String coords, int x, int y) {
        String[] coordinates = coords.split(",");
        playDistantSound(name, Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]), x, y);
    }
    
    /**
     * Always ends the current ambient loop first; a new one starts only when force is set and
     * ambientTrack is nonzero.
     */
    public void updateTrack(boolean force) {

        if (musicPlaying) {
            loopMusic.stop();
            loopMusic.dispose();
            musicPlaying=false;
        }

        if (force && ambientTrack != 0) {
            musicPlaying=true;
            loopMusic = Gdx.audio.newMusic(Gdx.files.internal(StringUtil.newBuilder("audio/").append(ambientTrack).append(".mp3").toString()));
            loopMusic.setLooping(true);
            loopMusic.setVolume(musicVolume);
            loopMusic.play();
        }
    }

    public int getTrack() { return this.track; }

    /**
     * Disabling stops and releases the positional loops; enabling reopens them through loadSounds
     * when none are active.
     */
    public void setMusicEnabled(boolean e) {

        musicEnabled = e;
        clearAudio(false, !musicEnabled, false);
        loadSounds();
    }
    
    /**
     * Empty strings are dropped and duplicates collapse to one key.
     */
    public void setPendingSounds(String[] origPending) {
        
        pendingSounds.clear();

        for (String sound: origPending) {
            if (!sound.equals("")) {
                pendingSounds.put(sound, null);
            }
        }

    }

    /**
     * Clearing the track also resets ambientTrack to 0, so updateTrack(true) starts nothing until
     * a new track number is set.
     */
    public void clearAudio(boolean clearTrack, boolean clearAmbient, boolean clearSounds) {

        if (clearTrack && musicPlaying) {
            loopMusic.stop();
            loopMusic.dispose();
            musicPlaying = false;
            ambientTrack = 0;
        }
        
        if (clearAmbient && activeMusic != null) {
            
            // maxVolumes is emptied along with activeMusic so the two keep the same keys.
            for (String key: activeMusic.keySet()) {
                activeMusic.get(key).stop();
                activeMusic.get(key).dispose();
            }
            activeMusic.clear();
            maxVolumes.clear();
        }
        
        if (clearSounds && pendingSounds != null) {
            pendingSounds.clear();
        }
    }

}
