/*
 * Streams fixes from the platform GPS provider to a callback, at most once a second with no
 * minimum distance, delivered on the main thread.
 */
package com.dratatro.dragonforce.locationprovider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;

public class GPSLocationProvider implements LocationProvider {
    private static final String TAG = "GPSLocationProvider";
    protected final LocationManager mLocationManager;

    public GPSLocationProvider(ReactApplicationContext context) {
        this.mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private LocationListener mLocationListener;
    private void createLocationCallback(final LocationProviderCallback callback) {
        mLocationListener = location -> callback.send(location);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void startListening(final LocationProviderCallback callback) {
        // The listener wraps the callback from the first call only; later callbacks are ignored
        // and the same listener is registered again.
        if (mLocationListener == null) {
            createLocationCallback(callback);
        }

        synchronized (mLocationManager) {
            // Needs location permission at runtime, which the lint suppression does not check;
            // without it this call throws SecurityException.
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000, // minimum time between updates in milliseconds
                    0, // minimum distance between updates in meters
                    mLocationListener, Looper.getMainLooper());
        }
    }

    @Override
    public void stopListening() {
        if (mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }
}
