package game.net;

import com.badlogic.gdx.Gdx;
import com.dhexdev.ahlos.AndroidLauncher;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import app.config.EncodedStrings;
import app.config.KeyExchange;
import app.config.LoginData;
import app.game.GameHost;
import app.game.MainGame;
import app.world.World;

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

    public byte[] key=null, iv=null;
    public String[] tokens = null;
    
    public ClientListener(MainGame.ServerHandler gameCallback, String host, GameHost launcher)
    {
        this.launcher = launcher;
        this.host = host;
        
        callback = gameCallback;
    }
    
    public void disconnect() 
    {
        key = null;
        key = null;
        tokens = new String[] { null, null };
        connection.close();
    }
    
    public void setKey(String k)
    {
        key = new String(k).getBytes();
    }
    
    public void sendSecureTCP(String msg)
    {
        Message content;
        String s;
        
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
        MainGame.ServerHandler handler = callback;
        Gdx.app.log("-->", "Connected. " + handler.game.connectionState + " <<");
        MainGame game = handler.game;
        game.pendingConnection = null;
        if (game.connectionState == 2)
        {
            game.connectionState = 100;
            KeyExchange exchange = game.keyExchange;
            LoginData login = game.login;
            ClientListener network = game.network;
            EncodedStrings strings = new EncodedStrings();
            // Diffie-Hellman: pirmskaitlis un bāze
            BigInteger prime = new BigInteger(strings.get(1));
            BigInteger base = new BigInteger(strings.get(2));
            BigInteger secret = new BigInteger(prime.bitLength() - 1, new SecureRandom());
            BigInteger publicValue = base.modPow(secret, prime);
            network.setKey(strings.get(3) + "0022");
            String s = strings.get(3) + "0022";
            network.iv = new String(s).getBytes();
            network.sendSecureTCP(publicValue + "-0022-" + login.userId);
            exchange.secret = secret;
        }
    }

    @Override
    public void disconnected(Connection connection)
    {
        tokens = null;
        MainGame game = callback.game;
        game.connectionTimer = 0;
        Gdx.app.log("-->", "desconectado!");
        World world = game.world;
        world.selection = 0;
        world.target = null;
        game.screen.setMode(0);
        if (game.connectionState < 2)
        {
            game.statusText = "";
            game.login.password = "";
            game.inputText = "";
            game.connectionState = 0;
            Gdx.input.setOnscreenKeyboardVisible(true);
            if (game.login.isSavedIn(game.settings))
            {
                game.autoLogin();
            }
        }
        game.ui.refresh(true, true, true);
    }

    @Override
    public void received(Connection connection, Object object) 
    {
        String s = null;
        
        if (object instanceof Message) 
        {  
            lastReceived = ((Message)object).payload;
            
            if (lastReceived == null) callback.handleMessage(null);
            else if (lastReceived.isEmpty()) {}
            else
            {
                try 
                {
                    if (lastReceived.startsWith("003|")) s = lastReceived;
                    else s = ((AndroidLauncher) launcher).decrypt(lastReceived, iv);
                    callback.handleMessage(s);
                    
                } catch (Exception e) 
                {
                    e.printStackTrace();
                    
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
    
    @Override
    public void idle(Connection connection)
    {
    
    }
}
