/*
 * Exposes Bluetooth operations to JavaScript as promise-based methods, plus events for results
 * that arrive later. Adapter queries, such as paired devices and discovery, go straight to the
 * Android BluetoothAdapter. Pairing, button configuration and detection go to the
 * mBluetoothService of the object from DFService.getInstance(), and their results are converted
 * back through Converters. Later outcomes reach JavaScript in two ways. The activity listener
 * resolves the single enable promise stored in mEnableRequestResponse, while the scan receiver and
 * service callbacks emit BLUETOOTH, BLUETOOTH_SCAN and BLUETOOTH_BUTTON_DISCOVERY events. Several
 * methods resolve a negative status code instead of a result when the adapter is absent or
 * disabled.
 */
package com.dratatro.dragonforce;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.util.Log;

import com.dratatro.dragonforce.bluetooth.ButtonConfiguration;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

import org.json.JSONObject;

public class BluetoothModule extends ReactContextBaseJavaModule {
    public static String TAG = BluetoothModule.class.getSimpleName();

    private final ReactApplicationContext mReactApplicationContext;

    /**
     * getPairedDevices, startScan and stopScan resolve these codes in place of a normal result.
     * Both are negative, while those methods otherwise resolve an array or a boolean.
     */
    public static final int STATE_BLUETOOTH_UNSUPPORTED = -1;
    public static final int STATE_BLUETOOTH_DISABLED = -2;

    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    /**
     * Holds at most one waiting enable promise. enable sets it, and the activity listener clears
     * it once the dialog result arrives.
     */
    private Promise mEnableRequestResponse;

    private final BluetoothAdapter mBluetoothAdapter;

    public BluetoothModule(ReactApplicationContext context) {
        super(context);

        mReactApplicationContext = context;
        context.addActivityEventListener(mActivityEventListener);
        // getAdapter returns null on hardware without Bluetooth, so getPairedDevices, startScan and
        // stopScan check for null before using it.
        var bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    public String getName() {
        return "BluetoothModule";
    }

    @ReactMethod
    public void enable(Promise promise) {
        // A second enable call settles the earlier waiting promise with false before replacing it,
        // so the overwrite leaves no promise unresolved.
        if(mEnableRequestResponse != null)
            mEnableRequestResponse.resolve(false);

        mEnableRequestResponse = promise;

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // This method does not deliver the outcome. It comes back later through
        // mActivityEventListener under request code 1.
        mReactApplicationContext.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH, null);
    }

    @ReactMethod
    public void start(ReadableMap inputConfig, Promise promise) {
        Log.d(TAG, "config received:" + new JSONObject(inputConfig.toHashMap()));
        // Each key of inputConfig becomes a configuration id, and entries whose value reads as
        // null are skipped.
        var configuration = new HashMap<String, ButtonConfiguration>();
        ReadableMapKeySetIterator iterator = inputConfig.keySetIterator();
        while (iterator.hasNextKey()) {
            var id = iterator.nextKey();
            var buttonConfig = inputConfig.getMap(id);
            if(buttonConfig == null)
                continue;

            configuration.put(id, ButtonConfiguration.fromHashMap(buttonConfig.toHashMap()));
        }

        var service = DFService.getInstance();
        // handleMessage is passed as the callback, so messages from the service reach JavaScript
        // as BLUETOOTH events. The promise resolves true right after start returns, without
        // waiting for any message.
        service.mBluetoothService.start(configuration,this::handleMessage);
        promise.resolve(true);
    }

