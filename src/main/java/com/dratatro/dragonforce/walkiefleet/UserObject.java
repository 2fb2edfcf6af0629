/*
 * FleetObject subtype that passes its three identifiers unchanged to the FleetObject constructor.
 */
package com.dratatro.dragonforce.walkiefleet;

public class UserObject extends FleetObject {
    public UserObject(String id, String remoteId, String userId) {
        super(id, remoteId, userId);
    }
}
