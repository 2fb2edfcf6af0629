/*
 * Host-side piece, not part of the app: plays the phone's hardware for the console and the tests.
 * Audio devices are plugged in and out through Robolectric's AudioManager (which tells the app's
 * AudioDeviceCallbacks), GPS fixes arrive through its LocationManager, and the location providers
 * are turned on or off (which broadcasts PROVIDERS_CHANGED).
 */
package com.dratatro.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.SystemClock;

import org.json.JSONObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

public final class HostDevices {
    private static final Map<String, AudioDeviceInfo> sPlugged = new HashMap<>();
    private static int sNextId = 100;

    private HostDevices() {
    }

    /**
     * Plugs in an audio device given as the app's device map: {type, address, name, isSink}. A sink
     * is an output the platform also offers for communication; otherwise it is an input.
     */
    public static AudioDeviceInfo plugAudio(Context context, JSONObject json) {
        boolean sink = json.optBoolean("isSink", true);
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(json.optInt("type")).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        if (!sink) {
            ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(json.optInt("type")));
        }
        ReflectionHelpers.setField(port, "mAddress", json.optString("address"));
        ReflectionHelpers.setField(port, "mName", json.optString("name"));
        ReflectionHelpers.setField(port, "mRole", sink ? AudioPort.ROLE_SINK : AudioPort.ROLE_SOURCE);
        // Each port has its own handle: devices are told apart by it.
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", sNextId++);
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        sPlugged.put(key(json), device);
        if (sink) {
            audio.addOutputDevice(device, false);
            audio.addAvailableCommunicationDevice(device, true);
        } else {
            audio.addInputDevice(device, true);
        }
        return device;
    }

    /** Unplugs the device with that type and address. */
    public static void unplugAudio(Context context, JSONObject json) {
        AudioDeviceInfo device = sPlugged.remove(key(json));
        if (device == null) throw new IllegalArgumentException("No such device " + json);
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        if (device.isSink()) {
            audio.removeOutputDevice(device, false);
            audio.removeAvailableCommunicationDevice(device, true);
        } else {
            audio.removeInputDevice(device, true);
        }
    }

    private static String key(JSONObject json) {
        return json.optInt("type") + "/" + json.optString("address") + "/" + json.optBoolean("isSink", true);
    }

    /** A GPS fix, stamped now. */
    public static void gpsFix(Context context, double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Turns the GPS and network location providers on or off together. */
    public static void locationProviders(Context context, boolean on) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }
}
