/*
 * A Sprite subclass that acts as a container: it draws, colours, flips and moves a list of child
 * sprites as one unit. Each child keeps its own x and y in spriteX/spriteY, and setPosition places
 * it at the group offset plus those values. The three lists stay parallel only because addSprite
 * appends to all of them together. The draw variants work on copies, so clipping and effect
 * tinting never change the stored children.
 */
package app.config;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;

public class SpriteGroup extends Sprite { // handles and holds sprites together as a single unit, primarly for sprite packs and animation
	public Helpers helpers = new Helpers();
	public GameConstants constants = new GameConstants();
	/**
	 * The tints drawOffsetCopies uses for effect types 1 and 2.
	 */
	public float[] purpleColor = helpers.parseHexColor("D400FF"), redColor = helpers.parseHexColor("FF0000");
	public Array<Sprite> sprites  = new Array<Sprite>();
	public Array<Integer> spriteX = new Array<Integer>(), spriteY = new Array<Integer>();
	public float offsetX = 0, offsetY = 0;
	public SpriteGroup() {
	
	}
	
	public void addSprite(Sprite sprite, int x, int y) {
		sprites.add(sprite);
		spriteX.add(x);
		spriteY.add(y);
	}
	
	public void setSpriteColor(int index, float opacitiy) {
		// Only the most recently added sprite is coloured. A negative index is treated as its
		// absolute value, and an empty group throws.
		String hex = constants.colorHexes[Math.abs(index)];
		float[] rgb = helpers.parseHexColor(hex);
		sprites.get(sprites.size-1).setColor(rgb[0],rgb[1],rgb[2],opacitiy);
	}
	
	public void drawAll(SpriteBatch batch) {
		for (Sprite sprite : sprites) { // draws all sprites
			sprite.draw(batch);
		}
	}
	
	public void drawClipped(SpriteBatch batch) { // clips the bottom of a sprite to account for limited colliders depending on height
		for (int i = 0; i < sprites.size; i++) {
			Sprite temp = new Sprite(sprites.get(i));
			// The crop is the child's y minus 31, capped at zero. Example: y = 20 gives -11, so 11
			// pixels are cut from the bottom and the copy is drawn at offsetY + 31. A y of 31 or
			// more draws unchanged.
			int height = Math.round(temp.getHeight()), cropAmount = spriteY.get(i)-31;
			cropAmount = cropAmount > 0 ? 0 : cropAmount;
			height = height + cropAmount;
			temp.setRegionHeight(height);
			temp.setSize(temp.getWidth(), height);
			temp.setY(offsetY + spriteY.get(i)-cropAmount); // deals with clipping the bottom
			temp.draw(batch);
		}
	}
	
	public void drawOffsetCopies(SpriteBatch batch, int pixels, int type) { // draws underlay sprites multiple times for effects and animations
		for (int i = 0; i < sprites.size; i++) {
			Sprite current = new Sprite(sprites.get(i));
			if (type == 1) {
				// Alpha falls by 0.2 per pixel: 1 pixel gives 0.7 and 2 give 0.5. Any other type
				// keeps the child's own colour.
				current.setColor(this.purpleColor[0],purpleColor[1],purpleColor[2],0.9f-(float)(pixels*2)/10);
			}else if (type == 2) {
				current.setColor(this.redColor[0],redColor[1],redColor[2],0.9f-(float)(pixels*2)/10);
			}
			// Three copies are drawn: one raised by pixels, one shifted left and one shifted
			// right. The raised copy is drawn last, so it ends up on top.
			Sprite up = new Sprite(current), down = new Sprite(current);
			current.setPosition(current.getX(), current.getY()+pixels);
			up.setPosition(up.getX()-pixels, up.getY());
			down.setPosition(down.getX()+pixels, down.getY());
			down.draw(batch);
			up.draw(batch);
			current.draw(batch);
		}
	}
	
	public Color[] getColors() {
		Color[] colors = new Color[sprites.size];
		for (int i = 0; i < sprites.size; i++) {
			// The returned colours come straight from getColor, so they can be handed back to
			// setColors later to restore tints.
			colors[i] = sprites.get(i).getColor();
		}
		return colors;
	}
	
	@Override
	public void flip(boolean x, boolean y) {
		// Only the children are flipped; the group's own region is left as it is.
		for (Sprite sprite : sprites) {
			sprite.flip(x,y);
		}
	}
	
	public float getOffsetX() {
		return offsetX;
	}
	
	public float getOffsetY() {
		return offsetY;
	}
	
	public void setColorByHex(String hex, float opacity) {
		float[] rgb = helpers.parseHexColor(hex);
		for (Sprite sprite : sprites) {
			sprite.setColor(rgb[0],rgb[1],rgb[2],opacity);
		}
	}
	
	public void setColors(Color[] colors) {
		// The colors array must be at least as long as the sprite list.
		for (int i = 0; i < sprites.size; i++) {
			sprites.get(i).setColor(colors[i]);
		}
	}
	
	@Override
	public void setPosition(float x, float y) {
		// The group's own base position is never set; the offset is stored here and read back by
		// drawClipped and the getters.
		offsetX = x;
		offsetY = y;
		for (int i = 0; i < sprites.size; i++) {
			sprites.get(i).setPosition(x + spriteX.get(i), y + spriteY.get(i));
		}
	}
}
