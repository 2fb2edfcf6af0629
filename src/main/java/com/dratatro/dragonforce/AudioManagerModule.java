/*
 * Connects Android audio device routing to React Native JavaScript. Promise-based methods read and
 * change the communication, input and output devices and the two amplifier levels by delegating to
 * the AudioManagerService held by the DFService singleton. startSync registers an
 * AudioDeviceCallback and at once emits a DEVICES_ADDED snapshot on the "DEVICE_SYNC" event; later
 * additions and removals arrive on that same event until stopSync unregisters the callback.
 * Devices from the platform (AudioDeviceInfo) and from the configuration
 * (AudioManagerConfig.Device) are both turned into maps with the same keys: address, name, type,
 * isSink and isSource. Below API level S, fixed built-in defaults are reported instead of the
 * platform's communication-device list.
 */
package com.dratatro.dragonforce;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.dratatro.dragonforce.audiomanager.AudioManagerConfig;
import com.dratatro.dragonforce.audiomanager.AudioManagerService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

import org.json.JSONObject;

public class AudioManagerModule extends ReactContextBaseJavaModule {
    public static final String TAG = "AudioManagerModule";

    /**
     * Built-in defaults with an empty address, used when the configuration has no device set for a
     * slot and, below API level S, as the whole startSync snapshot.
     */
    private static final AudioManagerConfig.Device DEFAULT_COMMUNICATION = new AudioManagerConfig.Device("", "Built-in Audio", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, false, true);
    private static final AudioManagerConfig.Device DEFAULT_INPUT = new AudioManagerConfig.Device("", "Built-in Microphone", AudioDeviceInfo.TYPE_BUILTIN_MIC, false, true);
    private static final AudioManagerConfig.Device DEFAULT_OUTPUT = new AudioManagerConfig.Device("", "Built-in Speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, true, false);

    @Override
    public String getName() {
        return "AudioManagerModule";
    }


    /**
     * Maps an AudioDeviceInfo type constant to a display label; any type not listed here yields
     * "Unknown".
     */
    public static String getDeviceType(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "Built-in Earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "Built-in Speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "Wired Headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "Wired Headphones";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "Bluetooth (SCO)";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "Bluetooth (A2DP)";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "Built-in Mic";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "AUX";
            case AudioDeviceInfo.TYPE_DOCK:
                return "Dock";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "Telephony";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
                return "Remote Submix";
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "BLE HEADSET";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return "BLE SPEAKER";
            case AudioDeviceInfo.TYPE_BUS:
                return "External Audio";
            default:
                return "Unknown";
        }

    }

    private final ReactApplicationContext mReactApplicationContext;
    /**
     * Fetched once in the constructor and used both for registering the device callback and for
     * querying devices.
     */
    private final AudioManager mAudioManager;

    /**
     * Registered by startSync and removed by stopSync; each call emits a "DEVICE_SYNC" event whose
     * type is DEVICES_ADDED or DEVICES_REMOVED and whose payload is the list of device maps.
     */
    private final AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {

            // Stays null below API level S, which turns off the availability filter below, so
            // every added device that is not blacklisted is reported.
            List<AudioDeviceInfo> availableDevices = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                availableDevices = mAudioManager.getAvailableCommunicationDevices();
            }

            WritableMap eventInfo = Arguments.createMap();
            eventInfo.putString("type", "DEVICES_ADDED");

            WritableArray deviceList = Arguments.createArray();
            for (AudioDeviceInfo device : addedDevices) {
                // Blacklisted types are dropped before the availability check runs.
                if (AudioManagerService.DEVICE_BLACKLIST.contains(device.getType())) {
                    continue;
                }
                // On S and later, an added device is reported only if the platform also lists it
                // as usable for communication. For example, a device that was added but is missing
                // from getAvailableCommunicationDevices is left out of the payload.
                if (availableDevices == null || availableDevices.contains(device)) {
                    deviceList.pushMap(getCommunicationDeviceInfo(device));
                }

            }
            // If every added device was filtered out, no event is emitted at all.
            if (deviceList.size() > 0) {
                eventInfo.putArray("payload", deviceList);
                mReactApplicationContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("DEVICE_SYNC", eventInfo);
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {

            WritableMap eventInfo = Arguments.createMap();
            eventInfo.putString("type", "DEVICES_REMOVED");

            WritableArray deviceList = Arguments.createArray();
            // Unlike additions, removals pass neither the blacklist nor the availability filter,
            // so every removed device is reported; an empty array emits nothing.
            for (AudioDeviceInfo device : removedDevices) {
                deviceList.pushMap(AudioManagerModule.getCommunicationDeviceInfo(device));
            }
            if (deviceList.size() > 0) {
                eventInfo.putArray("payload", deviceList);
                mReactApplicationContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("DEVICE_SYNC", eventInfo);
            }
        }
    };

