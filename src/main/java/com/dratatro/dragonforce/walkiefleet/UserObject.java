package com.dratatro.dragonforce.walkiefleet;

public class UserObject extends FleetObject {
    /**
     * Adds nothing to FleetObject. All three strings pass through unchanged and in the same order.
     */
    public UserObject(String access_code, String white_list, String black_list) {
        super(access_code, white_list, black_list);
    }
}
