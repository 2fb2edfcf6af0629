/*
 * Streams device location to a callback through the Google Play services fused provider. The first
 * startListening builds a one-second, high-accuracy request and a callback wrapper, and both are
 * kept for the object's lifetime. Each start removes that wrapper's updates and requests again
 * only once removal completes, so repeated starts leave one registration. stopListening removes
 * the same wrapper.
 */
package com.dratatro.dragonforce.locationprovider;

import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class FusedLocationProvider implements LocationProvider{
    private static final String TAG = "FusedLocationProvider";
    private final FusedLocationProviderClient mFusedLocationClient;

    public FusedLocationProvider(ReactApplicationContext context) {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    private LocationRequest mLocationRequest;
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private LocationCallback mLocationCallback;
    private void createLocationCallback(final LocationProviderCallback callback) {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the last fix of each batched result is forwarded.
                Location location= locationResult.getLastLocation();
                callback.send(location);
            }
        };
    }

    @Override
    public void startListening(final LocationProviderCallback callback) {
        // The wrapper is built on the first call only, so a callback passed to later calls is
        // ignored and the first one keeps receiving fixes.
        if (mLocationCallback == null) {
            createLocationCallback(callback);
            createLocationRequest();
        }

        // Remove any previous updates before requesting new ones
        synchronized (mFusedLocationClient) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            try {
                                // Runs inside the completion listener so the pending removal
                                // cannot undo the new request; updates arrive on the looper of the
                                // thread running this listener. A missing location permission
                                // shows up here as a SecurityException, which is only logged.
                                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                            } catch (SecurityException security) {
                                Log.e(TAG, security.getMessage());
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    });
        }
    }

    @Override
    public void stopListening() {
        if (mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }
}
