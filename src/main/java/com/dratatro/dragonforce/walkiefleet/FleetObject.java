/*
 * Holds three public, mutable string identifiers shared by the device and group subclasses.
 */
package com.dratatro.dragonforce.walkiefleet;

public class FleetObject {
    public String id;
    public String remoteId;
    public String userId;

    public FleetObject(String id, String remoteId, String userId) {
        this.id = id;
        this.remoteId = remoteId;
        this.userId = userId;
    }
}
