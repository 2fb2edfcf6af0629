/*
 * Maps message type strings to constants, each string being identical to its constant's name.
 */
package com.dratatro.dragonforce.walkiefleet;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {
    SERVER_CONFIG("SERVER_CONFIG"),
    CONFIG_SERVER_RESPONSE_NACK("CONFIG_SERVER_RESPONSE_NACK"),
    CONFIG_SERVER_RESPONSE_ACK("CONFIG_SERVER_RESPONSE_ACK"),
    LOGIN_RESPONSE("LOGIN_RESPONSE"),
    DEVICE_CONTEXT("DEVICE_CONTEXT"),
    PING("PING"),
    PONG("PONG"),
    DATAEX("DATAEX"),
    PTT_CONTROL("PTT_CONTROL"),
    PTT_RESPONSE("PTT_RESPONSE");
    private static final Map<String, MessageType> lookup = new HashMap<String, MessageType>();

    static {
        for(MessageType s : values()) {
            lookup.put(s.getType(), s);
        }
    }

    private String type;

    private MessageType(String type) { this.type = type; }

    public String getType() { return type; }

    /**
     * The lookup is exact and case-sensitive: "PING" matches, "ping" or an unknown name gives
     * null.
     */
    public static MessageType get(String type) {
        return lookup.get(type);
    }

}
