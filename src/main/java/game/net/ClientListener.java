/*
 * Keeps the client's encrypted Kryonet link to the game server and passes decoded text to
 * callback.handleMessage. Outgoing strings are encrypted with key through the launcher and wrapped
 * in a Message. Incoming payloads are decrypted with receiveKey, except ones starting with 003|,
 * which pass through as sent. On connect in phase 2 it starts a Diffie-Hellman exchange through
 * game.analytics. On disconnect it resets the HUD, and before phase 2 it also resets the login
 * state. The launcher must be an AndroidLauncher, because every encrypt, decrypt and report call
 * casts it.
 */
package game.net;

import com.badlogic.gdx.Gdx;
import com.dhexdev.ahlos.AndroidLauncher;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import app.config.EncodedStrings;
import app.game.GameHost;
import app.game.MainGame;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Kalpā tīkla sakaru uzturēšana.
 * Maina {@link Gdx#app}
 * Lieto: {@link MainGame.ServerHandler#handleMessage}
 */

public class ClientListener extends Listener 
{
    public GameHost launcher;
    public MainGame.ServerHandler callback;
    public Connection connection;

    public String host, lastReceived = "";
    public int tcpPort = 62148, udpPort = 50367;

    /**
     * key encrypts outgoing messages and receiveKey decrypts incoming ones; both stay null until
     * set, and disconnect clears them.
     */
    public byte[] key=null, receiveKey=null;
    public String[] tokens = null;
    
    public ClientListener(MainGame.ServerHandler gameCallback, String host, GameHost launcher)
    {
        this.launcher = launcher;
        this.host = host;
        
        callback = gameCallback;
    }
    
    /**
     * Keys are cleared before the close so nothing further is encrypted with them; here tokens
     * becomes a two-slot null array, whereas the disconnected callback sets it to null.
     */
    public void disconnect() 
    {
        key = null;
        receiveKey = null;
        tokens = new String[] { null, null };
        connection.close();
    }
    
    public void setKey(String k)
    {
        // The bytes come from the platform default charset.
        key = k.getBytes();
    }
    
    public void sendSecureTCP(String msg)
    {
        Message content;
        String s;
        
        // Any failure, including a send before connected has stored a connection, is only logged:
        // the message is dropped and the caller is not told.
        try
        {
            s = ((AndroidLauncher) launcher).encrypt(msg, key);
            
            content = new Message();
            content.payload = s;
            connection.sendTCP(content);
        }
        catch (Exception e)
        {
            Gdx.app.log("-->", e.toString());
            Gdx.app.log("-->", "Encryption error ");
        }
    }

    /**
     * Runnable wrapper so a send can run on another thread; it encrypts with the listener's key at
     * run time, not the key held when the task was made.
     */
    public static class SendTask implements Runnable
    {
        public String message;
        public ClientListener listener;

        public SendTask(ClientListener listener, String message)
        {
            this.message = message;
            this.listener = listener;
        }

        @Override
        public void run() 
        {
            listener.sendSecureTCP(message);
        }
        
    }
    
    /**
     * Same as sendSecureTCP but over UDP, and the log leaves out the exception text.
     */
    public void sendSecureUDP(String msg)
    {
        Message content;
        String s;
        
        try
        {
            s = ((AndroidLauncher) launcher).encrypt(msg, key);
            
            content = new Message();
            content.payload = s;
            connection.sendUDP(content);
        }
        catch (Exception e)
        {
            Gdx.app.log("-->", "Encryption error");
        }
    }
    
    @Override
    public void connected(Connection connection)
    {
        this.connection = connection;
        MainGame game = callback.game;
        Gdx.app.log("-->", "Connected. " + game.phase + " <<");
        game.pendingConnection = null;
        // Only phase 2 starts the key exchange; in other phases the connection is just stored.
        if (game.phase == 2)
        {
            game.phase = 100;
            EncodedStrings strings = new EncodedStrings();
            // Diffie-Hellman: pirmskaitlis un bāze
            BigInteger prime = new BigInteger(strings.lookup(1));
            BigInteger base = new BigInteger(strings.lookup(2));
            // The secret has one bit fewer than the prime, so it is always below it; for example,
            // a 2048-bit prime gives a secret under 2^2047.
            BigInteger secret = new BigInteger(prime.bitLength() - 1, new SecureRandom());
            BigInteger publicValue = base.modPow(secret, prime);
            // The same string becomes both the send and the receive key on game.analytics, so the
            // handshake message itself is encrypted with it rather than with a negotiated key.
            String s = strings.lookup(3) + "0022";
            game.analytics.setKey(s);
            game.analytics.receiveKey = s.getBytes();
            // The message is the public value, then -0022-, then the username, for example
            // 12345-0022-player1.
            game.analytics.sendSecureTCP(publicValue + "-0022-" + game.loginScreen.username);
            // The secret is kept in game.constants; this class never reads it again.
            game.constants.privateKey = secret;
        }
    }

    @Override
    public void disconnected(Connection connection)
    {
        tokens = null;
        MainGame game = callback.game;
        game.gatherTimer = 0;
        Gdx.app.log("-->", "desconectado!");
        game.hud.selectedSlot = 0;
        game.hud.targetName = null;
        game.hud.setMode(0);
        // Below phase 2 the login becomes a blank form with the keyboard shown, and if
        // loginScreen.load(prefs) returns true a new session starts at once.
        if (game.phase < 2)
        {
            game.pendingText = "";
            game.loginScreen.password = "";
            game.chatText = "";
            game.phase = 0;
            Gdx.input.setOnscreenKeyboardVisible(true);
            if (game.loginScreen.load(game.prefs))
            {
                game.startSession();
            }
        }
        // Audio is cleared on every disconnect, whatever the phase.
        game.boardState.clearAudio(true, true, true);
    }

    @Override
    public void received(Connection connection, Object object) 
    {
        String s = null;
        
        // Objects other than Message are ignored.
        if (object instanceof Message) 
        {  
            lastReceived = ((Message)object).payload;
            
            // A null payload is still forwarded as null, while an empty one is dropped.
            if (lastReceived == null) callback.handleMessage(null);
            else if (lastReceived.isEmpty()) {}
            else
            {
                try 
                {
                    // Payloads starting with 003| are plain text; for example, 003|a|b goes to
                    // handleMessage unchanged.
                    if (lastReceived.startsWith("003|")) s = lastReceived;
                    else s = ((AndroidLauncher) launcher).decrypt(lastReceived, receiveKey);
                    callback.handleMessage(s);
                    
                } catch (Exception e) 
                {
                    e.printStackTrace();
                    
                    // A non-null s means decryption worked and handleMessage threw, so the report
                    // is labelled with the text before the first |, for example received 003;
                    // otherwise decryption itself failed.
                    if (s != null)
                    {
                        String[] arr = s.split("\\|");
                        ((AndroidLauncher) launcher).reportException(e, "received "+arr[0]);
                    }
                    else ((AndroidLauncher) launcher).reportException(e, "received cant decrypt");
                }
            }
        } 
    }
    
    /**
     * Nothing is done when the connection goes idle.
     */
    @Override
    public void idle(Connection connection)
    {
    
    }
}
