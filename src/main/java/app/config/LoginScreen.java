/*
 * Holds the login form's state: the typed username and password, the cursor field and whether the
 * password came from saved storage. It draws the form each frame and performs the key exchange
 * before login. load fills the fields from Preferences, render draws them, and handshake turns the
 * password and a server value into the ClientListener's keys. The savedLogin flag links these
 * steps: a stored password is used as already hashed, while a typed one is salted and hashed
 * first.
 */
package app.config;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.assets.GameWindows;

import app.text.StringUtil;

import game.net.ClientListener;

import java.math.BigInteger;

public class LoginScreen { // handles the login screen rendering
	public boolean savedLogin = false;
	public int mode, labelX, labelY;
	public String username = "", password = "", versionText = "";
	public int cursorState = 0;
	public GameConstants gameData = new GameConstants();
	
	public boolean load(Preferences storage) {
		// Mode 0 skips stored credentials entirely. Otherwise both "user" and "pass" must exist
		// before either is loaded.
		if (mode == 0) {
			gameData.getClass();
		}else {
			if (storage.getString("user",null) != null && storage.getString("pass",null) != null){
				// Marks the password as the already-hashed value, so handshake must not hash it
				// again.
				savedLogin = true;
				username = storage.getString("user","");
				password = storage.getString("pass","");
				return true;
			}
		}
		return false;
	}
	
	public void clearPassword() {
		password = "";
	}
	
	public void clearCredentials() {
		username = password = "";
	}
	
	public void render(SpriteBatch batch, GameWindows hud, BitmapFont font, String statusLine, String version) {
		Gdx.gl.glClearColor(1,1,1,0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.begin();
		// Platform type 0 draws an 850x480 background centred on the origin, and any other type
		// draws a 680x384 one. The random word is placed differently for each size.
		if (hud.platformType == 0) {
			Sprite back = new Sprite(hud.background,0,0,850,480);
			back.setPosition(-425,-240);
			back.draw(batch);
			hud.font.draw(batch,hud.randomWord,-311, -59,200,1,true);
		}else {
			Sprite back = new Sprite(hud.background,0,0,680,384);
			back.setPosition(-340,-192);
			back.draw(batch);
			hud.font.draw(batch,hud.randomWord,-320,20,400,8,true);
		}
		String passwordOutput = "";
		if (!password.equals("")) {
			// Masks the password with one asterisk per character.
			for(int i = 0; i < password.length(); i++){
				passwordOutput = StringUtil.concat(passwordOutput,"*");
			}
			if (cursorState == 1 && mode != 0) { // reveal the last typed character
				// Example: for "abc" with the cursor in the password field, this shows "**c".
				passwordOutput = passwordOutput.substring(0,password.length()-1) + password.substring(password.length()-1);
			}
		}
		font.draw(batch,"Username:",-70,150,70,8,true);
		// cursorState selects the active field: 0 puts the "|" caret after the username and 1 puts
		// it after the password.
		font.draw(batch,username + (cursorState == 0 ? "|" : ""),0,150,200,8,true);
		font.draw(batch,"Password:",-70,130,70,8,true);
		font.draw(batch,StringUtil.newBuilder(passwordOutput).append(cursorState == 1 ? "|" : "").toString(),0,130,200,8,true);
		String readable = StringUtil.newBuilder("V").append(formatVersion(version)).toString();
		// The label sits relative to labelX/labelY, which must be set elsewhere before rendering.
		font.draw(batch,readable,-labelX + (5),labelY - 15);
		if (!statusLine.equals("")) {
			font.draw(batch,statusLine,-70,70,100,8,true);
		}
		batch.end();
	}
	
	public int getCursorState() {
		return cursorState;
	}
	
	public String getUsername() {
		return username;
	}
	
	public boolean parseVersion(String dec) { // returns true if valid response
		// Expects at least two '|'-separated fields; fewer makes vData[1] throw. Example:
		// "003|V0123" stores versionText "1.23" and returns true.
		String[] vData = dec.split("\\|");
		if (vData[0].equals("003") && vData[1].startsWith("V")) {
			String vValue = vData[1].replace("V","");
			versionText = formatVersion(vValue);
			if (!vValue.equals("")){
				return true;
			}
		}
		return false;
	}
	
	public boolean handshake(Helpers helpers, ClientListener client, String version, BigInteger privateKey, String serverKey) {
		EncodedStrings strings = new EncodedStrings();
		// Diffie–Hellman style: the server's decimal value is raised to privateKey modulo
		// lookup(1). A malformed serverKey throws a NumberFormatException here, before the try
		// block.
		BigInteger sharedSecret = new BigInteger(serverKey).modPow(privateKey,new BigInteger(strings.lookup(1)));
		try {
			String hashPassword = password;
			if (!savedLogin) {
				// A typed password is salted with lookup(4) and hashed, so that it matches the
				// form of a saved one.
				hashPassword = helpers.md5(hashPassword + strings.lookup(4));
			}
			String loginKey = helpers.md5(strings.lookup(5) + version + sharedSecret);
			String sessionKey = helpers.md5(hashPassword + strings.lookup(6) + version + sharedSecret);
			// The first 16 hex characters of the login hash become the send key, and the last 16
			// of the session hash become the receive bytes. Both sides must derive the same shared
			// secret for these to agree.
			client.setKey(loginKey.substring(0,16)); // setting encryption key
			client.receiveKey = sessionKey.substring(sessionKey.length()-16).getBytes(); // setting the receive key
			client.tokens = new String[] {hashPassword, sessionKey};
			helpers.constants.getClass();
			return true;
		}catch (Exception e) {
			// Any failure, such as md5 returning null and substring then throwing, is reported as
			// false.
			return false;
		}
	}
	
	public Preferences clearSaved(Preferences storage) {
		savedLogin = false;
		// Mode 0 never touches storage. Otherwise both keys are removed and flushed, so the next
		// load finds no saved login.
		if (mode == 0) {
			gameData.getClass();
		}else {
			storage.remove("user");
			storage.remove("pass");
			storage.flush();
		}
		password = "";
		return storage;
	}
	
	public void setCursorState(int state) {
		cursorState = state;
	}
	
	public final String formatVersion(String vv) { // formats version string and returns it
		// A leading zero is dropped, so "0123" becomes "1.23" while "1234" becomes "12.34". Input
		// shorter than two characters throws.
		if (vv.startsWith("0")) { // adding a decimal point for readability
			vv = vv.substring(1,2) + "." + vv.substring(2);
		}else {
			vv = vv.substring(0,2) + "." + vv.substring(2);
		}
		return vv;
	}
}
