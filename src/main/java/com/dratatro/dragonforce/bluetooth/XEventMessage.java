/*
 * Carries one device event: the sending device's address, the event type and a mutable map of
 * extra properties added one at a time.
 */
package com.dratatro.dragonforce.bluetooth;

import java.util.HashMap;
import java.util.Map;

public class XEventMessage {

    public static String PTT = "PTT";

    private final String mDeviceAddress;
    private final String mEvent;

    public XEventMessage(String deviceAddress, String eventType) {
        mDeviceAddress = deviceAddress;
        mEvent = eventType;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }
    public String getEventType() {
        return mEvent;
    }

    private final Map<String, Object> mProperties = new HashMap<>();

    public void addProperty(String key, Object value) {
        mProperties.put(key, value);
    }

    /**
     * Returns the live map, so changes made through it show in this message.
     */
    public Map<String, Object> getProperties() {
        return mProperties;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Event ").append(mEvent);
        if (!mProperties.isEmpty()) {
            buffer.append("Event Properties:");
            for (String property : mProperties.keySet()) {
                buffer.append(property);
                buffer.append(":");
                buffer.append(mProperties.get(property));
                buffer.append("");
            }
        }
        return buffer.toString();
    }
}
