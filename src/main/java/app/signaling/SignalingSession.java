/*
 * Declares connecting, sending JSON with a ResponseHandler, issuing commands through a
 * CommandSink, and sending tagged frames and binary data; sendCommand may throw SessionException.
 */
package app.signaling;

import com.zello.channel.sdk.SessionException;

import org.json.JSONObject;

public interface SignalingSession {
    void connect();

    void sendJson(String key, JSONObject obj, ResponseHandler handler);

    void sendCommand(CommandSink sink, String command, long id) throws SessionException;

    void sendFrame(int tag, byte[] data);

    void sendBinary(int option, int id, byte[] data);
}
