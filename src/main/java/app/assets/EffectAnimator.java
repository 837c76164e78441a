/*
 * Plays short sprite-sheet effects on map tiles. loadFrames must run first and cuts the sheet into
 * 10 rows of 8 frames, each 96x120. addFrames or queueFrames registers one effect for each "x,y"
 * string under a running id, starting at frame 0 with an optional hex tint. drawAt draws every
 * effect on the given tile, advances it one frame per four of its own draws, and drops it after
 * frame 7. isFinished reports whether the effect marked last in a batch has been dropped.
 */
package app.assets;

import app.config.Helpers;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EffectAnimator {
public Sprite[][] frames;
public HashMap<Integer, String> positions = new HashMap<Integer, String>();
public Map<Integer, Integer> rows,  frameIndex;
public Map<Integer, String> colors;
public int count = 0;
public Helpers util = new Helpers();
public int tickCounter = 0;
public Map<Integer, Integer> ticks = new HashMap<Integer, Integer>();
public int lastId = 0;
public int centerX;
public int centerY;

public EffectAnimator(int x, int y) {
centerX = x;
centerY = y;
rows = new HashMap<Integer, Integer>();
colors = new HashMap<Integer, String>();
frameIndex = new HashMap<Integer, Integer>();
}

public void drawAt(SpriteBatch spriteBatch, int x, int y) {

if(positions.containsValue(x+","+y)) {

ArrayList<Integer> ids = new ArrayList<Integer>();
for(Integer id : positions.keySet()) {
if(positions.get(id).equals(x+","+y)) {

int frame = frameIndex.get(id);
int row = rows.get(id);

// Rows are passed 1-based, so row 1 uses frames[0].
Sprite sprite = frames[row-1][frame];

if(colors.containsKey(id)) {
float[] rgb = util.parseHexColor(colors.get(id));
sprite.setColor(rgb[0],rgb[1],rgb[2], 1.0f);
} else {
sprite.setColor(1f, 1f, 1f, 1f);
}

sprite.setPosition(util.pixelX(x+1, y+1) + centerX - 104, util.pixelY(x+1, y+1) - 16 + centerY);
sprite.draw(spriteBatch);

// Each effect counts its own draws, so every effect advances on every fourth of its draws.
tickCounter = ticks.containsKey(id) ? ticks.get(id) + 1 : 1;

if(tickCounter > 3) {
tickCounter = 0;
frame++;
if(frame > 7) {
// Finished ids are collected and removed after the loop, not while the loop is iterating over the
// positions key set.
ids.add(id);
} else {
frameIndex.put(id, frame);
}
}
ticks.put(id, tickCounter);

}
}

for(Integer id : ids) {
positions.remove(id);
rows.remove(id);
frameIndex.remove(id);
ticks.remove(id);
colors.remove(id);
}

}

}

public void loadFrames() {
frames = new Sprite[10][8];
Texture texture = new Texture(Gdx.files.internal("data/effects.png"));
for (int i = 0; i < frames.length; i++) {
for (int j = 0; j < 8; j++) {
frames[i][j] = new Sprite(texture, 0 + (j * 96),
i * 120, 96, 120);
}
}
}

public void addFrames(int row, String[] data, String color, boolean lastOne) {
for (String coords : data) {

positions.put(count, coords);
rows.put(count, row);
frameIndex.put(count, 0);

if(color != null) {
colors.put(count, color);
} else {
colors.remove(count);
}

count++;

}
if(lastOne) {
// Ids keep counting up across batches. For example, with count at 5 and three coordinates, the ids
// are 5 to 7 and lastId is 7.
lastId = count - 1;
}

}

public void queueFrames(int row, String[] data, boolean lastOne) {
addFrames(row, data, null, lastOne);
}

public boolean isFinished() {
// The batch counts as finished once drawAt has removed lastId's frame entry, after which lastId
// resets to 0.
if(!frameIndex.containsKey(lastId)) {
lastId = 0;
return true; }
else { return false; }
}

}
