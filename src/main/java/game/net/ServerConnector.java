/*
 * Opens the Kryonet client that ClientListener serves. It registers Message, attaches the
 * listener, picks an IPv4 address for the listener's host and connects on the listener's TCP and
 * UDP ports. A failed connect stops the client and rethrows, so the caller gets the IOException.
 */
package game.net;

import com.badlogic.gdx.Gdx;
import com.esotericsoftware.kryonet.Client;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Tiek izveidots lietotāja savienojums ar serveri.
 * Maina: {@link Gdx#app}
 * Lieto: {@link ClientListener}
 */

public class ServerConnector 
{
    public Client client;

    public ServerConnector(ClientListener callback) throws IOException
    {
    	Gdx.app.log("-->", "Connecting...");

        client = new Client();

        // Kryo assigns IDs in registration order, so the server must register Message at the same
        // position.
        client.getKryo().register(Message.class);
        client.addListener(callback);

        InetAddress[] arr = InetAddress.getAllByName(callback.host);
        InetAddress addr = null;
        for (InetAddress a : arr)
        {
            // The last address whose text has no colon wins.
            if (!a.toString().contains(":")) addr = a;  // use only IPv4
        }
        
        client.start();
        try {
            // Waits up to 10000 ms; the listener's connected callback runs once the link is up.
            client.connect(10000, addr, callback.tcpPort, callback.udpPort);
        } catch (IOException e) {
            // the update thread that start began ends with the failed connection
            client.stop();
            throw e;
        }
    }
}
