/*
 * Holds a timed chat bubble. The constructor fixes when it expires; build lays out the text with a
 * font and makes the balloon textures and sprite group; layoutAt places the group and tail sprites
 * over a point; dispose frees the textures. build must run before layoutAt moves any sprites and
 * before they are drawn.
 */
package app.assets;

import app.config.Helpers;
import app.config.SpriteGroup;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;

public class SpeechBubble {
    public boolean built = false;
    public boolean hidden = false;
    public Helpers helper = new Helpers();
    public Sprite tail;
    public Sprite revtail;
    public int width;
    public int height;
    public int ox;
    public int oy;
    /**
     * Hex tints indexed by type.
     */
    public String[] colors = {"", "", "45D2F6", "FDFDB3", "9DF2C7"};
    public long expiry;
    public int type;
    public String message;
    public SpriteGroup content;
    public Texture background;

    public SpeechBubble(String message, int type) {
        this.message = message;
        this.type = type;

        // Times below 1500 ms are raised to 1500, and anything below 4000 ms gets another 1000: 10
        // characters give 2500 ms, 35 give 4500 ms and 50 stay at 5000 ms.
        long len = message.length() * 100; // 100ms per char
        if (len < 1500) {
            len = 1500;
        }
        if (len < 4000) {
            len += 1000;
        }
        this.expiry = TimeUtils.millis() + len;
    }

    public void build(BitmapFont font) {
        this.content = new SpriteGroup();
        // Wraps at 140 px.
        GlyphLayout layout = new GlyphLayout(font, this.message, Color.BLACK, 140, Align.left, true);

        Texture t = new Texture(Gdx.files.internal("data/baloon.png"));
        // All four corners come from the same 4 by 4 region at the sheet's top-left, flipped to
        // face each way.
        Sprite topleft = new Sprite(t, 0, 0, 4, 4);
        Sprite topright = new Sprite(t, 0, 0, 4, 4);
        topright.flip(true, false);

        Sprite bottomleft = new Sprite(t, 0, 0, 4, 4);
        bottomleft.flip(false, true);
        Sprite bottomright = new Sprite(t, 0, 0, 4, 4);
        bottomright.flip(true, true);

        // tail and revtail share one 5 by 5 region, with revtail mirrored.
        this.tail = new Sprite(t, 4, 0, 5, 5);
        this.revtail = new Sprite(t, 4, 0, 5, 5);
        this.revtail.flip(true, false);

        Sprite pixel = new Sprite(t, 0, 6, 16, 21);

        this.width = Math.round(layout.width);
        this.height = Math.round(layout.height);

        // main bubble content

        SpriteGroup back = this.content;

        // The background is 12 pixels wider and 10 taller than the text, so text of 100 by 20
        // gives 112 by 30 with cx 56.
        int w = this.width + 12;
        int h = this.height + 10;

        int cx = Math.round(w / 2);

        Pixmap px = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        // Three translucent white rectangles leave the corners empty for the corner sprites.
        px.setColor(1f, 1f, 1f, 0.7f);
        px.fillRectangle(5, 1, w - 10, 4);
        px.fillRectangle(1, 5, w - 2, h - 10);
        px.fillRectangle(5, h - 5, w - 10, 4);

        px.setColor(0f, 0f, 0f, 1f);
        px.drawLine(0, 5, 0, h - 6); // left
        px.drawLine(w - 1, 5, w - 1, h - 6); // right
        px.drawLine(5, 0, w - 6, 0); // top
        // The bottom edge is split around cx, leaving a gap from cx-2 to cx+2 for the tail; with
        // cx 56 the left line ends at 53 and the right one starts at 59.
        px.drawLine(5, h - 1, cx - 3, h - 1); // bottom left
        px.drawLine(cx + 3, h - 1, w - 6, h - 1); // bottom right

        Texture pixtex = new Texture(px);
        this.background = pixtex;
        Sprite sprite = new Sprite(pixtex);

        // The texture keeps its own copy of the pixels, so the pixmap can be freed here.
        px.dispose();
        back.addSprite(sprite, 0, 0);

        // Corners sit one pixel inside the frame, at x 1 and at width+7, which equals w-5.
        this.content.addSprite(topleft, 1, 1);
        this.content.addSprite(topright, this.width + 7, 1);
        this.content.addSprite(bottomleft, 1, this.height + 5);
        this.content.addSprite(bottomright, this.width + 7, this.height + 5);
        // Type 0 skips tinting; other types tint the whole group and both tails with colors[type].
        if (this.type != 0) {
            this.content.setColorByHex(this.colors[this.type], 1f);

            float[] color = this.helper.parseHexColor(this.colors[this.type]);
            this.tail.setColor(color[0], color[1], color[2], 1f);
            this.revtail.setColor(color[0], color[1], color[2], 1f);
        }
        this.built = true;
    }

    /**
     * Frees the two textures that build made (the balloon sheet and the background), on the
     * render thread that made them, so a dropped bubble can be disposed from any thread.
     */
    public void dispose() {
        // Before build the textures do not exist, so nothing is posted.
        if (this.built) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    tail.getTexture().dispose();
                    background.dispose();
                }
            });
        }
    }

    public boolean isBuilt() {
        return built;
    }

    public boolean isExpired() {
        // True once the current time is past the expiry set in the constructor.
        return this.expiry < TimeUtils.millis();
    }

    public void layoutAt(int x, int y) {
        // Centres the bubble on x, moved 10 pixels right, and places it 65 above y; the tails go
        // just right of centre, 4 pixels below the bubble.
        this.ox = x - this.width / 2 + 10;
        this.oy = y + 65;

        // revtail exists only after build, so before that only ox and oy change.
        if (this.revtail != null) {
            this.revtail.setPosition(this.ox + this.width / 2 + 3, this.oy - 4);
            this.tail.setPosition(this.ox + this.width / 2 + 3, this.oy - 4);

            this.content.setPosition(this.ox, this.oy);
        }
    }

    public void setHidden(boolean value) {
        this.hidden = value;
    }
}
