/*
 * Shared message codes 1 to 5 and string keys for device details such as name, address, bond, RSSI
 * and source/sink role.
 */
package com.dratatro.dragonforce.bluetooth;

public interface Constants {
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_DETAILS = 4;
    int MESSAGE_TOAST = 5;
    String DEVICE_NAME = "name";
    String DEVICE_ADDRESS = "address";
    String DEVICE_BOND = "bond";
    String DEVICE_RSSI = "rssi";
    String DEVICE_SOURCE = "isSource";
    String DEVICE_SINK = "isSink";



}
