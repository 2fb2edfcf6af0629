/*
 * Fleet object for a device, adding nothing to FleetObject's three identifiers.
 */
package com.dratatro.dragonforce.walkiefleet;

public class DeviceObject extends FleetObject {

    public DeviceObject(String id, String remoteId, String userId) {
        super(id, remoteId, userId);
    }

}
