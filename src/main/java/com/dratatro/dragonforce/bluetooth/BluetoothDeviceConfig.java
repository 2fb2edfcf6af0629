/*
 * Holds a Bluetooth device's address and button settings, built from a React Native map by reading
 * its "address" string and converting its "buttons" sub-map to a HashMap.
 */
package com.dratatro.dragonforce.bluetooth;

import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Objects;

public class BluetoothDeviceConfig {

    final static String ADDRESS = "address";
    final static String BUTTONS = "buttons";
    private final String mAddress;
    private final HashMap<String, Object> mProtocolConfigs;

    public enum Protocol {
        GENERIC_3("GENERIC_3");

        public final String name;

        Protocol(String name) {
            this.name = name;
        }
    }

    public static BluetoothDeviceConfig fromReadableMap(ReadableMap config) {
        String address = config.getString(ADDRESS);
        // Throws NullPointerException if getMap returns null for "buttons".
        HashMap<String, Object> protocolConfigs = Objects.requireNonNull(config.getMap(BUTTONS)).toHashMap();
        return new BluetoothDeviceConfig(address, protocolConfigs);
    }

    /**
     * Keeps the given map itself, without copying.
     */
    public BluetoothDeviceConfig(String address, HashMap<String, Object> protocolConfigs) {
        mAddress = address;
        mProtocolConfigs = protocolConfigs;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Returns the stored map, so callers' changes show up in this config.
     */
    public HashMap<String, Object> getProtocolConfigs() {
        return mProtocolConfigs;
    }
}
