/*
 * Holds the audio routing setup that arrives from React Native as a ReadableMap. It has three
 * optional device descriptions (communication, input, output) and two integer amplifier values.
 * fromReadableMap parses the map once. AudioManagerService then overwrites fields through the
 * setters when it selects a device or changes an amplifier value.
 */
package com.dratatro.dragonforce.audiomanager;

import com.facebook.react.bridge.ReadableMap;

import javax.annotation.Nullable;

public class AudioManagerConfig {

    public static final String PROPERTY_COMMUNICATION = "communication";
    public static final String PROPERTY_INPUT = "input";
    public static final String PROPERTY_OUTPUT = "output";
    public static final String PROPERTY_GAIN_AMPLIFIER = "gainAmplifier";
    public static final String PROPERTY_VOLUME_AMPLIFIER = "volumeAmplifier";

    private Device mCommunicationDevice;
    private Device mInputDevice;
    private Device mOutputDevice;
    /**
     * Both amplifier values are only stored and returned; 0 when the map lacks the key.
     */
    private int mGainAmplifier;
    private int mVolumeAmplifier;


    /**
     * Amplifier keys are checked with hasKey and default to 0, so a map with gainAmplifier 6 and
     * no volumeAmplifier gives gain 6 and volume 0. Each device slot is null whenever its nested
     * map is null.
     */
    public static AudioManagerConfig fromReadableMap(ReadableMap configurationMap) {
        Device communicationDevice = Device.fromReadableMap(configurationMap.getMap(PROPERTY_COMMUNICATION));
        Device inputDevice = Device.fromReadableMap(configurationMap.getMap(PROPERTY_INPUT));
        Device outputDevice = Device.fromReadableMap(configurationMap.getMap(PROPERTY_OUTPUT));
        int gainAmplifier = configurationMap.hasKey(PROPERTY_GAIN_AMPLIFIER)
                ? configurationMap.getInt(PROPERTY_GAIN_AMPLIFIER)
                : 0;
        int volumeAmplifier = configurationMap.hasKey(PROPERTY_VOLUME_AMPLIFIER)
                ? configurationMap.getInt(PROPERTY_VOLUME_AMPLIFIER)
                : 0;
        return new AudioManagerConfig(communicationDevice, inputDevice, outputDevice, gainAmplifier, volumeAmplifier);
    }

    /**
     * Snapshot of one device as described on the JS side. AudioManagerService compares type and
     * address with AudioDeviceInfo, and also compares isSink and isSource when picking an input or
     * output.
     */
    public static class Device {
        /**
         * Compared with AudioDeviceInfo.getAddress(); the input and output matchers skip this
         * comparison for blacklisted built-in types.
         */
        public final String address;
        public final String name;
        /**
         * Android AudioDeviceInfo type constant, compared directly with getType().
         */
        public final int type;
        public final boolean isSink;
        public final boolean isSource;

        /**
         * A null map gives a null Device. AudioManagerService.isConfiguredDevice then matches only
         * a built-in speaker, and the input and output setters return false.
         */
        public static Device fromReadableMap(@Nullable ReadableMap deviceMap) {
            if (deviceMap == null) {
                return null;
            }
            return new Device(
                    deviceMap.getString(Constants.DEVICE_ADDRESS),
                    deviceMap.getString(Constants.DEVICE_NAME),
                    deviceMap.getInt(Constants.DEVICE_TYPE),
                    deviceMap.getBoolean(Constants.DEVICE_SINK),
                    deviceMap.getBoolean(Constants.DEVICE_SOURCE));
        }

        public Device(String address, String name, int type, boolean isSink, boolean isSource) {
            this.address = address;
            this.name = name;
            this.type = type;
            this.isSink = isSink;
            this.isSource = isSource;
        }
    }

    public AudioManagerConfig(Device communicationDevice, Device inputDevice, Device outputDevice, int gainAmplifier, Integer volumeAmplifier) {
        mCommunicationDevice = communicationDevice;
        mInputDevice = inputDevice;
        mOutputDevice = outputDevice;
        mGainAmplifier = gainAmplifier;
        mVolumeAmplifier = volumeAmplifier;
    }

    public Device getCommunicationDevice() {
        return mCommunicationDevice;
    }

    public Device getInputDevice() {
        return mInputDevice;
    }

    public Device getOutputDevice() {
        return mOutputDevice;
    }

    public int getGainAmplifier() {
        return mGainAmplifier;
    }

    public int getVolumeAmplifier() {
        return mVolumeAmplifier;
    }

    public void setCommunicationDevice(Device device) {
        mCommunicationDevice = device;
    }

    public void setInputDevice(Device device) {
        mInputDevice = device;
    }

    public void setOutputDevice(Device device) {
        mOutputDevice = device;
    }

    public void setGainAmplifier(int gain) {
        mGainAmplifier = gain;
    }

    public void setVolumeAmplifier(int volume) {
        mVolumeAmplifier = volume;
    }
}