    public AudioManagerModule(ReactApplicationContext context) {
        super(context);
        mReactApplicationContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The config is parsed into an AudioManagerConfig and passed to the service; the JSONObject
     * copy is used only for the debug log. The promise resolves true once start returns, and an
     * exception thrown on the way is not caught here.
     */
    @ReactMethod
    public void start(ReadableMap config,  Promise promise) {
        JSONObject configObject = new JSONObject(config.toHashMap());
        Log.d(TAG, "config received:" + configObject);
        AudioManagerConfig audioManagerConfig = AudioManagerConfig.fromReadableMap(config);
        DFService.getInstance().mAudioManagerService.start(audioManagerConfig);
        promise.resolve(true);
    }

    @ReactMethod
    public void getConfiguration(Promise promise) {
        // Builds {communication, input, output, gainAmplifier, volumeAmplifier}. Each device slot
        // that is unset is filled from its DEFAULT_ constant, so JS always receives three device
        // maps.
        AudioManagerConfig configuration = DFService.getInstance().mAudioManagerService.getConfiguration();
        AudioManagerConfig.Device device = configuration.getCommunicationDevice();
        device = (device != null ? device : DEFAULT_COMMUNICATION);
        WritableMap communicationDevice = getCommunicationDeviceInfo(device);

        device = configuration.getInputDevice();
        device = (device != null ? device : DEFAULT_INPUT);
        WritableMap inputDevice = getCommunicationDeviceInfo(device);

        device = configuration.getOutputDevice();
        device = (device != null ? device : DEFAULT_OUTPUT);
        WritableMap outputDevice = getCommunicationDeviceInfo(device);

        WritableMap result = Arguments.createMap();
        result.putMap("communication", communicationDevice);
        result.putMap("input", inputDevice);
        result.putMap("output", outputDevice);
        result.putInt("gainAmplifier", configuration.getGainAmplifier());
        result.putInt("volumeAmplifier", configuration.getVolumeAmplifier());
        promise.resolve(result);
    }

    /**
     * Below API level S this resolves false without calling the service; on S and later it
     * resolves whatever the service returns.
     */
    @ReactMethod
    private void setCommunicationDevice(ReadableMap device, Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioManagerConfig.Device commDevice =
                    AudioManagerConfig.Device.fromReadableMap(device);
            promise.resolve(setCommunicationDevice(commDevice));
        } else {
            promise.resolve(false);
        }
    }

    /**
     * Overload with the same name, chosen by parameter type; returns the service's success flag.
     */
    private boolean setCommunicationDevice(AudioManagerConfig.Device device) {
        AudioManagerService audioManagerService = DFService.getInstance().mAudioManagerService;
        return audioManagerService.setCommunicationDevice(device);
    }

    /**
     * Unlike the communication setter, this has no API level check; the promise resolves the
     * service's result.
     */
    @ReactMethod
    public void setInputDevice(ReadableMap device, Promise promise) {
        AudioManagerConfig.Device inputDevice = AudioManagerConfig.Device.fromReadableMap(device);
        promise.resolve(setInputDevice(inputDevice));
    }

    private boolean setInputDevice(AudioManagerConfig.Device device) {
        AudioManagerService audioManagerService = DFService.getInstance().mAudioManagerService;
        return audioManagerService.setInputDevice(device);
    }

    @ReactMethod
    public void setOutputDevice(ReadableMap device, Promise promise) {
        AudioManagerConfig.Device outputDevice = AudioManagerConfig.Device.fromReadableMap(device);
        promise.resolve(setOutputDevice(outputDevice));
    }

    private boolean setOutputDevice(AudioManagerConfig.Device device) {
        AudioManagerService audioManagerService = DFService.getInstance().mAudioManagerService;
        return audioManagerService.setOutputDevice(device);
    }

