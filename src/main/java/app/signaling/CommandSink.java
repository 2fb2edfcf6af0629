/*
 * Command channel contract: login, logout and close, JSON requests answered through a
 * CommandResponse, and binary send and receive keyed by option and id.
 */
package app.signaling;

import org.json.JSONException;
import org.json.JSONObject;

public interface CommandSink {
    void login();

    void sendRequest(String id, JSONObject data, CommandResponse response) throws JSONException;

    void sendBinary(int option, int id, byte[] data);

    void logout();

    void receiveBinary(int option, int id, byte[] data);

    void close();
}
