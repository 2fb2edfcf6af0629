package com.dratatro.dragonforce.walkiefleet;

import org.json.JSONObject;

/**
 * Listener for events of the protocol socket client.
 */

public interface ProtocolListener {
    /**
     * This method is called when a message is received from the socket client.
     */
    void OnMessage(JSONObject message);

    /**
     * This method is called when the client successfully connects to the server
     */
    void OnOpen();

    /**
     * This method is called when the socket is closed.
     */
    void OnClose();
}
