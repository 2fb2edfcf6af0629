/*
 * Drives the location module through AppHost with simulated GPS fixes and provider switches,
 * reading what it sends as deviceLocationReceived events and which update listeners it holds on
 * the location manager. With a one-second interval it tracks continuously, filtering fixes by
 * accuracy and distance. With a one-minute interval it listens in windows that close once a good
 * enough fix arrives.
 */
package com.dratatro.dragonforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.dratatro.host.AppHost;
import com.dratatro.host.HostDevices;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationModuleTest {
    private AppHost host;

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Advances one second so the interval has passed, drops older events, posts a fix at the given
     * latitude with a fixed longitude, then runs 50 ms and returns only the events that fix
     * raised.
     */
    private List<ReactContext.Event> fix(double lat, float accuracy) {
        host.runFor(1000);
        host.newEvents();
        HostDevices.gpsFix(host.app, lat, 18.0686, accuracy);
        host.runFor(50);
        return host.newEvents();
    }

    /**
     * Fails unless the event is a location event, then gives its accuracy.
     */
    private static double accuracyOf(ReactContext.Event event) {
        assertEquals("deviceLocationReceived", event.name);
        return ((ReadableMap) event.data).getDouble("accuracy");
    }

    @Test
    public void continuousTrackingSendsGpsFixesAndStops() throws Exception {
        host = AppHost.start();
        // No Play services here: the package gave the module the GPS provider.
        AppHost.Result started = host.call("DeviceLocationModule", "startLocationTracking", new JSONObject("{\"interval\":1000}"), null);
        // startLocationTracking answers through exactly one callback.
        assertEquals(1, started.callbacks.size());
        List<ReactContext.Event> events = fix(59.3293, 8);
        assertEquals(1, events.size());
        ReadableMap sent = (ReadableMap) events.get(0).data;
        assertEquals(59.3293, sent.getDouble("lat"), 1e-9);
        assertEquals(8, sent.getDouble("accuracy"), 1e-9);
        // Worse than 200 m: dropped. Within 3 m and no better: dropped. Moved on: sent.
        assertTrue(fix(59.3303, 500).isEmpty());
        // From 59.3293 to 59.32931 is about 1.1 m north at the same 8 m accuracy; 59.3303 is about
        // 110 m away from the last sent fix.
        assertTrue(fix(59.32931, 8).isEmpty());
        assertEquals(6, accuracyOf(fix(59.3303, 6).get(0)), 0);
        // Location off: the accuracy -1 marker.
        HostDevices.locationProviders(host.app, false);
        host.runFor(100);
        assertEquals(-1, accuracyOf(host.newEvents().get(0)), 0);
        HostDevices.locationProviders(host.app, true);

        assertEquals(1, host.call("DeviceLocationModule", "stopLocationTracking", (Object) null).callbacks.size());
        // After stopping, no update listener is left registered.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void periodicTrackingListensInWindows() throws Exception {
        host = AppHost.start();
        host.call("DeviceLocationModule", "startLocationTracking", new JSONObject("{\"interval\":60000}"), null);
        // The first window opens at once; a fix of the preferred accuracy is sent and closes it.
        assertEquals(1, locationManager().getLocationUpdateListeners().size());
        assertEquals(3, accuracyOf(fix(59.3293, 3).get(0)), 0);
        // Sending the 3 m fix removed the listener.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        // With no window open, a fix about 1.1 km away sends nothing.
        assertTrue(fix(59.3393, 3).isEmpty());
        // A check-in while the cycle runs leaves it alone: no window opens before the next tick.
        host.call("DeviceLocationModule", "checkInLocation");
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        // Stops the cycle so no window opens after the test ends.
        host.call("DeviceLocationModule", "stopLocationTracking", (Object) null);
    }
}
