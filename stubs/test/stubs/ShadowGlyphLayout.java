// Part of the device stand-in: records every text libGDX lays out for drawing (what the screen
// shows), then lays it out for real.
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * GlyphLayout.setText still lays out as usual, but it first appends the start..end slice to the
 * static drawn list, which nothing here clears.
 */
@Implements(value = GlyphLayout.class, isInAndroidSdk = false)
public class ShadowGlyphLayout {
    public static final List<String> drawn = new ArrayList<>();
    @RealObject GlyphLayout real;

    @Implementation
    public void setText(BitmapFont font, CharSequence str, int start, int end, Color color, float targetWidth, int halign, boolean wrap, String truncate) {
        drawn.add(str.subSequence(start, end).toString());
        reflector(Real.class, real).setText(font, str, start, end, color, targetWidth, halign, wrap, truncate);
    }

    @ForType(GlyphLayout.class)
    interface Real {
        @Direct
        void setText(BitmapFont font, CharSequence str, int start, int end, Color color, float targetWidth, int halign, boolean wrap, String truncate);
    }
}
