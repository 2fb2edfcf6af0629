/*
 * Chooses which connected Android audio devices serve communication, input and output according to
 * an AudioManagerConfig, and applies that choice to the system AudioManager. start stores the
 * configuration and registers a device callback that adopts matching devices as they connect and
 * forgets them as they disconnect. start must come first, because the callback and the
 * config-based setters dereference mConfiguration. On API 31 (S) and later, routing goes through
 * the communication-device API. Older versions keep separate input and output devices and toggle
 * Bluetooth SCO in refreshBluetoothSco.
 */
package com.dratatro.dragonforce.audiomanager;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Optional;

public class AudioManagerService {
    private static final String TAG = "AudioManagerService";
    public static final int STATE_NONE = 0;

    /**
     * isConfiguredDevice rejects these types outright. The config-based input and output setters
     * instead accept them without comparing addresses.
     */
    public static final HashSet<Integer> DEVICE_BLACKLIST = new HashSet<Integer>() {{
        add(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        add(AudioDeviceInfo.TYPE_BUILTIN_MIC);
        add(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        add(AudioDeviceInfo.TYPE_TELEPHONY);
        add(AudioDeviceInfo.TYPE_REMOTE_SUBMIX);
    }};

    private final Context mContext;

    private final AudioManager mAudioManager;
    /**
     * Null before start and after terminate.
     */
    private AudioManagerConfig mConfiguration;
    /**
     * A null slot means no match yet; the device callback fills only empty slots.
     */
    private AudioDeviceInfo mInputDevice;
    private AudioDeviceInfo mCommunicationDevice;
    private AudioDeviceInfo mOutputDevice;
    private int mState;
    private int mNewState;

    public AudioManagerService(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mState = STATE_NONE;
        mNewState = mState;
    }

    /**
     * Communication mode stays on while either flag is true.
     */
    private  boolean mCallActive;
    private  boolean mPlaybackActive;

    public synchronized void setInCall(boolean inCall) {
        mCallActive = inCall;
        applyCommunicationMode();
    }

    public synchronized void setPlaybackActive(boolean playback) {
        mPlaybackActive = playback;
        applyCommunicationMode();
    }

    /**
     * Example: call off and playback on makes communication true. On S and later it first sets the
     * chosen communication device, falling back to the built-in speaker, then sets
     * MODE_IN_COMMUNICATION. With both flags off, only MODE_NORMAL is set.
     */
    private void applyCommunicationMode() {
        boolean communication = mCallActive || mPlaybackActive;
        if (communication) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo communicationDevice = getCommunicationDevice();
                if (communicationDevice != null) {
                    mAudioManager.setCommunicationDevice(communicationDevice);
                }
            }
        }
        mAudioManager.setMode(communication ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    }

    // Picks up configured devices as they get connected and forgets them when they disconnect
    private final AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Slots are filled only while empty, so the first matching arrival wins and later
            // matches are ignored until it is removed.
            for (AudioDeviceInfo info : addedDevices) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Only sinks qualify for the communication slot. If no communication device is
                    // configured, a built-in speaker is the match.
                    if ((mCommunicationDevice == null) && info.isSink()) {
                        boolean matchingDeviceBySDK = isConfiguredDevice(mConfiguration.getCommunicationDevice(), info);
                        if (matchingDeviceBySDK) {
                            setCommunicationDevice(info);
                        }
                    }
                } else {
                    // Below API 31
                    if (mInputDevice == null) {
                        // A single added device can fill both the input and output slots if it
                        // matches both configured entries.
                        boolean matchingDeviceBySDK = isConfiguredDevice(mConfiguration.getInputDevice(), info);
                        if (matchingDeviceBySDK) {
                            setInputDevice(info);
                        }
                    }

                    if (mOutputDevice == null) {
                        boolean matchingDeviceBySDK = isConfiguredDevice(mConfiguration.getOutputDevice(), info);
                        if (matchingDeviceBySDK) {
                            setOutputDevice(info);
                        }
                    }
                }
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            for (AudioDeviceInfo info : removedDevices) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Matched with equals against the stored device; clearing the slot lets the
                    // next matching arrival take it.
                    if (info.equals(mCommunicationDevice)) {
                        mCommunicationDevice = null;
                    }
                } else {
                    if (info.equals(mInputDevice)) {
                        mInputDevice = null;
                    }
                    if (info.equals(mOutputDevice)) {
                        mOutputDevice = null;
                    }
                }
            }
        }
    };

    /**
     * The configuration must be set before registering, since callbacks read it immediately.
     */
    public synchronized void start(AudioManagerConfig configuration) {
        mConfiguration = configuration;
        mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null /* Handler */);
    }

    /**
     * With a configured device, type and address must both match and the type must not be
     * blacklisted. So a configured TYPE_BUILTIN_SPEAKER never matches, while a null configuration
     * matches only a built-in speaker.
     */
    public boolean isConfiguredDevice(AudioManagerConfig.Device configDevice, AudioDeviceInfo info) {
        // With no configured device, only built-in speakers match.
        if (configDevice == null) return info.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        return (
                (configDevice.type == info.getType())
                        && configDevice.address.equals(info.getAddress())
                        && !DEVICE_BLACKLIST.contains(info.getType())
        );
    }

    public AudioManagerConfig getConfiguration() {
        return mConfiguration;
    }

    /**
     * Without a chosen device, returns the first built-in speaker among the available
     * communication devices, or null if there is none. This list is an API 31 call;
     * applyCommunicationMode calls this method only on S and later.
     */
    public AudioDeviceInfo getCommunicationDevice() {
        if (mCommunicationDevice != null) {
            return mCommunicationDevice;
        } else {
            AudioDeviceInfo speakerDevice = mAudioManager.getAvailableCommunicationDevices().stream()
                    .filter(device -> device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    .findFirst()
                    .orElse(null);
            return speakerDevice;
        }
    }

    /**
     * No preferred playback device on S and later; below S it is the chosen output.
     */
    public AudioDeviceInfo getPlaybackPreferredDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return null;
        } else {
            return mOutputDevice;
        }
    }

    public AudioDeviceInfo getInputDevice() {
        return mInputDevice;
    }

    public AudioDeviceInfo getOutputDevice() {
        return mOutputDevice;
    }

    /**
     * Does nothing on S and later. Otherwise a Bluetooth SCO input is checked before the output.
     * For example, a built-in mic input with an SCO output still reaches the second branch and
     * starts SCO. With neither device on SCO, it returns to normal mode and stops SCO. Called
     * after every input or output change.
     */
    public void refreshBluetoothSco() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }
        if ((mInputDevice != null) && (mInputDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        } else if ((mOutputDevice != null) && (mOutputDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * Scans connected inputs for one whose type and sink/source flags match; the address counts
     * only for non-blacklisted types. The first match is applied and recorded in the
     * configuration. A null config or no match returns false and leaves the current input
     * unchanged.
     */
    public boolean setInputDevice(AudioManagerConfig.Device configDevice) {
        if (configDevice == null) return false;

        AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo device : devices) {
            boolean matchingDeviceBySDK = (
                    (configDevice.type == device.getType())
                            && (configDevice.isSink == device.isSink())
                            && (configDevice.isSource == device.isSource())
                            && (DEVICE_BLACKLIST.contains(device.getType()) || configDevice.address.equals(device.getAddress())));

            if (matchingDeviceBySDK) {
                if (setInputDevice(device)) {
                    // Store config if successfully set
                    mConfiguration.setInputDevice(configDevice);
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Stores the device, re-evaluates SCO routing, and returns true.
     */
    public boolean setInputDevice(AudioDeviceInfo device) {
        mInputDevice = device;
        refreshBluetoothSco();
        return true;
    }

    /**
     * Finds an available communication device with the same type and address. On a match, stores
     * the config and returns the system's result. With no match, clears the stored config, the
     * chosen device and the system communication device, and returns true. Afterwards the device
     * callback treats a newly added built-in speaker as configured.
     */
    public boolean setCommunicationDevice(AudioManagerConfig.Device configDevice) {
        Optional<AudioDeviceInfo> matchingDeviceBySDK = mAudioManager.getAvailableCommunicationDevices()
                .stream()
                .filter(device ->
                        ((configDevice.type == device.getType())
                                && configDevice.address.equals(device.getAddress())))
                .findFirst();

        if (matchingDeviceBySDK.isPresent()) {
            AudioDeviceInfo device = matchingDeviceBySDK.get();
            mConfiguration.setCommunicationDevice(configDevice);
            return setCommunicationDevice(device);
        } else {
            mConfiguration.setCommunicationDevice(null);
            mCommunicationDevice = null;
            mAudioManager.clearCommunicationDevice();
            return true;
        }
    }

    /**
     * The device is stored even when the system call returns false.
     */
    public boolean setCommunicationDevice(AudioDeviceInfo device) {
        mCommunicationDevice = device;
        return mAudioManager.setCommunicationDevice(mCommunicationDevice);
    }

    /**
     * Same matching as setInputDevice, over output devices and the output slot.
     */
    public boolean setOutputDevice(AudioManagerConfig.Device configDevice) {
        if (configDevice == null) return false;

        AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            boolean matchingDeviceBySDK = (
                    (configDevice.type == device.getType())
                            && (configDevice.isSink == device.isSink())
                            && (configDevice.isSource == device.isSource())
                            && (DEVICE_BLACKLIST.contains(device.getType()) || configDevice.address.equals(device.getAddress())));

            if (matchingDeviceBySDK) {
                if (setOutputDevice(device)) {
                    // Store config if successfully set
                    mConfiguration.setOutputDevice(configDevice);
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public boolean setOutputDevice(AudioDeviceInfo device) {
        mOutputDevice = device;
        refreshBluetoothSco();
        return true;
    }

    /**
     * Only records the value in the configuration, which must exist, so call after start.
     */
    public boolean setGainAmplifier(int gain) {
        mConfiguration.setGainAmplifier(gain);
        return true;
    }

    public boolean setVolumeAmplifier(int volume) {
        mConfiguration.setVolumeAmplifier(volume);
        return true;
    }

    /**
     * Stops SCO only if it is on, clears the input, output and configuration, then unregisters the
     * callback. The communication device and audio mode are left unchanged, and start must run
     * again before config-based calls.
     */
    public void terminate() {
        if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.stopBluetoothSco();
        }
        mInputDevice = null;
        mOutputDevice = null;
        mConfiguration = null;
        mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
    }
}
