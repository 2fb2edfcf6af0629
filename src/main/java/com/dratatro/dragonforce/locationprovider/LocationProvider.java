package com.dratatro.dragonforce.locationprovider;

public interface LocationProvider {
    /**
     * Can be called multiple times; only one callback is registered.
     */
    void startListening(LocationProviderCallback callback);

    /**
     * Stops the location updates started by startListening
     */
    void stopListening();
}
