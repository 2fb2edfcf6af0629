/*
 * Holds one flag that the Flic channel sets when the button is seen. The flag can be turned into a
 * string map under PROPERTY_ACTIVE and rebuilt from one. isConfigured and getActive both return
 * this same flag.
 */
package com.dratatro.dragonforce.bluetooth;

import java.util.HashMap;

public class ProtocolFlic {
    public static final String PROPERTY_ACTIVE = "FLIC_ACTIVE";
    private boolean mActive = false;

    public boolean isConfigured() {
        return mActive;
    }

    public boolean getActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Builds a protocol from stored properties; a map without the key gives an inactive protocol.
     */
    public static ProtocolFlic create(HashMap<String, String> properties) {
        ProtocolFlic protocol = new ProtocolFlic();
        protocol.fromHashMap(properties);
        return protocol;
    }
    
    public HashMap<String, String> toHashMap() {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(PROPERTY_ACTIVE, String.valueOf(mActive));
        return properties;
    }

    public void fromHashMap(HashMap<String, String> properties) {
        // Boolean.parseBoolean returns true only for "true" in any letter case; a missing key
        // (null) or any other text gives false.
        mActive = Boolean.parseBoolean(properties.get(PROPERTY_ACTIVE));
    }
}
