/*
 * Learns which GATT service, characteristic and byte values a Bluetooth button sends for press and
 * release, and converts that setup to and from a string map for storage. Callers feed
 * notifications into setValue, which records a down value first and then, on a different value
 * from the same characteristic, an up value. isConfigured turns true once service, characteristic
 * and both values are set, and the byte values are kept in the map as uppercase hex.
 */
package com.dratatro.dragonforce.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

class ProtocolGatt {

    // GATT
    public static final String PROPERTY_SERVICE_UUID = "GATT_SERVICE_UUID";
    public static final String PROPERTY_CHARACTERISTIC_UUID = "GATT_CHARACTERISTIC_UUID";
    public static final String PROPERTY_BUTTON_DOWN = "GATT_BUTTON_DOWN";
    public static final String PROPERTY_BUTTON_UP = "GATT_BUTTON_UP";

    private String mService = null;
    private String mCharacteristic = null;

    private byte[] mValueDown = null;
    private byte[] mValueUp = null;

    public boolean isConfigured() {
        return mService != null && mCharacteristic != null && mValueDown != null && mValueUp != null;
    }

    /**
     * Throws if the UUID strings are unset or malformed, so call these only after isConfigured()
     * returns true.
     */
    public UUID getService() { return UUID.fromString(mService); };
    public UUID getCharacteristic() { return UUID.fromString(mCharacteristic); };
    public byte[] getValueDown() { return mValueDown; }
    public byte[] getValueUp() { return mValueUp; }

    /**
     * Writes two uppercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; negative
     * bytes print as their unsigned value.
     */
    static public String byteArrayToHexString(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Reads pairs of hex digits and drops an odd trailing character, e.g. "0A1" gives {0x0A}; a
     * non-hex pair throws NumberFormatException.
     */
    static public byte[] hexStringToByteArray(String s) {
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int start = i * 2;
            data[i] = (byte) Integer.parseInt(s.substring(start, start + 2), 16);
        }
        return data;
    }

    public static ProtocolGatt create(HashMap<String,String>config) {
        ProtocolGatt gatt = new ProtocolGatt();
        gatt.fromHashMap(config);
        return gatt;
    }

    public ButtonDiscovery.ButtonState setValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        return setValue(characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), value);
    }

    private ButtonDiscovery.ButtonState setValue(String service, String characteristic, byte[] value) {
        ButtonDiscovery.ButtonState buttonState;
        // A new service or characteristic, no down value yet, or a repeat of the down value
        // restarts learning as a press; e.g. 01 then 00 on one characteristic gives Down then
        // Discovered, with down 01 and up 00.
        if (!service.equals(mService) || !characteristic.equals(mCharacteristic) || mValueDown == null || Arrays.equals(mValueDown, value)) {
            buttonState = ButtonDiscovery.ButtonState.Down;
            mValueDown = value;
        } else {
            buttonState = ButtonDiscovery.ButtonState.Discovered;
            mValueUp = value;
        }
        mService = service;
        mCharacteristic = characteristic;
        return buttonState;
    }

    public HashMap<String, String> toHashMap() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(PROPERTY_SERVICE_UUID, mService);
        hashMap.put(PROPERTY_CHARACTERISTIC_UUID, mCharacteristic);
        // Unset values are stored as null entries, and fromHashMap reads them back as null.
        hashMap.put(PROPERTY_BUTTON_DOWN, mValueDown == null ? null : byteArrayToHexString(mValueDown));
        hashMap.put(PROPERTY_BUTTON_UP, mValueUp == null ? null : byteArrayToHexString(mValueUp));
        return hashMap;
    }

    public void fromHashMap(HashMap<String,String> config) {
        mService = config.get(PROPERTY_SERVICE_UUID);
        mCharacteristic = config.get(PROPERTY_CHARACTERISTIC_UUID);
        String valueDown = config.get(PROPERTY_BUTTON_DOWN);
        String valueUp = config.get(PROPERTY_BUTTON_UP);
        mValueDown = valueDown == null ? null : hexStringToByteArray(valueDown);
        mValueUp = valueUp == null ? null : hexStringToByteArray(valueUp);
    }

}
