// Device stand-in: does what the phone's GL thread and screen do. It starts AndroidLauncher under
// Robolectric, calls onSurfaceChanged/onDrawFrame in a loop, and feeds touches and keys through
// libGDX's own AndroidInput from an input script. After each step it prints what the screen shows:
// the texts drawn in the last frame and the labels on the game's stage, with the game's phase and
// menuMode (on the registration screen also its page). The game's own log
// (Gdx.app.log) goes to standard output.
//
// It also plays the Google sign-in window: a sign-in the app starts is answered with the e-mail the
// script gave ("email <address>"), signed out when none was given.
//
// Script lines: type <text> | key <KEYCODE name, e.g. ENTER> | press/release <KEYCODE name> (a key
// held down) | tap <x> <y> | down <x> <y> | move <x> <y> | up <x> <y> | frames <n> |
// email <address> | # comment
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.dhexdev.ahlos.AndroidLauncher;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.game.MainGame;

public class Device {
    public static final int WIDTH = 850, HEIGHT = 480;

    public static GameServer server;
    public static WebServer web;

    public final AndroidLauncher launcher;
    public final MainGame game;
    final AndroidGraphics graphics;
    final GL10 gl = (GL10) ShadowAndroidGraphics.gl(GL10.class);
    final View view;
    long downTime;
    /** The account the sign-in window signs in with; null: signed out. */
    public String email;

    public Device() {
        ShadowLog.stream = System.out;
        // The phone's media player: every audio file plays for 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        graphics = (AndroidGraphics) Gdx.graphics;
        view = graphics.getView();
        graphics.onSurfaceCreated(gl, null);
        graphics.onSurfaceChanged(gl, WIDTH, HEIGHT);
        game = (MainGame) launcher.getApplicationListener();
        frames(3);
    }

    /**
     * Draws n frames, about 50 a second, running what was posted to the main thread. The phone's
     * clock (Robolectric's, which AndroidGraphics reads for the frame time) moves on with them.
     */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            ShadowGlyphLayout.drawn.clear();
            graphics.onDrawFrame(gl);
            signIn();
            // Time moves only inside frames(): between steps nothing draws and the looper clock
            // stands still, unlike a phone's GL thread, which draws all the time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The sign-in window: answers a sign-in the app started with the account, or signed out. */
    void signIn() {
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        // Answered within the frame with no window shown; a started activity of another kind gets
        // no result.
        if (started != null && GoogleSignInApi.ACTION.equals(started.intent.getAction()))
            shadowOf(launcher).receiveResult(started.intent, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    email == null ? null : new Intent().putExtra(GoogleSignInApi.EMAIL, email));
    }

    /** Runs frames while the game connects or loads (phases 2, 4, 8 and 100), ten seconds at most. */
    public void settle() {
        long end = System.currentTimeMillis() + 10000;
        do
            frames(5);
        while ((game.phase == 2 || game.phase == 4 || game.phase == 8 || game.phase == 100) && System.currentTimeMillis() < end);
        frames(20);
    }

    /** Types the name and password into the login screen, sends them and waits for the answer. */
    public void login(String name, String password) throws Exception {
        for (String line : new String[] {"type " + name, "key ENTER", "type " + password, "key ENTER"})
            step(line);
        settle();
    }

    /** Ends a test's run: the saved login is forgotten first, so the disconnect logs nothing back in. */
    public void close() {
        game.loginScreen.clearSaved(game.prefs);
        if (game.analytics != null && game.analytics.connection != null)
            game.analytics.connection.close();
    }

    /** The texts drawn in the last frame. */
    public List<String> texts() {
        return new ArrayList<>(ShadowGlyphLayout.drawn);
    }

    /** The texts of the labels on the game's stage (chat view, player lists): laid out once, then drawn from a cache. */
    public List<String> labels() {
        List<String> out = new ArrayList<>();
        if (game.stage != null)
            labels(game.stage.getRoot(), out);
        return out;
    }

    static void labels(Actor a, List<String> out) {
        if (a instanceof Label)
            out.add(((Label) a).getText().toString());
        if (a instanceof Group)
            for (Actor c : ((Group) a).getChildren())
                labels(c, out);
    }

    public String screen() {
        List<String> labels = labels();
        return "phase=" + game.phase + " menuMode=" + game.menuMode + " shows " + texts() + (game.phase == 10 ? " page=" + game.activeDialog.page : "")
                + (labels.isEmpty() ? "" : " labels " + labels.toString().replace("\n", " / "));
    }

    void key(KeyEvent e) {
        ((View.OnKeyListener) Gdx.input).onKey(view, e.getKeyCode(), e);
    }

    void touch(int action, String x, String y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = System.currentTimeMillis();
        // Always a single pointer, so multi-touch gestures cannot be scripted, unlike on a phone's
        // screen.
        MotionEvent e = MotionEvent.obtain(downTime, System.currentTimeMillis(), action, Float.parseFloat(x), Float.parseFloat(y), 0);
        ((View.OnTouchListener) Gdx.input).onTouch(view, e);
        frames(2);
    }

    /** Runs one script line and prints what the screen then shows. */
    public void step(String line) throws Exception {
        String[] w = line.trim().split(" ");
        switch (w[0]) {
            case "type":
                for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(line.trim().substring(5).toCharArray())) key(e);
                break;
            case "key":
                int code = KeyEvent.class.getField("KEYCODE_" + w[1]).getInt(null);
                key(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                key(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "press":
            case "release":
                key(new KeyEvent(w[0].equals("press") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.class.getField("KEYCODE_" + w[1]).getInt(null)));
                break;
            case "tap":
                touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
                touch(MotionEvent.ACTION_UP, w[1], w[2]);
                break;
            case "down":
                touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
                break;
            case "move":
                touch(MotionEvent.ACTION_MOVE, w[1], w[2]);
                break;
            case "up":
                touch(MotionEvent.ACTION_UP, w[1], w[2]);
                break;
            case "email":
                email = w[1];
                break;
            case "frames":
                frames(Integer.parseInt(w[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown script step: " + line);
        }
        frames(3);
        System.out.println("> " + line.trim() + " | " + screen());
    }

    public void script(List<String> lines) throws Exception {
        System.out.println("> start | " + screen());
        for (String line : lines) {
            if (!line.isBlank() && !line.trim().startsWith("#")) step(line);
        }
    }

    /** The start: the app on this stand-in phone, run with the script given as system property "script". */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            new Device().script(Files.readAllLines(Paths.get(System.getProperty("script"))));
        }
    }

    /** The stand-in game and web servers, started once. */
    public static synchronized GameServer servers() throws Exception {
        if (server == null) {
            server = new GameServer();
            server.start();
            web = new WebServer(server);
            web.start();
        }
        return server;
    }

    /** The README's start: the stand-in servers, then the app with the script given. */
    public static void main(String[] args) throws Exception {
        servers();
        System.setProperty("script", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
