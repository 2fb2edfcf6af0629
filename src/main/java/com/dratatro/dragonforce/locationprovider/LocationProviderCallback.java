/*
 * Receives each location fix a provider delivers, one call per update.
 */
package com.dratatro.dragonforce.locationprovider;

import android.location.Location;

public interface LocationProviderCallback {

    void send(Location location);
}
