/*
 * Supplies React Native with a single location module, whose location provider is picked once,
 * when the package builds its modules.
 */
package com.dratatro.dragonforce;

import com.dratatro.dragonforce.locationprovider.FusedLocationProvider;
import com.dratatro.dragonforce.locationprovider.GPSLocationProvider;
import com.dratatro.dragonforce.locationprovider.LocationProvider;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Collections;
import java.util.List;

public class DeviceLocationPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The fused provider needs Google Play services; without them the GPS provider serves.
        boolean playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(reactContext)
                == ConnectionResult.SUCCESS;
        LocationProvider provider = playServices
                ? new FusedLocationProvider(reactContext)
                : new GPSLocationProvider(reactContext);
        // The check runs only here, so if Play services become available or unavailable later, the
        // module keeps its first provider until the modules are created again.
        return Collections.singletonList(new DeviceLocationModule(reactContext, provider));
    }
}
