/*
 * Learns which XEvent event type and property values mark a button press and release, in the same
 * way as the GATT learner but keyed by event name, and saves the result as a string map. Values
 * stay as strings with no conversion.
 */
package com.dratatro.dragonforce.bluetooth;

import java.util.HashMap;

public class ProtocolXEvent {

    public static final String PROPERTY_EVENT = "XEVENT_EVENT";
    public static final String PROPERTY_BUTTON_DOWN = "XEVENT_BUTTON_DOWN";
    public static final String PROPERTY_BUTTON_UP = "XEVENT_BUTTON_UP";

    private String mEvent = null;
    private String mValueDown = null;
    private String mValueUp = null;

    public static ProtocolXEvent create(HashMap<String,String>config) {
        ProtocolXEvent xevent = new ProtocolXEvent();
        xevent.fromHashMap(config);
        return xevent;
    }

    public String getEvent() { return mEvent; }
    public String getValueDown() { return mValueDown; }
    public String getValueUp() { return mValueUp; }

    public ButtonDiscovery.ButtonState setValue(XEventMessage message) {
        String event = message.getEventType();
        // The value is the message property whose key is the event type itself; an absent or null
        // property yields null.
        Object value = message.getProperties().get(event);
        return setValue(event, value == null ? null : value.toString());
    }

    private ButtonDiscovery.ButtonState setValue(String event, String value) {
        ButtonDiscovery.ButtonState buttonState;
        // A different event, no down value yet, or the same value as the stored down value counts
        // as a press, and any other value is learned as release; mValueDown.equals(null) is false,
        // so a null value after a set down value becomes the up value.
        if (!event.equals(mEvent) || mValueDown == null || mValueDown.equals(value)) {
            buttonState = ButtonDiscovery.ButtonState.Down;
            mValueDown = value;
        } else {
            buttonState = ButtonDiscovery.ButtonState.Discovered;
            mValueUp = value;
        }
        mEvent = event;
        return buttonState;
    }

    public HashMap<String, String> toHashMap() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(PROPERTY_EVENT, mEvent);
        hashMap.put(PROPERTY_BUTTON_DOWN, mValueDown);
        hashMap.put(PROPERTY_BUTTON_UP, mValueUp);
        return hashMap;
    }

    public void fromHashMap(HashMap<String,String> config) {
        mEvent = config.get(PROPERTY_EVENT);
        mValueDown = config.get(PROPERTY_BUTTON_DOWN);
        mValueUp = config.get(PROPERTY_BUTTON_UP);
    }

}
