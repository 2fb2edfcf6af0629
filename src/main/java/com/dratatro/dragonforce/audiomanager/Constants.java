/*
 * Key names and message identifiers for the audio manager; Device.fromReadableMap reads the device
 * keys from each device map.
 */
package com.dratatro.dragonforce.audiomanager;

public interface Constants {
    int MESSAGE_STATE_CHANGE = 1;

    // Key names of a device entry
    String DEVICE_ADDRESS = "address";

    String DEVICE_NAME = "name";

    String DEVICE_TYPE = "type";

    String DEVICE_SINK = "isSink";

    String DEVICE_SOURCE = "isSource";

    String MESSAGE_DEVICES_ADDED = "DEVICES_ADDED";
    String MESSAGE_DEVICES_REMOVED = "DEVICES_REMOVED";
}