    @ReactMethod
    public void getPairedDevices(Promise promise) {
        if(mBluetoothAdapter == null) {
            promise.resolve(STATE_BLUETOOTH_UNSUPPORTED);
            return;
        }

        var devices = mBluetoothAdapter.getBondedDevices();
        var deviceList = Arguments.createArray();
        for (var device : devices) {
            // 0 = none, 1 = bonding, 2 = bonded
            int bond = 0;
            // BOND_NONE and any other state keep the default 0.
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDING -> bond = 1;
                case BluetoothDevice.BOND_BONDED -> bond = 2;
            }

            var map = Arguments.createMap();
            map.putString("name", device.getName());
            map.putString("address", device.getAddress());
            map.putInt("bond", bond);
            deviceList.pushMap(map);
        }
        promise.resolve(deviceList);
    }

    @ReactMethod
    public void startScan(Promise promise) {
        if(mBluetoothAdapter == null) {
            promise.resolve(STATE_BLUETOOTH_UNSUPPORTED);
            return;
        }

        if(!mBluetoothAdapter.isEnabled()) {
            promise.resolve(STATE_BLUETOOTH_DISABLED);
            return;
        }

        // The promise is settled here with the paired-device list. Devices found by discovery
        // never go through it; they are emitted afterwards as BLUETOOTH_SCAN events.
        getPairedDevices(promise);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Each scan registers the receiver, and it unregisters itself when discovery finishes, or
        // here when discovery does not start.
        mReactApplicationContext.registerReceiver(mScanReceiver, filter);
        if(!mBluetoothAdapter.startDiscovery())
            mReactApplicationContext.unregisterReceiver(mScanReceiver);
    }

    @ReactMethod
    public void stopScan(Promise promise) {
        if(mBluetoothAdapter == null) {
            promise.resolve(STATE_BLUETOOTH_UNSUPPORTED);
            return;
        }

        if(!mBluetoothAdapter.isEnabled()) {
            promise.resolve(STATE_BLUETOOTH_DISABLED);
            return;
        }

        // Resolves the boolean returned by cancelDiscovery.
        promise.resolve(mBluetoothAdapter.cancelDiscovery());
    }

    @ReactMethod
    public void pair(String address, Promise promise) {
        var device = mBluetoothAdapter.getRemoteDevice(address);
        var service = DFService.getInstance();
        // getRemoteDevice builds a device object from the address string, and the Boolean passed
        // to the service callback becomes the promise value.
        service.mBluetoothService.pair(device, promise::resolve);
    }


    @ReactMethod
    public void unpair(String address, Promise promise) {
        var device = mBluetoothAdapter.getRemoteDevice(address);
        var service = DFService.getInstance();
        service.mBluetoothService.unpair(device, promise::resolve);
    }

    @ReactMethod
    public void startDetectDeviceConfiguration(String address, Promise promise) {
        var service = DFService.getInstance();

        service.mBluetoothService.startDetectDeviceConfiguration(address, state ->
            mReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("BLUETOOTH_BUTTON_DISCOVERY", Converters.convertToArguments(new HashMap<String, Object>() {{
                        put("type", "BLUETOOTH_DISCOVERY_STATE_UPDATE");
                        put("payload", new HashMap<String, Object>(){{
                            put("state", state.getValue());
                        }});
                    }})))
            .thenAccept(config -> promise.resolve(Converters.convertToArguments(config.toHashMap())));
    }

    @ReactMethod
    public void confirmDetectDeviceConfiguration(Promise promise) {
        var service = DFService.getInstance();
        var result = service.mBluetoothService.confirmDetectDeviceConfiguration();

        // Going through toHashMap and Converters, nested maps and sets reach JavaScript as objects
        // and arrays.
        promise.resolve(Converters.convertToArguments(result.toHashMap()));
    }

    @ReactMethod
    public void copyDetectDeviceLog(Promise promise) {
        var service = DFService.getInstance();
        var log = service.mBluetoothService.getDetectDeviceLog();

        // Puts the detection log on the system clipboard under the label Log Content. The promise
        // carries no value.
        var clipboard = (ClipboardManager)
                mReactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        var clip = ClipData.newPlainText("Log Content", log);

        clipboard.setPrimaryClip(clip);
        promise.resolve(null);
    }

    @ReactMethod
    public void stopDetectDeviceConfiguration(Promise promise) {
        var service = DFService.getInstance();
        var result = service.mBluetoothService.stopDetectDeviceConfiguration();

        promise.resolve(result);
    }

    @ReactMethod
    public void deleteDeviceConfiguration(String id, Promise promise) {
        var service = DFService.getInstance();
        var result = service.mBluetoothService.deleteConfiguration(id);

        promise.resolve(result);
    }

    @ReactMethod
    public void updateDeviceConfiguration(String id, ReadableMap config, Promise promise) {
        var service = DFService.getInstance();
        var result = service.mBluetoothService.updateConfiguration(id, ButtonConfiguration.fromHashMap(config.toHashMap()));

        promise.resolve(result);
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        // Only detaches the activity listener. It does not stop the Bluetooth service, and after
        // it, enable results no longer reach this module.
        mReactApplicationContext.removeActivityEventListener(mActivityEventListener);
        promise.resolve(true);
    }

    private void handleMessage(Message message)
    {
        Log.d(TAG, "handleMessage got called");
        // The Bundle in the service's Message is converted key by key into a JavaScript object.
        mReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("BLUETOOTH", Arguments.fromBundle(message.getData()));
    }

    private final ActivityEventListener mActivityEventListener = new ActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_ENABLE_BLUETOOTH && mEnableRequestResponse != null) {
                // Resolves true only when the user accepted the enable dialog. Other request codes
                // are ignored, and so is a result with no enable request waiting.
                mEnableRequestResponse.resolve(resultCode == Activity.RESULT_OK);
                // Clearing it lets the next enable call store a fresh promise without resolving
                // this one a second time.
                mEnableRequestResponse = null;
            }
        }

        @Override
        public void onNewIntent(Intent intent) {
        }
    };

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // startScan registers the receiver only for these two actions, so any other action
            // matches no case and does nothing.
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_FOUND -> {
                    // Discovery has found a device. Get the BluetoothDevice
                    // object and its info from the Intent.
                    var device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    Log.d(TAG, device.getName() + "\n" + device.getAddress());

                    // 0 = none, 1 = bonding, 2 = bonded
                    int bondState = 0;
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_BONDING -> bondState = 1;
                        case BluetoothDevice.BOND_BONDED -> bondState = 2;
                    }
                    // When the broadcast carries no RSSI, the value sent is Short.MAX_VALUE, so a
                    // missing reading shows up as 32767.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MAX_VALUE);

                    var map = Arguments.createMap();
                    map.putString("name", device.getName());
                    map.putString("address", device.getAddress());
                    map.putInt("rssi", rssi);
                    map.putInt("bond", bondState);

                    var params = Arguments.createMap();
                    params.putString("type", "BLUETOOTH_SCAN_DEVICE");
                    params.putMap("payload", map);
                    mReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("BLUETOOTH_SCAN", params);
                }
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // Unregistering here pairs with the registration in startScan, so a finished
                    // scan leaves no receiver behind and the next scan can register again. The
                    // BLUETOOTH_SCAN_END event that follows has no payload.
                    mReactApplicationContext.unregisterReceiver(mScanReceiver);
                    var params = Arguments.createMap();
                    params.putString("type", "BLUETOOTH_SCAN_END");
                    mReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("BLUETOOTH_SCAN", params);
                }
            }
        }
    };
}
