/*
 * Keeps push-to-talk buttons connected and turns their presses and releases into state messages
 * and app-local broadcasts. start, updateConfiguration and deleteConfiguration change the
 * configuration map and then call restartButtons, which closes every GATT link and Flic connection
 * and reopens one per address for each channel a config marks as configured. Presses come in by
 * three paths: the Flic listener, the GATT callback, and ServiceHandler for vendor headset events.
 * All three feed report, which checks them against every config at that address. ServiceHandler
 * also finishes pair and unpair requests from bond broadcasts, and access to the shared maps
 * synchronizes on this service.
 */
package com.dratatro.dragonforce.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.dratatro.dragonforce.ptt.PTTAction;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2ButtonListener;
import io.flic.flic2libandroid.Flic2Manager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Owned by DFService. Runs the configured buttons over their three channels (Flic, GATT
 * notifications, vendor headset events), pairs and unpairs devices, and hosts the discovery that
 * learns a new button.
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    /** Bundle key of the button state, a ButtonDiscovery.ButtonState value (Down or Up). */
    public static final String PROPERTY_STATE = "state";
    /**
     * This is the standard Client Characteristic Configuration Descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the button send notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Runs on the main looper. It gets the receiver's messages and is also handed to Flic2Manager
     * in restartButtons.
     */
    private final BluetoothHandler mHandler = new ServiceHandler();
    private final BluetoothReceiver mBluetoothReceiver = new BluetoothReceiver(mHandler);
    /**
     * Keyed by configuration id, not by address, so several ids can name the same device.
     */
    private final HashMap<String, ButtonConfiguration> mConfiguration = new HashMap<>();
    /** Connections by device address, one per address whatever the number of configs using it. */
    private final HashMap<String, BluetoothGatt> mGatts = new HashMap<>();
    private final HashMap<String, Flic2Button> mFlicButtons = new HashMap<>();
    /** Pending pair and unpair requests by address, each told the final bond state. */
    private final HashMap<String, Consumer<Integer>> mBondRequests = new HashMap<>();
    /**
     * Stays null until start. Until then report skips the message but still sends the broadcast.
     */
    private Consumer<Message> mMessageHandler;
    /**
     * The latest discovery. It is kept after stop so getDetectDeviceLog can still read it, and it
     * is null only before the first start.
     */
    private ButtonDiscovery mDiscovery;

    public BluetoothService(Context context) {
        mContext = context;
        mBluetoothAdapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        var filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Vendor headset events are received only for these two company-ID categories, as in
        // ButtonDiscovery.
        filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".8");
        filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".85");
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        // Registered once per instance. terminate is the only place that unregisters it.
        context.registerReceiver(mBluetoothReceiver, filter);
    }

    /**
     * No bond broadcasts arrive after this, so callbacks still waiting in mBondRequests are never
     * called.
     */
    public synchronized void terminate() {
        disconnectButtons();
        if (mDiscovery != null) mDiscovery.stop();
        mContext.unregisterReceiver(mBluetoothReceiver);
    }

    /**
     * Replaces the running set. Each press or release of a configured button is handed to handler
     * and broadcast as PTT_EVENT.
     */
    public synchronized void start(HashMap<String, ButtonConfiguration> configuration, Consumer<Message> handler) {
        // Set before restartButtons so that presses from the new connections already reach the new
        // handler.
        mMessageHandler = handler;
        mConfiguration.clear();
        // The entries are copied, so the caller changing its map afterwards does not change the
        // running set.
        mConfiguration.putAll(configuration);
        restartButtons();
    }

    public synchronized boolean updateConfiguration(String id, ButtonConfiguration config) {
        var old = mConfiguration.put(id, config);
        // The new config is stored even when it matches the old one. It matches when both map
        // forms are equal, for example the same name, address and protocol properties; then
        // nothing restarts and the result is false. A new id has no old value, so it always
        // restarts and returns true.
        if (old != null && old.toHashMap().equals(config.toHashMap())) return false;
        restartButtons();
        return true;
    }

    public synchronized boolean deleteConfiguration(String id) {
        // An unknown id leaves the buttons as they are.
        if (mConfiguration.remove(id) == null) return false;
        restartButtons();
        return true;
    }

    /** Reports true once the device is bonded, false when bonding can't start or fails. */
    public synchronized void pair(BluetoothDevice device, Consumer<Boolean> callback) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            callback.accept(true);
            return;
        }
        // createBond returns false when bonding cannot start, and requestBond then reports false
        // at once.
        requestBond(device, device.createBond(), BluetoothDevice.BOND_BONDED, callback);
    }

    /** Reports true once the bond is gone, false when it can't be removed. */
    public synchronized void unpair(BluetoothDevice device, Consumer<Boolean> callback) {
        boolean started;
        try {
            // removeBond is not in the public SDK.
            started = (Boolean)device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "removeBond", e);
            started = false;
        }
        requestBond(device, started, BluetoothDevice.BOND_NONE, callback);
    }

    /**
     * Only one request per address is kept: a second request for the same address replaces the
     * first, and the first callback is never called. The state is checked right after the start
     * because the bond may already be at the target, as when unpairing a device that is not
     * bonded. Example: pair waits for BOND_BONDED; a broadcast of BOND_NONE reports false.
     */
    private void requestBond(BluetoothDevice device, boolean started, int target, Consumer<Boolean> callback) {
        if (!started)
            callback.accept(false);
        else if (device.getBondState() == target)
            callback.accept(true);
        else
            // The outcome arrives as a bond state broadcast.
            mBondRequests.put(device.getAddress(), state -> callback.accept(state == target));
    }

    /** A second start stops the discovery that is running. */
    public synchronized CompletableFuture<ButtonConfiguration> startDetectDeviceConfiguration(String address, ButtonDiscovery.DiscoveryCallback callback) {
        if (mDiscovery != null) mDiscovery.stop();
        mDiscovery = new ButtonDiscovery(mContext, address, callback);
        return mDiscovery.getConfig();
    }

    /**
     * Must follow startDetectDeviceConfiguration, because mDiscovery is null before the first
     * start.
     */
    public synchronized ButtonConfiguration confirmDetectDeviceConfiguration() {
        return mDiscovery.confirm();
    }

    /** Returns whether there was a discovery to stop. Its log stays readable until the next start. */
    public synchronized boolean stopDetectDeviceConfiguration() {
        if (mDiscovery == null) return false;
        mDiscovery.stop();
        return true;
    }

    public synchronized String getDetectDeviceLog() {
        return mDiscovery == null ? "" : mDiscovery.getLog();
    }

    /**
     * Every connection is torn down and rebuilt, even for configs that did not change. The
     * containsKey checks keep to one GATT link and one Flic button per address when several
     * configs share it.
     */
    private void restartButtons() {
        disconnectButtons();
        var flic = Flic2Manager.initAndGetInstance(mContext, mHandler);
        for (var config : mConfiguration.values()) {
            var address = config.getAddress();
            if (config.getGatt().isConfigured() && !mGatts.containsKey(address)) {
                var device = mBluetoothAdapter.getRemoteDevice(address);
                // autoConnect: the stack reconnects the button whenever it comes back in range.
                mGatts.put(address, device.connectGatt(mContext, true, mGattCallback, BluetoothDevice.TRANSPORT_LE));
            }
            if (config.getFlic().isConfigured() && !mFlicButtons.containsKey(address)) {
                // Only buttons Flic2Manager already knows are connected. If an address has no such
                // button, it gets no Flic channel and no message says so.
                for (var button : flic.getButtons()) {
                    if (button.getBdAddr().equals(address)) {
                        button.addListener(mFlicListener);
                        button.connect();
                        mFlicButtons.put(address, button);
                    }
                }
            }
        }
    }

    private void disconnectButtons() {
        for (var gatt : mGatts.values()) gatt.close();
        mGatts.clear();
        for (var button : mFlicButtons.values()) {
            button.removeListener(mFlicListener);
            button.disconnectOrAbortPendingConnection();
        }
        mFlicButtons.clear();
    }

    /**
     * Tells every configured button at address that the channel matched: down reports Down, else
     * up reports Up, and neither reports nothing.
     */
    private synchronized void report(String address, Function<ButtonConfiguration, ButtonDiscovery.ButtonState> match) {
        for (var config : mConfiguration.values()) {
            if (!address.equals(config.getAddress())) continue;
            var state = match.apply(config);
            if (state == null) continue;

            var data = new Bundle();
            data.putString(Constants.DEVICE_NAME, config.getName());
            data.putString(Constants.DEVICE_ADDRESS, address);
            data.putInt(PROPERTY_STATE, state.getValue());
            // The message has no target Handler; mMessageHandler alone consumes it.
            var message = Message.obtain(null, Constants.MESSAGE_STATE_CHANGE);
            message.setData(data);
            if (mMessageHandler != null) mMessageHandler.accept(message);

            var intent = new Intent(PTTAction.PTT_EVENT.getAction());
            // Limits the broadcast to this app's own receivers.
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("ptt", state == ButtonDiscovery.ButtonState.Down ? 1 : 0);
            mContext.sendBroadcast(intent);
        }
    }

    private static ButtonDiscovery.ButtonState state(boolean down, boolean up) {
        // Down wins when both are true, for example a GATT config whose down and up values are the
        // same bytes.
        return down ? ButtonDiscovery.ButtonState.Down : up ? ButtonDiscovery.ButtonState.Up : null;
    }

    private final Flic2ButtonListener mFlicListener = new Flic2ButtonListener() {
        @Override
        public void onButtonUpOrDown(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isUp, boolean isDown) {
            // Queued events more than 1000 ms older than the ready time are dropped, as in
            // ButtonDiscovery.
            if (wasQueued && (button.getReadyTimestamp() - timestamp > 1000)) return;
            // The address comes from the Flic button. A config takes part only if it has its Flic
            // channel configured.
            report(button.getBdAddr(), config -> config.getFlic().isConfigured() ? state(isDown, isUp) : null);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Nothing is done on disconnect. With autoConnect the stack reconnects, and this path
            // runs again, finding services and turning notifications back on.
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure, notifications stay off until the next connection finds the services
            // again.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            // This callback does not run under the service's lock, so it takes it before reading
            // mConfiguration.
            synchronized (BluetoothService.this) {
                for (var config : mConfiguration.values()) {
                    var protocol = config.getGatt();
                    if (!protocol.isConfigured() || !gatt.getDevice().getAddress().equals(config.getAddress())) continue;
                    var service = gatt.getService(protocol.getService());
                    var characteristic = service == null ? null : service.getCharacteristic(protocol.getCharacteristic());
                    var descriptor = characteristic == null ? null : characteristic.getDescriptor(CCCD_UUID);
                    // A missing service, characteristic or descriptor leaves this config without
                    // notifications but does not stop the loop for other configs.
                    if (descriptor == null) {
                        Log.w(TAG, "configured characteristic not found on " + config.getAddress());
                        continue;
                    }
                    gatt.setCharacteristicNotification(characteristic, true);
                    // One write per button: a second configured characteristic on the same device
                    // would need the writes chained as ButtonDiscovery does.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // A notification counts only on the configured service and characteristic UUIDs. Its
            // bytes must equal a configured value exactly: with valueDown {0x01}, a notification
            // of {0x01} reports Down, and {0x02} reports nothing.
            report(gatt.getDevice().getAddress(), config -> {
                var protocol = config.getGatt();
                if (!protocol.isConfigured() || !protocol.getService().equals(characteristic.getService().getUuid())
                        || !protocol.getCharacteristic().equals(characteristic.getUuid())) return null;
                return state(Arrays.equals(protocol.getValueDown(), value), Arrays.equals(protocol.getValueUp(), value));
            });
        }

        // Below API 33 only this form is called, with the value held by the characteristic.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };

    private class ServiceHandler extends BluetoothHandler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BluetoothReceiver.HEADSET_EVENT) {
                var xEvent = (XEventMessage)msg.obj;
                // This is the headset's second argument as text, or null. Because of
                // Objects.equals, a command with no value matches a config whose down value is
                // also null, and that reports Down.
                var value = Objects.toString(xEvent.getProperties().get(xEvent.getEventType()), null);
                report(xEvent.getDeviceAddress(), config -> {
                    var protocol = config.getXEvent();
                    if (!xEvent.getEventType().equals(protocol.getEvent())) return null;
                    return state(Objects.equals(protocol.getValueDown(), value), Objects.equals(protocol.getValueUp(), value));
                });
            } else if (msg.what == BluetoothReceiver.BOND_EVENT) {
                var details = (Bundle)msg.obj;
                // A broadcast without the extra counts as BOND_NONE. BOND_BONDING is only a step
                // on the way, so the request stays pending.
                int bond = details.getInt(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (bond == BluetoothDevice.BOND_BONDING) return;
                Consumer<Integer> request;
                synchronized (BluetoothService.this) {
                    // Removing the request means it is answered only once. Bond changes for
                    // addresses with no pending request are ignored.
                    request = mBondRequests.remove(details.getString(Constants.DEVICE_ADDRESS));
                }
                // The callback runs outside the lock, so it can call back into the service.
                if (request != null) request.accept(bond);
            }
        }
    }
}
