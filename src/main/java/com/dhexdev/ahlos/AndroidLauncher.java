/*
 * Android activity that starts the libGDX game and serves it as its GameHost. onCreate sets up
 * ACRA and gives MainGame this launcher. When the Google sign-in window returns, its result
 * becomes an HTTP GET, and the answer goes to the game's active dialog. The static AES helpers
 * turn text into Base64 ciphertext and back with a key the caller chooses. reportError and
 * getDeviceInfo give the game crash reports and a description of the device.
 */
package com.dhexdev.ahlos;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.acra.ACRA;
import org.acra.ErrorReporter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.game.GameHost;
import app.game.MainGame;

/**
 * The launcher activity: starts the game and gives it the platform's services (the network
 * cipher, the device's description, crash reports, the Google sign-in client).
 */
public class AndroidLauncher extends AndroidApplication implements GameHost {

    public GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ACRA is set up before the game is created, so reportError works from the game's first
        // frame.
        ACRA.init(getApplication());
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        initialize(new MainGame(this), config);
    }

    /**
     * The Google sign-in window (request 9001, opened by RegisterScreen's page 2) has closed. When
     * signed in, the account's details (JSON {email, picture}) are asked for on the game's web host
     * and answered to the registration screen, which then fetches the picture; signed out, page 2
     * stays with its message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of any other request are only passed to super.
        if (requestCode != 9001)
            return;
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            // The address is URL-encoded as UTF-8 so it fits in the query string: "a+b@x" becomes
            // "a%2Bb%40x".
            String email = URLEncoder.encode(result.getSignInAccount().getEmail(), StandardCharsets.UTF_8);
            Net.HttpRequest request = new HttpRequestBuilder().newRequest().method(Net.HttpMethods.GET)
                    .url("https://www.questra.example/account?email=" + email).build();
            // The GET runs asynchronously, and its answer goes to whichever dialog is active at
            // this moment. The cast holds because onCreate gave initialize a MainGame.
            Gdx.net.sendHttpRequest(request, ((MainGame) getApplicationListener()).activeDialog);
        }
    }

    /** The network cipher: AES-128 with the 16 key bytes given, the result as Base64 text. */
    public static String encrypt(String text, byte[] key) throws Exception {
        // PKCS5 padding always adds 1 to 16 bytes, so a 16-byte text gives 32 bytes of ciphertext,
        // which is 44 Base64 characters.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Decryption throws when the text is not Base64 or the padding does not check out, which a
        // wrong key usually causes; the MapTest Walker catches this.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    public void reportException(Exception e, String message) {
        reportError(e, message);
    }

    /** Sends a crash report with the message attached; the exception may be null. */
    public void reportError(Throwable e, String message) {
        ACRA.log.w(ACRA.LOG_TAG, "Reporting: " + message);
        ErrorReporter reporter = ACRA.getErrorReporter();
        // The custom value replaces the one set by the previous report.
        reporter.putCustomData("message", message);
        reporter.handleSilentException(e);
    }

    /** The phone's make, model and Android version. */
    public String getDeviceInfo() {
        // With MANUFACTURER "maker", MODEL "m1" and RELEASE "12" this gives "maker m1 Android 12".
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
