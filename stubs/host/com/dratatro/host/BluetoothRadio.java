/*
 * Host-side piece, not part of the app: plays the Bluetooth radio and the devices around the app,
 * through Robolectric's Bluetooth shadows. The radio turning on, devices in range (bonded or not, each
 * accepting pairing), discovery running its course, a GATT button that serves one
 * notifying characteristic, a headset's vendor events, and Flic buttons (through the Flic2 stand-in) that
 * come in range and are pressed. The console's @bt lines and the tests use it.
 */
package com.dratatro.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BluetoothRadio {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BluetoothRadio sRadio;

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Set<BluetoothDevice> mInRange = new LinkedHashSet<>();
    private final Map<String, BluetoothGattCharacteristic> mButtons = new HashMap<>();

    private BluetoothRadio(Context context) {
        mContext = context;
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter's bonded list follows the devices' bond states, as pairing changes them.
        shadowOf(mAdapter).setBondedDevices(new AbstractSet<BluetoothDevice>() {
            @Override
            public Iterator<BluetoothDevice> iterator() {
                return mInRange.stream().filter(d -> d.getBondState() == BluetoothDevice.BOND_BONDED).iterator();
            }

            @Override
            public int size() {
                return (int) mInRange.stream().filter(d -> d.getBondState() == BluetoothDevice.BOND_BONDED).count();
            }
        });
    }

    /** The radio of the running app. */
    public static BluetoothRadio of(AppHost host) {
        if (sRadio == null || sRadio.mContext != host.app) sRadio = new BluetoothRadio(host.app);
        return sRadio;
    }

    /** Console: {@code @bt on | device <address> <name> [bonded] | discover | gatt <address> <service> <characteristic> | notify <address> <hex> | xevent <address> <event> <value> | flic <address> | flic-press <address> down|up}. */
    public static void command(AppHost host, String[] args) {
        BluetoothRadio radio = of(host);
        switch (args[0]) {
            case "on" -> radio.setEnabled(true);
            case "device" -> radio.device(args[1], args[2], args.length > 3 && args[3].equals("bonded"));
            case "discover" -> radio.discover();
            case "gatt" -> radio.gattButton(args[1], args[2], args[3]);
            case "notify" -> radio.notify(args[1], args[2]);
            case "xevent" -> radio.vendorEvent(args[1], args[2], args[3]);
            case "flic" -> radio.flicButton(args[1]);
            case "flic-press" -> radio.flicPress(args[1], args[2].equals("down"));
            default -> throw new IllegalArgumentException("unknown @bt " + args[0]);
        }
        host.runFor(100);
    }

    public void setEnabled(boolean enabled) {
        shadowOf(mAdapter).setEnabled(enabled);
    }

    /** A device in range that accepts pairing, bonded already or not. */
    public BluetoothDevice device(String address, String name, boolean bonded) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        if (bonded) shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        mInRange.add(device);
        return device;
    }

    /** A discovery the app started runs its course: each device in range is found, then it ends. */
    public void discover() {
        if (!mAdapter.isDiscovering()) return;
        for (BluetoothDevice device : mInRange) {
            mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        }
        mAdapter.cancelDiscovery();
        mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /**
     * A GATT button at address serves one service with one notifying characteristic. The app's GATT
     * clients of that device, open now or later, connect to it.
     */
    public void gattButton(String address, String service, String characteristic) {
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        button.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(button);
        mButtons.put(address, button);
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> connect(gatt, gattService));
        for (BluetoothGatt gatt : openGatts(address)) connect(gatt, gattService);
    }

    private static void connect(BluetoothGatt gatt, BluetoothGattService service) {
        shadowOf(gatt).addDiscoverableService(service);
        // The stack reports the connection later, on the app's looper.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** The GATT button notifies a value (hex) to each open client. */
    public void notify(String address, String hex) {
        BluetoothGattCharacteristic button = mButtons.get(address);
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        for (BluetoothGatt gatt : openGatts(address)) shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button, value);
    }

    private List<BluetoothGatt> openGatts(String address) {
        List<BluetoothGatt> open = new ArrayList<>();
        for (BluetoothGatt gatt : shadowOf(mAdapter.getRemoteDevice(address)).getBluetoothGatts()) {
            if (!shadowOf(gatt).isClosed()) open.add(gatt);
        }
        return open;
    }

    /** A headset sends "+XEVENT=event,value" (company ID 85); a numeric value arrives as a number. */
    public void vendorEvent(String address, String event, String value) {
        Object arg = value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value;
        mContext.sendBroadcast(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".85")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mAdapter.getRemoteDevice(address))
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "+XEVENT")
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE, BluetoothHeadset.AT_CMD_TYPE_SET)
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[]{event, arg}));
    }

    /** A Flic button at address comes in range, for the app's Flic scans to find. */
    public void flicButton(String address) {
        flic().placeButton(address);
    }

    /** The Flic button at address, once a scan has paired it, is pressed (down) or released. */
    public void flicPress(String address, boolean down) {
        for (Flic2Button button : flic().getButtons()) {
            if (button.getBdAddr().equals(address)) button.press(down);
        }
    }

    private Flic2Manager flic() {
        return Flic2Manager.initAndGetInstance(mContext, new Handler(Looper.getMainLooper()));
    }
}
