/*
 * Tests BluetoothModule's calls and events against a BluetoothRadio built on the host, where
 * HEADSET is bonded and BUTTON is not. Most tests compare the whole list of events, which events()
 * flattens into strings, so both the order and the count of events are checked. Button
 * configurations are maps of address and trigger values handed to start under a key the caller
 * picks. Down and up values show up as state 2 and state 3 events, and during learning as
 * discovery states. Some tests also follow the PTT broadcast, the learn log copied to the
 * clipboard, and the shared "ButtonDiscovery" logger.
 */
package com.dratatro.dragonforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import com.dratatro.dragonforce.ptt.PTTReceiver;
import com.dratatro.host.AppHost;
import com.dratatro.host.BluetoothRadio;
import com.dratatro.host.HostSystem;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/** BluetoothModule's jobs through the app's start, with the host's radio around it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String HEADSET = "00:11:22:33:44:55";
    private static final String BUTTON = "00:11:22:33:44:66";
    /**
     * The GATT service and characteristic that radio.gattButton sets up and that every GATT config
     * names; radio.notify sends its bytes there, such as "01" or "00".
     */
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";

    private AppHost host;
    private BluetoothRadio radio;

    /**
     * Each test starts with the service running and with events drained, so only what the test
     * itself causes gets compared. HEADSET is added with true and BUTTON with false, and
     * getPairedDevices then lists only HEADSET.
     */
    @Before
    public void start() {
        host = AppHost.start();
        assertEquals(true, host.call("ServiceManager", "startService").value);
        radio = BluetoothRadio.of(host);
        radio.device(HEADSET, "Headset", true);
        radio.device(BUTTON, "Button", false);
        host.newEvents();
    }

    /** Each event as "NAME key=value ..." of the payload's top level (or its payload's state). */
    private List<String> events() {
        List<String> list = new ArrayList<>();
        for (ReactContext.Event event : host.newEvents()) {
            ReadableMap data = (ReadableMap) event.data;
            ReadableMap payload = data.hasKey("payload") ? data.getMap("payload") : null;
            // A button event has no type but carries a state, which gives "BLUETOOTH
            // 00:11:22:33:44:66 2". A scan event gives its type and the payload's address, and a
            // discovery event gives its type and the payload's state.
            list.add(event.name + " " + (data.hasKey("type") ? data.getString("type") : "")
                    + (payload != null && payload.hasKey("address") ? " " + payload.getString("address") : "")
                    + (payload != null && payload.hasKey("state") ? " " + payload.getInt("state") : "")
                    + (data.hasKey("state") ? data.getString("address") + " " + data.getInt("state") : ""));
        }
        return list;
    }

    @Test
    public void enableAsksTheUserAndTurnsTheRadioOn() {
        // The enable result is still pending when it is returned. While the radio is off,
        // startScan answers -2. Only after the radio turns on and the activity returns RESULT_OK
        // does enable resolve true.
        AppHost.Result enable = host.call("BluetoothModule", "enable");
        assertEquals(-2, host.call("BluetoothModule", "startScan").value);
        radio.setEnabled(true);
        HostSystem.result(host.activity(), Activity.RESULT_OK, null);
        assertEquals(true, enable.value);
    }

    @Test
    public void pairedDevicesListsTheBondedOnes() {
        ReadableArray devices = (ReadableArray) host.call("BluetoothModule", "getPairedDevices").value;
        assertEquals(1, devices.size());
        assertEquals(HEADSET, devices.getMap(0).getString("address"));
        // A bonded device is reported with bond 2.
        assertEquals(2, devices.getMap(0).getInt("bond"));
    }

    @Test
    public void withoutBluetoothHardwarePairedDevicesAnswersUnsupported() {
        // The module as built on a phone without Bluetooth, where there is no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The module is built after Bluetooth support is switched off and put at index 0, ahead of
        // the module built at start, so getPairedDevices then answers -1.
        host.app.getReactHost().getNativeModules().add(0, new BluetoothModule((ReactApplicationContext) host.context));
        assertEquals(-1, host.call("BluetoothModule", "getPairedDevices").value);
    }

    @Test
    public void scanReportsEachFoundDeviceThenTheEnd() {
        radio.setEnabled(true);
        assertEquals(1, ((ReadableArray) host.call("BluetoothModule", "startScan").value).size());
        radio.discover();
        host.runFor(50);
        // Discovery reports each device the radio holds, in the order they were added, and then a
        // single scan-end event.
        assertEquals(List.of("BLUETOOTH_SCAN BLUETOOTH_SCAN_DEVICE " + HEADSET, "BLUETOOTH_SCAN BLUETOOTH_SCAN_DEVICE " + BUTTON,
                "BLUETOOTH_SCAN BLUETOOTH_SCAN_END"), events());
    }

    @Test
    public void pairAndUnpairReportTheirOutcome() {
        // Pairing an address the radio does not know answers false, and unpairing HEADSET leaves
        // BUTTON as the only paired device.
        assertEquals(true, host.call("BluetoothModule", "pair", BUTTON).value);
        assertEquals(false, host.call("BluetoothModule", "pair", "00:11:22:33:44:77").value);
        assertEquals(true, host.call("BluetoothModule", "unpair", HEADSET).value);
        ReadableArray devices = (ReadableArray) host.call("BluetoothModule", "getPairedDevices").value;
        assertEquals(BUTTON, devices.getMap(0).getString("address"));
        assertEquals(1, devices.size());
    }

    @Test
    public void configuredButtonsReportPressesAndPtt() throws Exception {
        List<String> ptt = new ArrayList<>();
        // A PTTReceiver registered on the app records the PTT broadcasts that button presses send.
        new PTTReceiver(new PTTReceiver.Listener() {
            public void pttDown() { ptt.add("down"); }
            public void pttUp() { ptt.add("up"); }
            public void replayLastMessage() { }
        }).register(host.app);
        radio.gattButton(BUTTON, SERVICE, CHARACTERISTIC);
        // Two buttons are given under the keys "gatt" and "xevent": one matches GATT notification
        // bytes, the other matches the headset's TALK vendor events.
        JSONObject config = new JSONObject().put("gatt", new JSONObject().put("address", BUTTON).put("name", "Button")
                .put("GATT_SERVICE_UUID", SERVICE).put("GATT_CHARACTERISTIC_UUID", CHARACTERISTIC)
                .put("GATT_BUTTON_DOWN", "01").put("GATT_BUTTON_UP", "00"))
                .put("xevent", new JSONObject().put("address", HEADSET).put("XEVENT_EVENT", "TALK")
                .put("XEVENT_BUTTON_DOWN", "1").put("XEVENT_BUTTON_UP", "0"));
        assertEquals(true, host.call("BluetoothModule", "start", config).value);
        host.runFor(50);
        radio.notify(BUTTON, "01");
        // "07" matches neither the down nor the up value, and VOLUME is not the configured event,
        // so neither of them produces an event or a PTT call.
        radio.notify(BUTTON, "07");
        radio.vendorEvent(HEADSET, "TALK", "0");
        radio.vendorEvent(HEADSET, "VOLUME", "1");
        host.runFor(50);
        // BUTTON's down gives state 2 and HEADSET's up gives state 3, and they reach the PTT
        // listener as one down and then one up.
        assertEquals(List.of("BLUETOOTH " + BUTTON + " 2", "BLUETOOTH " + HEADSET + " 3"), events());
        assertEquals(List.of("down", "up"), ptt);
    }

    @Test
    public void learnWizardReportsStatesAndResolvesTheLearnedButton() throws Exception {
        radio.gattButton(BUTTON, SERVICE, CHARACTERISTIC);
        AppHost.Result learned = host.call("BluetoothModule", "startDetectDeviceConfiguration", BUTTON);
        radio.notify(BUTTON, "01");
        radio.notify(BUTTON, "00");
        ReadableMap config = (ReadableMap) host.call("BluetoothModule", "confirmDetectDeviceConfiguration").value;
        assertEquals(true, host.call("BluetoothModule", "stopDetectDeviceConfiguration").value);
        host.call("BluetoothModule", "copyDetectDeviceLog");
        // Two reports of state 1, then state 2, then state 4 as the run proceeds; stop adds no
        // further event.
        assertEquals(List.of("BLUETOOTH_BUTTON_DISCOVERY BLUETOOTH_DISCOVERY_STATE_UPDATE 1",
                "BLUETOOTH_BUTTON_DISCOVERY BLUETOOTH_DISCOVERY_STATE_UPDATE 1",
                "BLUETOOTH_BUTTON_DISCOVERY BLUETOOTH_DISCOVERY_STATE_UPDATE 2",
                "BLUETOOTH_BUTTON_DISCOVERY BLUETOOTH_DISCOVERY_STATE_UPDATE 4"), events());
        assertEquals(config.toHashMap(), ((ReadableMap) learned.value).toHashMap());
        assertEquals("01", config.getString("GATT_BUTTON_DOWN"));
        assertEquals("00", config.getString("GATT_BUTTON_UP"));
        String log = ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        // The copied log has lines marked "I\t" and records each notification from the
        // characteristic.
        assertTrue(log, log.contains("I\t") && log.contains("Notification received from " + CHARACTERISTIC));

        // What JS gets back it hands to start, and the learned button then runs.
        assertEquals(true, host.call("BluetoothModule", "start", new JSONObject().put("b", new JSONObject(config.toHashMap()))).value);
        host.runFor(50);
        radio.notify(BUTTON, "00");
        host.runFor(50);
        assertEquals(List.of("BLUETOOTH " + BUTTON + " 3"), events());
    }

    @Test
    public void aStoppedLearnRunLeavesTheSharedLoggerAsItWas() {
        Logger logger = Logger.getLogger("ButtonDiscovery");
        int handlers = logger.getHandlers().length;
        host.call("BluetoothModule", "startDetectDeviceConfiguration", BUTTON);
        host.call("BluetoothModule", "stopDetectDeviceConfiguration");
        // The number of handlers on the logger is unchanged after a learn run is started and
        // stopped.
        assertEquals(handlers, logger.getHandlers().length);
    }

    @Test
    public void aFlicButtonInRangeIsLearnedThenReportsPresses() throws Exception {
        String flic = "80:E4:DA:70:00:01";
        radio.flicButton(flic);
        host.call("BluetoothModule", "startDetectDeviceConfiguration", flic);
        radio.flicPress(flic, true);
        host.runFor(50);
        ReadableMap config = (ReadableMap) host.call("BluetoothModule", "confirmDetectDeviceConfiguration").value;
        // Pressing the flicButton device during learning yields a config with FLIC_ACTIVE "true"
        // and only discovery states 1 and 2.
        assertEquals("true", config.getString("FLIC_ACTIVE"));
        assertEquals(List.of("BLUETOOTH_BUTTON_DISCOVERY BLUETOOTH_DISCOVERY_STATE_UPDATE 1",
                "BLUETOOTH_BUTTON_DISCOVERY BLUETOOTH_DISCOVERY_STATE_UPDATE 2"), events());

        host.call("BluetoothModule", "start", new JSONObject().put("f", new JSONObject(config.toHashMap())));
        radio.flicPress(flic, true);
        radio.flicPress(flic, false);
        host.runFor(50);
        // Once that config is started, a press gives state 2 and a release gives state 3.
        assertEquals(List.of("BLUETOOTH " + flic + " 2", "BLUETOOTH " + flic + " 3"), events());
    }

    @Test
    public void aSecondServiceStartLeavesOneButtonRunningAndStopLeavesNone() throws Exception {
        radio.gattButton(BUTTON, SERVICE, CHARACTERISTIC);
        JSONObject config = new JSONObject().put("b", new JSONObject().put("address", BUTTON).put("name", "Button")
                .put("GATT_SERVICE_UUID", SERVICE).put("GATT_CHARACTERISTIC_UUID", CHARACTERISTIC)
                .put("GATT_BUTTON_DOWN", "01").put("GATT_BUTTON_UP", "00"));
        host.call("BluetoothModule", "start", config);
        host.call("ServiceManager", "startService");
        // Starting the service again and then repeating start must not leave two copies of the
        // button: the one "00" notify gives a single state 3 event.
        host.call("BluetoothModule", "start", config);
        host.runFor(50);
        radio.notify(BUTTON, "00");
        host.call("ServiceManager", "stopService", (Object) null);
        // After stopService, BUTTON's down value produces no event.
        radio.notify(BUTTON, "01");
        host.runFor(50);
        assertEquals(List.of("BLUETOOTH " + BUTTON + " 3"), events());
    }

    @Test
    public void updateAndDeleteChangeTheRunningSet() throws Exception {
        JSONObject button = new JSONObject().put("address", HEADSET).put("XEVENT_EVENT", "TALK")
                .put("XEVENT_BUTTON_DOWN", "1").put("XEVENT_BUTTON_UP", "0");
        // start with an empty map leaves no buttons running; the key "b" then exists only through
        // updateDeviceConfiguration.
        host.call("BluetoothModule", "start", new JSONObject());
        assertEquals(true, host.call("BluetoothModule", "updateDeviceConfiguration", "b", button).value);
        // A second update of "b" with the same config answers false.
        assertEquals(false, host.call("BluetoothModule", "updateDeviceConfiguration", "b", button).value);
        radio.vendorEvent(HEADSET, "TALK", "1");
        host.runFor(50);
        assertEquals(true, host.call("BluetoothModule", "deleteDeviceConfiguration", "b").value);
        // Deleting "b" again answers false, and the TALK "0" that follows no longer produces an
        // event, so the only event is the earlier down.
        assertEquals(false, host.call("BluetoothModule", "deleteDeviceConfiguration", "b").value);
        radio.vendorEvent(HEADSET, "TALK", "0");
        host.runFor(50);
        assertEquals(List.of("BLUETOOTH " + HEADSET + " 2"), events());
    }
}
