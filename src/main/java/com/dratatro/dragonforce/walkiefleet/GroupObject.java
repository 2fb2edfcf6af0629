/*
 * Fleet object for a group, adding nothing to FleetObject's three identifiers.
 */
package com.dratatro.dragonforce.walkiefleet;

public class GroupObject extends FleetObject {

    public GroupObject(String id, String remoteId, String userId) {
        super(id, remoteId, userId);
    }

}