    /**
     * The value goes to the service unchanged; no range is enforced here, so any limit on the
     * amplifier is the service's to apply.
     */
    @ReactMethod
    public void setGainAmplifier(int amp, Promise promise) {
        promise.resolve(setGainAmplifier(amp));
    }

    public boolean setGainAmplifier(int amp) {
        AudioManagerService audioManagerService = DFService.getInstance().mAudioManagerService;
        return audioManagerService.setGainAmplifier(amp);
    }

    @ReactMethod
    public void setVolumeAmplifier(int amp, Promise promise) {
        promise.resolve(setVolumeAmplifier(amp));
    }

    public boolean setVolumeAmplifier(int amp) {
        AudioManagerService audioManagerService = DFService.getInstance().mAudioManagerService;
        return audioManagerService.setVolumeAmplifier(amp);
    }

    @ReactMethod
    public void startSync(Promise promise) {
        // A null handler makes the callbacks run on the main looper.
        mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null);

        //push the current state

        WritableMap eventInfo = Arguments.createMap();
        eventInfo.putString("type", "DEVICES_ADDED");
        WritableArray devices = null;
        // On S and later the snapshot is the default communication device followed by the
        // available communication devices; below S it is just the default input and output
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            devices = getCommunicationDeviceInfo();
        } else {
            devices = Arguments.createArray();
            devices.pushMap(getCommunicationDeviceInfo(DEFAULT_INPUT));
            devices.pushMap(getCommunicationDeviceInfo(DEFAULT_OUTPUT));
        }
        eventInfo.putArray("payload", devices);
        mReactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("DEVICE_SYNC", eventInfo);
        // Resolves only after the snapshot event has been emitted.
        promise.resolve(true);
    }

    @ReactMethod
    public void stopSync(Promise promise) {
        // Unregisters the same callback instance that startSync registered.
        mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
        promise.resolve(true);
    }

    /**
     * Copies the configured fields as they are, so a default device keeps its empty address.
     */
    private static WritableMap getCommunicationDeviceInfo(AudioManagerConfig.Device device) {
        WritableMap eventInfo = Arguments.createMap();
        eventInfo.putString("address", device.address);
        eventInfo.putString("name", device.name);
        eventInfo.putInt("type", device.type);
        eventInfo.putBoolean("isSink", device.isSink);
        eventInfo.putBoolean("isSource", device.isSource);
        return eventInfo;
    }

    /**
     * The name is the platform product name, not a label from getDeviceType, and type is the raw
     * integer constant, so JS has to map it if it needs a label.
     */
    private static WritableMap getCommunicationDeviceInfo(AudioDeviceInfo device) {
        WritableMap eventInfo = Arguments.createMap();
        eventInfo.putString("address", device.getAddress());
        eventInfo.putString("name", device.getProductName().toString());
        eventInfo.putInt("type", device.getType());
        eventInfo.putBoolean("isSink", device.isSink());
        eventInfo.putBoolean("isSource", device.isSource());
        return eventInfo;
    }

    /**
     * Passes its argument to AudioManager.getDevices, which takes GET_DEVICES_* flags, and
     * converts each returned device without any blacklist filtering.
     */
    private WritableArray getCommunicationDeviceInfo(int deviceType) {
        AudioDeviceInfo[] devices = mAudioManager.getDevices(deviceType);
        WritableArray eventInfo = Arguments.createArray();
        for (AudioDeviceInfo device : devices) {
            eventInfo.pushMap(getCommunicationDeviceInfo(device));
        }
        return eventInfo;
    }

    /**
     * DEFAULT_COMMUNICATION always comes first, even when the platform list is empty, followed by
     * every available device that is not blacklisted, in platform order. For example, with two
     * available devices of which one is blacklisted, the array has two entries: the default and
     * the other device.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private WritableArray getCommunicationDeviceInfo() {
        List<AudioDeviceInfo> devices = mAudioManager.getAvailableCommunicationDevices();
        WritableArray eventInfo = Arguments.createArray();

        eventInfo.pushMap(getCommunicationDeviceInfo(DEFAULT_COMMUNICATION));


        for (AudioDeviceInfo device : devices) {
            // skip blacklisted device types
            if (AudioManagerService.DEVICE_BLACKLIST.contains(device.getType())) {
                continue;
            }
            eventInfo.pushMap(getCommunicationDeviceInfo(device));
        }
        return eventInfo;
    }
}
