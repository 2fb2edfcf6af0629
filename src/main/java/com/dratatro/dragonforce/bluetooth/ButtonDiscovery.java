/*
 * Watches one Bluetooth device, chosen by address, through three channels at once and reports
 * button states to a DiscoveryCallback. The first channel is the Flic2 library, through a known or
 * scanned button. The second is an auto-connecting LE GATT link whose notifying characteristics
 * are enabled one at a time. The third is a broadcast receiver for headset vendor events and
 * ACL/bond broadcasts. Each channel writes the shared mState and then calls the callback.
 * Construction starts all channels; stop() tears them down, and confirm() stops them and then
 * completes the config future.
 */
package com.dratatro.dragonforce.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2ButtonListener;
import io.flic.flic2libandroid.Flic2Manager;
import io.flic.flic2libandroid.Flic2ScanCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ButtonDiscovery {

    /**
     * States reported through DiscoveryCallback; getValue gives each state's fixed numeric code,
     * e.g. Down is 2.
     */
    public enum ButtonState {
        Reset(-1),
        Unknown(0),
        Ready(1),
        Down(2),
        Up(3),
        Discovered(4);
        private final int value;

        ButtonState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Logger mLogger;

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    private final BluetoothDevice mDevice;
    private final ButtonConfiguration mConfig;
    /**
     * Completed only by confirm(), with mConfig, so waiters see the configuration the channels
     * have been filling in.
     */
    private final CompletableFuture<ButtonConfiguration> mConfigFuture;
    private BluetoothReceiver mBluetoothReceiver;
    private final BluetoothHandler mHandler;
    private final LogHandler mLogHandler;
    private final DiscoveryCallback mCallback;
    private BluetoothGatt mGatt;

    /**
     * Notify-capable characteristics from the latest service discovery, worked through in order
     * using mCurrentNotificationIndex as the next position.
     */
    private final List<BluetoothGattCharacteristic> mPendingNotifications;
    private int mCurrentNotificationIndex;
    /**
     * Standard Bluetooth Client Characteristic Configuration Descriptor (0x2902); writing the
     * enable value to it turns on notifications at the remote device.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface DiscoveryCallback {
        void handleResult(ButtonState state);
    }
    private ButtonState mState;

    /**
     * Discovery starts as soon as the object is built. The field initializers for mFlicListener
     * and mGattCallback have already run, so start() gets non-null listeners.
     */
    public ButtonDiscovery(Context context, String address, DiscoveryCallback callback) {
        mLogger = Logger.getLogger("ButtonDiscovery");
        mConfigFuture = new CompletableFuture<>();
        mHandler = new BluetoothReceiverHandler(this);
        mLogHandler = new LogHandler();
        mPendingNotifications = new ArrayList<>();
        mCurrentNotificationIndex = 0;
        mContext = context;
        mCallback = callback;
        // getRemoteDevice throws IllegalArgumentException for a malformed address, so a bad
        // address fails construction.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mDevice = mBluetoothAdapter.getRemoteDevice(address);
        mConfig = new ButtonConfiguration(mDevice.getName(), address);
        mLogger.setLevel(Level.FINEST);
        // The handler is attached before start() so that the start-up messages reach getLog().
        mLogger.addHandler(mLogHandler);
        start(address);
    }

    private CompletableFuture<ButtonConfiguration> start(String address) {
        mLogger.info(String.format("start(address=%s)", address));
        mLogger.info(String.format("%s (%s)", mDevice.getName(), address));
        mLogger.finest(String.format("bondState = %s", mDevice.getBondState()));
        startFlic(address);
        startGatt();
        // The receiver comes last; registering it reports Ready before any GATT or Flic event has
        // arrived.
        startXEvent();
        return mConfigFuture;
    }

    private Flic2Button mFlicButton;

    /**
     * The listener is added right after connect, so it only hears events from this button.
     */
    private void registerFlicButton(Flic2Button button) {
        mLogger.info(String.format("registerFlicButton(button=%s)", button));
        mFlicButton = button;
        button.connect();
        button.addListener(mFlicListener);
    }

    private void startFlic(String address) {
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, normally the main thread.
        Flic2Manager manager = Flic2Manager.initAndGetInstance(mContext, new Handler());
        // A button the library already knows is used directly and no scan is started.
        for (Flic2Button button : manager.getButtons()) {
            if (button.getBdAddr().equals(address)) {
                registerFlicButton(button);
                return;
            }
        }
        manager.startScan(new Flic2ScanCallback() {
            @Override
            public void onDiscoveredAlreadyPairedButton(Flic2Button button) {
                mLogger.info(String.format("flic::onDiscoveredAlreadyPairedButton(button=%s)", button));
                if (button.getBdAddr().equals(address))
                    registerFlicButton(button);
            }

            @Override
            public void onDiscovered(String bdAddr) {
                mLogger.info(String.format("flic::onDiscovered(bdAddr=%s)", bdAddr));
            }

            @Override
            public void onConnected() {
                mLogger.info("flic::onConnected()");
            }

            @Override
            public void onComplete(int result, int subCode, Flic2Button button) {
                mLogger.info(String.format("flic::onDiscovered(result=%s,subCode=%s,button=%s)", result, subCode, button));
                // A non-zero result ends the scan without a button, so nothing is registered.
                if (result != 0) return;
                if (button.getBdAddr().equals(address))
                    registerFlicButton(button);
            }
        });
    }

    private void startGatt() {
        if (mGatt != null) mGatt.disconnect();
        // autoConnect=true makes the link wait for the device and reconnect after drops instead of
        // failing after one attempt; TRANSPORT_LE forces Low Energy.
        mGatt = mDevice.connectGatt(mContext, true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private void startXEvent() {
        // Guards against registering the same receiver twice.
        if (mBluetoothReceiver != null) return;
        mBluetoothReceiver = new BluetoothReceiver(mHandler);
        IntentFilter intentFilter = createIntentFilter();
        mContext.registerReceiver(mBluetoothReceiver, intentFilter);
        mState = ButtonState.Ready;
        mCallback.handleResult(mState);
        mLogger.finest("BluetoothReceiver registered mDiscoveryState " + ButtonState.Ready);
    }

    private IntentFilter createIntentFilter() {
        final IntentFilter intentFilter =  new IntentFilter();
        // Vendor-specific headset events carry a company-ID category, and a filter only matches if
        // it lists that category; events with these two IDs are accepted.
        intentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".8");
        intentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".85");
        intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Callers can hold this future before confirm() runs; it stays incomplete until then.
     */
    public CompletableFuture<ButtonConfiguration> getConfig() {
        return mConfigFuture;
    }

    public ButtonConfiguration confirm() {
        mLogger.info("confirm()");
        // All channels are shut down before the future completes, so code that continues from the
        // future finds them already closed.
        stop();
        mConfigFuture.complete(mConfig);
        return mConfig;
    }

    public void stop() {
        mLogger.info("stop()");
        // Resets the notification chain so that a late descriptor callback finds the list empty
        // and goes no further.
        mState = ButtonState.Unknown;
        mPendingNotifications.clear();
        mCurrentNotificationIndex = 0;

        if (mFlicButton != null) {
            mFlicButton.removeListener(mFlicListener);
            mFlicButton.disconnectOrAbortPendingConnection();
            mFlicButton = null;
        }

        if (mGatt != null) {
            mGatt.close();
        }

        if (mBluetoothReceiver != null) {
            mContext.unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }

        // The logger is shared by every discovery, so this one's log stops collecting here.
        mLogger.removeHandler(mLogHandler);
    }

    public String getLog() {
        mLogger.info("log retrieved");
        return mLogHandler.getLog();
    }

    public Logger getLogger() {
        return mLogger;
    }

    private final Flic2ButtonListener mFlicListener = new Flic2ButtonListener() {
        @Override
        public void onButtonUpOrDown(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isUp, boolean isDown) {
            // Skips queued presses that happened well before the button became ready. For example,
            // with a ready timestamp of 5000, an event at 3500 (difference 1500) is dropped and
            // one at 4500 (difference 500) is kept.
            if (wasQueued && (button.getReadyTimestamp() - timestamp > 1000)) return;
            mConfig.getFlic().setActive(true);
            // A press reports Down; any other up/down event reports Discovered.
            mCallback.handleResult(isDown ? ButtonState.Down : ButtonState.Discovered);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mLogger.finest(String.format("gatt::onConnectionStateChange(gatt=BluetoothGatt,status=%s,newState=connected)", status));
                // Every connect, including auto-reconnects, starts a fresh service discovery,
                // which rebuilds the notification list.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mLogger.finest(String.format("gatt::onConnectionStateChange(gatt=BluetoothGatt,status=%s,newState=disconnected)", status));
            } else {
                mLogger.finest(String.format("gatt::onConnectionStateChange(gatt=BluetoothGatt,status=%s,newState=%s)", status, newState));
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            mLogger.finest(String.format("gatt::onDescriptorRead(gatt=BluetoothGatt,descriptor=%s,status=%s,value=%s)",
                    descriptor, status, Utils.byteArrayToHexPresentation(value)));

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mLogger.finest(String.format("gatt::onDescriptorWrite(gatt=BluetoothGatt,descriptor=%s,status=%s)", descriptor.getUuid().toString(), status));

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mLogger.info(String.format("Descriptor write successful for descriptor: %s", descriptor.getUuid().toString()));
            } else {
                mLogger.warning(String.format("Descriptor write failed with status %d for descriptor: %s", status, descriptor.getUuid().toString()));
            }

            // The chain moves on whether or not the write succeeded, so one failed descriptor does
            // not stall the remaining characteristics.
            processNextNotificationCharacteristic();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            ProtocolGatt gattProtocol = mConfig.getGatt();
            // The GATT protocol object turns each raw notification into a state, and that state is
            // reported on every notification.
            mState = gattProtocol.setValue(characteristic, value);

            mLogger.finest(String.format("gatt::onCharacteristicChanged(gatt=BluetoothGatt,characteristic=%s,value=%s) => %s",
                characteristic.getUuid().toString(), Utils.byteArrayToHexPresentation(value), mState ));

            mLogger.info(String.format("Notification received from %s, value: %s",
                characteristic.getUuid().toString(), Utils.byteArrayToHexPresentation(value)));

            mCallback.handleResult(mState);
        }

        // Below API 33 only this form is called, with the value held by the characteristic.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // A failed discovery status is ignored, leaving the chain untouched and no state
            // reported.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mLogger.finest("gatt::onServicesDiscovered(gatt=BluetoothGatt,status=success)");
                List<BluetoothGattService> services = gatt.getServices();

                // Clears the previous discovery's list so that a reconnect does not enable the
                // same characteristics twice.
                mPendingNotifications.clear();
                mCurrentNotificationIndex = 0;

                for (BluetoothGattService service : services) {
                    mLogger.info(String.format("gatt::onServicesDiscovered service (%s)", service.getUuid().toString()));
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        // Builds a short tag for the log, e.g. "N R" for a characteristic that can
                        // notify and be read.
                        StringBuilder capabilities = new StringBuilder();
                        boolean canNotify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                        boolean canRead = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
                        boolean canWrite = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;

                        if (canNotify) {
                            capabilities.append("N ");
                            mPendingNotifications.add(characteristic);
                        }
                        if (canRead) {
                            capabilities.append("R ");
                        }
                        if (canWrite) {
                            capabilities.append("W ");
                        }

                        mLogger.info(String.format("gatt::onServicesDiscovered characteristic[%s] (%s)", capabilities.toString().trim(), characteristic.getUuid().toString()));
                    }

                }

                if (!mPendingNotifications.isEmpty()) {
                    mLogger.info(String.format("Starting sequential notification setup for %d characteristics", mPendingNotifications.size()));
                    processNextNotificationCharacteristic();
                } else {
                    mLogger.info("No notification characteristics found, setting state to Ready");
                    mState = ButtonState.Ready;
                    mCallback.handleResult(mState);
                }

                mLogger.finest("gatt::onServicesDiscovered mDiscoveryState Ready");
            }
        }


    };

    static class LogHandler extends java.util.logging.Handler {
        private final StringWriter mStringWriter;
        private final PrintWriter mPrintWriter;
        private final SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("HH:mm:ss.SSS'Z'") {{
            setTimeZone(TimeZone.getTimeZone("UTC"));}
        };

        LogHandler() {
            mStringWriter = new StringWriter();
            mPrintWriter = new PrintWriter(mStringWriter);
        }

        public String getLog() {
            return mStringWriter.toString();
        }

        @Override
        public void publish(LogRecord logRecord) {
            String severity;
            Level level = logRecord.getLevel();
            // FINE, FINER and FINEST become D. Levels with no branch of their own, such as CONFIG,
            // become E.
            if (level.equals(Level.FINE) || level.equals(Level.FINER) || level.equals(Level.FINEST))
                severity = "D";
            else if (level.equals(Level.INFO))
                severity = "I";
            else if (level.equals(Level.WARNING))
                severity = "W";
            else if (level.equals(Level.SEVERE))
                severity = "S";
            else
                severity = "E";
            // Only the raw message is written, without parameter substitution, so callers format
            // their text with String.format first.
            mPrintWriter.println(String.format("%s\t%s\t%s", severity, iso8601DateFormat.format(new Date(logRecord.getMillis())), logRecord.getMessage()));
        }

        @Override
        public void flush() {
            mPrintWriter.flush();
        }

        @Override
        public void close() throws SecurityException {
            mPrintWriter.close();
        }
    }

    /**
     * Holds the discovery weakly, so pending messages do not keep it alive; once it is collected,
     * messages are dropped.
     */
    static class BluetoothReceiverHandler extends BluetoothHandler {
        private final WeakReference<ButtonDiscovery> mDiscovery;

        BluetoothReceiverHandler(ButtonDiscovery client) {
            mDiscovery = new WeakReference<>(client);
        }

        @Override
        public void handleMessage(Message msg) {
            ButtonDiscovery client = mDiscovery.get();
            if (client == null) return;
            if (msg.what == BluetoothReceiver.HEADSET_EVENT)  {
                XEventMessage xEvent = (XEventMessage) msg.obj;
                client.mLogger.info(String.format("XEvent: %s", xEvent));
                // The headset vendor event goes through the configuration's XEvent protocol, which
                // decides the reported state.
                client.mState = client.mConfig.getXEvent().setValue(xEvent);
                client.mCallback.handleResult(client.mState);
            } else
            if (msg.what == BluetoothReceiver.ACL_EVENT) {
                client.mLogger.info(msg.obj.toString());
            } else
            if (msg.what == BluetoothReceiver.BOND_EVENT) {
                client.mLogger.info(msg.obj.toString());
            } else
                client.mLogger.finest(String.format("Other: %s: %s", msg.what, msg.obj.toString()));
        }
    }

    /**
     * Formats each byte with its index: {0x0A, 0xFF} gives "(0x) 0A (1x) FF", and an empty array
     * gives "".
     */
    static class Utils {
        public static String byteArrayToHexPresentation(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                // For a Byte argument, %02X prints the unsigned value, so -1 appears as FF.
                String s = String.format("%02X", b);
                sb.append("(" + i + "x) " + s + " ");
            }
            return sb.toString().trim();
        }
    }

    // Enables notifications one characteristic at a time; each descriptor write callback advances to the next.
    private void processNextNotificationCharacteristic() {
        // Reaching the end reports Ready. For example, with three characteristics, positions 0, 1
        // and 2 are written, then the index is 3 and 3 >= 3 ends the chain.
        if (mCurrentNotificationIndex >= mPendingNotifications.size()) {
            mLogger.info(String.format("All notification characteristics processed (%d), setting state to Ready", mCurrentNotificationIndex));
            mState = ButtonState.Ready;
            mCallback.handleResult(mState);
            return;
        }

        BluetoothGattCharacteristic characteristic = mPendingNotifications.get(mCurrentNotificationIndex);
        // The index moves forward before the write, so the descriptor callback, or a skip inside
        // the write, picks up the next entry.
        mCurrentNotificationIndex++;

        mLogger.info(String.format("Enabling notifications for characteristic %d/%d: %s",
            mCurrentNotificationIndex, mPendingNotifications.size(), characteristic.getUuid().toString()));

        enableNotificationForCharacteristic(characteristic);
    }

    private void enableNotificationForCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mGatt == null) {
            mLogger.warning("GATT connection is null, skipping characteristic: " + characteristic.getUuid().toString());
            processNextNotificationCharacteristic();
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            mLogger.warning("CCCD descriptor not found for characteristic: " + characteristic.getUuid().toString());
            processNextNotificationCharacteristic();
            return;
        }

        mLogger.info(String.format("Writing CCCD descriptor for: %s", characteristic.getUuid().toString()));

        // Enables delivery of notifications on the phone side. The descriptor write below enables
        // them on the device, and both are needed. A failure here is only logged and the write
        // still goes ahead.
        boolean success = mGatt.setCharacteristicNotification(characteristic, true);
        if (!success) {
            mLogger.warning("Failed to set characteristic notification for: " + characteristic.getUuid().toString());
        }

        boolean queueSuccess = false;
        // From API 33, writeDescriptor takes the value directly and returns a status code. Earlier
        // versions take the value stored on the descriptor and return a boolean.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            int writeResult = mGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            queueSuccess = (writeResult == BluetoothGatt.GATT_SUCCESS);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            @SuppressWarnings("deprecation")
            boolean writeResult = mGatt.writeDescriptor(descriptor);
            queueSuccess = writeResult;
        }

        // If the write was not queued, no onDescriptorWrite callback will arrive, so the chain is
        // advanced here instead.
        if (!queueSuccess) {
            mLogger.warning("Failed to queue descriptor write for: " + characteristic.getUuid().toString());
            processNextNotificationCharacteristic();
        }
    }

}
