/*
 * Runs the timer, battery and image-metadata modules through AppHost. The host's simulated clock
 * is advanced with runFor, and events are drained with newEvents, which gives only what arrived
 * since the last drain. The timer tests check that repeating timers stop, one-shot timers fire
 * once, and a restart leaves a single loop. The battery tests check the emitted percent and
 * charging state and that there is only one receiver. The EXIF test writes GPS and orientation
 * tags and reads them back.
 */
package com.dratatro.dragonforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;

import com.dratatro.host.AppHost;
import com.dratatro.host.HostSystem;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerBatteryExifTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Counts only "nativeTimerEvent" events whose data is the given timer name, so events from
     * other timers or modules are ignored.
     */
    private static int count(List<ReactContext.Event> events, String data) {
        int n = 0;
        for (ReactContext.Event event : events) if (event.name.equals("nativeTimerEvent") && event.data.equals(data)) n++;
        return n;
    }

    @Test
    public void timersRepeatUntilStoppedAndOneShotFiresOnce() {
        AppHost host = AppHost.start();
        host.call("TimerModule", "startTimerForEvent", "tick", 100);
        host.call("TimerModule", "scheduleOneShotEvent", "once", 50);
        // A 100 ms period over 450 ms gives about four ticks, but the check below asks only for
        // two or more, to allow for thread scheduling; the 50 ms one-shot must fire exactly once.
        host.runFor(450);
        host.call("TimerModule", "stopTimerForEvent", "tick");
        // A tick the timer thread was already sending lands now, before the count.
        host.runFor(50);
        List<ReactContext.Event> events = host.newEvents();
        assertTrue(count(events, "tick") >= 2);
        assertEquals(1, count(events, "once"));
        host.runFor(300);
        // Zero events of any kind over a further 300 ms shows the stopped repeating timer and the
        // finished one-shot both left nothing running.
        assertEquals(0, host.newEvents().size());
    }

    @Test
    public void aRestartDuringTheEmitLeavesOneLoopAndTeardownStopsIt() {
        AppHost host = AppHost.start();
        TimerModule timers = host.module("TimerModule");
        host.call("TimerModule", "startTimerForEvent", "tick", 100);
        // Holding the module's monitor blocks the tick thread in the middle of its first emit, so
        // the restart with a 1000 ms period happens while the old loop is still busy.
        synchronized (timers) {
            // The first tick is emitting (it waits for the module's wake lock) while the timer restarts.
            host.runFor(250);
            host.call("TimerModule", "startTimerForEvent", "tick", 1000);
        }
        host.runFor(500);
        // Only the tick that was held back lands within 500 ms, and the new 1000 ms period has not
        // come round yet, so a count of one means the old loop did not keep ticking next to the
        // new one.
        assertEquals(1, count(host.newEvents(), "tick"));
        // React Native tears the context down.
        timers.invalidate();
        // 1200 ms is longer than the 1000 ms period, so any loop still alive after invalidate
        // would have sent a tick.
        host.runFor(1200);
        assertEquals(0, host.newEvents().size());
    }

    @Test
    public void batterySyncEmitsPercentAndCharging() {
        AppHost host = AppHost.start();
        // Level 45 of scale 50 is reported as 45 / 50 * 100 = 90 percent, and charging on AC gives
        // isCharging true.
        HostSystem.battery(host.app, 45, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        // startSync emits the current state at once, which is why the first drained event already
        // holds it.
        assertEquals(true, host.call("BatteryModule", "startSync").value);
        ReadableMap state = (ReadableMap) host.newEvents().get(0).data;
        assertEquals("BATTERY_STATE", state.getString("type"));
        assertEquals(90.0, state.getMap("payload").getDouble("percent"), 0.001);
        assertTrue(state.getMap("payload").getBoolean("isCharging"));

        HostSystem.battery(host.app, 30, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        host.runFor(50);
        List<ReactContext.Event> events = host.newEvents();
        // The last event is taken because the 50 ms run may deliver more than one state; 30 of 100
        // gives 30 percent, and discharging with no plug gives false.
        ReadableMap payload = ((ReadableMap) events.get(events.size() - 1).data).getMap("payload");
        assertEquals(30.0, payload.getDouble("percent"), 0.001);
        assertEquals(false, payload.getBoolean("isCharging"));
        assertEquals(true, host.call("BatteryModule", "stopSync").value);
    }

    @Test
    public void aSecondStartSyncLeavesOneReceiver() {
        AppHost host = AppHost.start();
        host.call("BatteryModule", "startSync");
        host.call("BatteryModule", "startSync");
        host.runFor(50);
        // Drains the events from the two startSync calls, so the count below covers only the
        // battery change.
        host.newEvents();
        HostSystem.battery(host.app, 30, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        host.runFor(50);
        // One event for one change means the second startSync did not register a second receiver.
        assertEquals(1, host.newEvents().size());
        host.call("BatteryModule", "stopSync");
        HostSystem.battery(host.app, 40, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        host.runFor(50);
        // After stopSync, a battery change produces no event at all.
        assertEquals(0, host.newEvents().size());
    }

    @Test
    public void exifReadsAndWritesGpsAndOrientation() throws Exception {
        AppHost host = AppHost.start();
        File photo = folder.newFile("photo.jpg");
        // Writes a test JPEG with EXIF tags into the file; the Make and ImageWidth values checked
        // below come from it.
        HostSystem.photo(photo);
        ReadableMap exif = (ReadableMap) host.call("ImageMetadataModule", "getExif", photo.getPath()).value;
        assertEquals("HostCamera", exif.getString("Make"));
        assertEquals("16", exif.getString("ImageWidth"));

        assertEquals(true, host.call("ImageMetadataModule", "setGPSAttributes", photo.getPath(), 52.5, -13.25).value);
        // Unlike setGPSAttributes, setOrientationAttributes is given a file URI rather than a
        // plain path.
        assertEquals(true, host.call("ImageMetadataModule", "setOrientationAttributes", photo.toURI().toString(), "6").value);
        exif = (ReadableMap) host.call("ImageMetadataModule", "getExif", photo.getPath()).value;
        // The GPS values are read back as decimal degrees, within 1e-6 of what was written.
        assertEquals(52.5, exif.getDouble("latitude"), 1e-6);
        assertEquals(-13.25, exif.getDouble("longitude"), 1e-6);
        assertEquals("6", exif.getString("Orientation"));
        // Out-of-range coordinates and a URI without a path reject.
        assertEquals("SET_ATTRIBUTES_ERROR", host.call("ImageMetadataModule", "setGPSAttributes", photo.getPath(), 200.0, 0.0).code);
        assertEquals("SET_ATTRIBUTES_ERROR", host.call("ImageMetadataModule", "setOrientationAttributes", "mailto:photo", "6").code);
    }
}
