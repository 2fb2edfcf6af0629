/*
 * Drives the audio manager module through an AppHost whose service is started and which has three
 * audio devices plugged in. One test starts the module with a communication device and a gain,
 * then checks the stored configuration, the AudioManager's communication device, each device
 * setter and both amplifier setters. The other follows DEVICE_SYNC events from startSync through
 * one plug and one unplug, and checks that none arrive after stopSync.
 */
package com.dratatro.dragonforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.dratatro.host.AppHost;
import com.dratatro.host.HostDevices;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerModuleTest {
    private static final String MODULE = "AudioManagerModule";
    /**
     * Only HEADSET carries an address, so it alone can be matched on the AudioManager by address,
     * and changing that address gives a device the AudioManager does not list.
     */
    private static final String HEADSET = "{\"type\":7,\"address\":\"AA:BB:CC:00:11:22\",\"name\":\"Headset\",\"isSink\":true,\"isSource\":false}";
    private static final String MIC = "{\"type\":15,\"address\":\"\",\"name\":\"Mic\",\"isSink\":false,\"isSource\":true}";
    private static final String SPEAKER = "{\"type\":2,\"address\":\"\",\"name\":\"Speaker\",\"isSink\":true,\"isSource\":false}";

    /**
     * The service is started before any device is plugged, so every test begins with these three
     * devices listed.
     */
    private static AppHost startWithService() throws Exception {
        AppHost host = AppHost.start();
        host.call("ServiceManager", "startService");
        for (String device : new String[] {HEADSET, MIC, SPEAKER}) {
            HostDevices.plugAudio(host.app, new JSONObject(device));
        }
        return host;
    }

    private static ReadableMap config(AppHost host) {
        return (ReadableMap) host.call(MODULE, "getConfiguration").value;
    }

    @Test
    public void startStoresTheConfigAndRoutesToListedDevices() throws Exception {
        AppHost host = startWithService();
        // The start config gives only communication and gainAmplifier, yet input comes back as
        // "Built-in Microphone", a name none of the plugged devices has; the module fills in
        // fields the config leaves out.
        host.call(MODULE, "start", new JSONObject("{\"communication\":" + HEADSET + ",\"gainAmplifier\":3}"));
        assertEquals("Headset", config(host).getMap("communication").getString("name"));
        assertEquals("Built-in Microphone", config(host).getMap("input").getString("name"));
        assertEquals(3, config(host).getInt("gainAmplifier"));
        // The configured headset, once listed, became the communication device.
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("AA:BB:CC:00:11:22", audio.getCommunicationDevice().getAddress());

        assertEquals(true, host.call(MODULE, "setInputDevice", new JSONObject(MIC)).value);
        assertEquals(true, host.call(MODULE, "setOutputDevice", new JSONObject(SPEAKER)).value);
        assertEquals(true, host.call(MODULE, "setCommunicationDevice", new JSONObject(HEADSET)).value);
        // A device the AudioManager does not list is refused.
        assertEquals(false, host.call(MODULE, "setOutputDevice", new JSONObject(HEADSET.replace("AA:", "EE:"))).value);
        assertEquals(true, host.call(MODULE, "setGainAmplifier", 7).value);
        assertEquals(true, host.call(MODULE, "setVolumeAmplifier", 9).value);
        ReadableMap stored = config(host);
        assertEquals("Mic", stored.getMap("input").getString("name"));
        assertEquals("Speaker", stored.getMap("output").getString("name"));
        assertEquals(7, stored.getInt("gainAmplifier"));
        assertEquals(9, stored.getInt("volumeAmplifier"));
    }

    /**
     * Checks that the event is DEVICE_SYNC and returns its type plus the name of the last device
     * in its payload, for example "DEVICES_ADDED Headset".
     */
    private static String syncType(ReactContext.Event event) {
        assertEquals("DEVICE_SYNC", event.name);
        List<?> payload = payload(event);
        return ((ReadableMap) event.data).getString("type") + " " + ((Map<?, ?>) payload.get(payload.size() - 1)).get("name");
    }

    private static List<?> payload(ReactContext.Event event) {
        return (List<?>) ((ReadableMap) event.data).toHashMap().get("payload");
    }

    @Test
    public void syncReportsDevicesAddedAndRemovedUntilStopped() throws Exception {
        AppHost host = startWithService();
        // Draining events here leaves only what startSync sends in the next list.
        host.newEvents();
        host.call(MODULE, "startSync");
        List<ReactContext.Event> events = host.newEvents();
        // The first sync reports the devices already present: the last payload entry is Headset
        // and the first is "Built-in Audio".
        assertEquals("DEVICES_ADDED Headset", syncType(events.get(events.size() - 1)));
        assertEquals("Built-in Audio", ((Map<?, ?>) payload(events.get(events.size() - 1)).get(0)).get("name"));

        String speaker = "{\"type\":8,\"address\":\"DD:EE:FF:00:11:22\",\"name\":\"BT speaker\",\"isSink\":true}";
        HostDevices.plugAudio(host.app, new JSONObject(speaker));
        // Each plug and each unplug after startSync gives its own event, so index 0 is that change
        // alone.
        assertEquals("DEVICES_ADDED BT speaker", syncType(host.newEvents().get(0)));
        HostDevices.unplugAudio(host.app, new JSONObject(speaker));
        assertEquals("DEVICES_REMOVED BT speaker", syncType(host.newEvents().get(0)));

        // Once sync has stopped, a further plug produces no event at all.
        host.call(MODULE, "stopSync");
        HostDevices.plugAudio(host.app, new JSONObject(speaker));
        assertTrue(host.newEvents().isEmpty());
    }
}
