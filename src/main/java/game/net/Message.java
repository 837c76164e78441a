/*
 * Single-string packet that Kryo serializes in both directions, holding an encrypted or
 * 003|-prefixed payload; Kryo uses the public no-argument constructor to create it.
 */
package game.net;

/**
 * Serializable šifrēts tīkla pakotnes saturs, tiek izmantots {@link ClientListener}
 */

public class Message
{
    public String payload;
    
    public Message() { /* empty */ }
}
