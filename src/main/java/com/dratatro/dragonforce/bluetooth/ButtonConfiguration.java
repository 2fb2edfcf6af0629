package com.dratatro.dragonforce.bluetooth;

import java.util.HashMap;

/**
 * One button: its device and how each channel (Flic, GATT, vendor headset events) reports it. As a
 * map it is flat: the name and address beside the protocols' own prefixed properties.
 */
public class ButtonConfiguration {
    private final String mName;
    private final String mAddress;
    private final ProtocolFlic mFlic;
    private final ProtocolGatt mGatt;
    private final ProtocolXEvent mXEvent;

    public ButtonConfiguration(String name, String address) {
        this(name, address, new HashMap<>());
    }

    private ButtonConfiguration(String name, String address, HashMap<String, String> properties) {
        mName = name;
        mAddress = address;
        mFlic = ProtocolFlic.create(properties);
        mGatt = ProtocolGatt.create(properties);
        mXEvent = ProtocolXEvent.create(properties);
    }

    public String getName() { return mName; }
    public String getAddress() { return mAddress; }
    public ProtocolFlic getFlic() { return mFlic; }
    public ProtocolGatt getGatt() { return mGatt; }
    public ProtocolXEvent getXEvent() { return mXEvent; }

    /**
     * Null values are left out, as Converters leaves them out on the way to JS.
     */
    public static ButtonConfiguration fromHashMap(HashMap<String, Object> map) {
        var properties = new HashMap<String, String>();
        map.forEach((key, value) -> {
            if (value != null) properties.put(key, value.toString());
        });
        return new ButtonConfiguration(properties.get(Constants.DEVICE_NAME), properties.get(Constants.DEVICE_ADDRESS), properties);
    }

    public HashMap<String, Object> toHashMap() {
        var map = new HashMap<String, Object>();
        map.put(Constants.DEVICE_NAME, mName);
        map.put(Constants.DEVICE_ADDRESS, mAddress);
        map.putAll(mFlic.toHashMap());
        map.putAll(mGatt.toHashMap());
        map.putAll(mXEvent.toHashMap());
        return map;
    }
}
