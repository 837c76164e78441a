// Renderer stand-in: a Robolectric shadow of libGDX's AndroidGraphics. There is no EGL here, so
// checkGL20 answers true and surface creation sets a GL20 that hands out ids, answers
// compile/link status and draws nothing.
package stubs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Lets tests run AndroidGraphics with no GL context: one proxy built by gl serves as both Gdx.gl
 * and Gdx.gl20.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @RealObject Object real;
    static int ids = 1;

    public static Object gl(Class<?>... types) {
        return Proxy.newProxyInstance(ShadowAndroidGraphics.class.getClassLoader(), types, (p, m, a) -> {
            String n = m.getName();
            if (n.startsWith("glCreate") || n.startsWith("glGen") && m.getReturnType() == int.class) return ids++;
            if ((n.equals("glGetShaderiv") || n.equals("glGetProgramiv")) && a[2] instanceof IntBuffer) {
                int pname = (Integer) a[1];
                ((IntBuffer) a[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
                return null;
            }
            // Every glGetIntegerv query reads 4096 and every glGetString reads "2.0"; calls not
            // listed here give zero, false or null.
            if (n.equals("glGetIntegerv") && a[1] instanceof IntBuffer) { ((IntBuffer) a[1]).put(0, 4096); return null; }
            if (n.equals("glGetString")) return "2.0";
            if (n.equals("glGetShaderInfoLog") || n.equals("glGetProgramInfoLog")) return "";
            if (n.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
            if (n.equals("hashCode")) return System.identityHashCode(p);
            if (n.equals("equals")) return p == a[0];
            if (n.equals("toString")) return "GL stand-in";
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == long.class) return 0L;
            return null;
        });
    }

    @Implementation
    protected boolean checkGL20() {
        return true;
    }

    @Implementation
    public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        GL20 g = (GL20) gl(GL20.class);
        ((AndroidGraphics) real).setGL20(g);
        Gdx.gl = Gdx.gl20 = g;
    }
}
