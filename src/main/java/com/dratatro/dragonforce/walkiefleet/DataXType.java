/*
 * Maps numeric DataX type codes to constants; the codes are sparse, running from 0 up to 255.
 */
package com.dratatro.dragonforce.walkiefleet;

import java.util.HashMap;
import java.util.Map;

public enum DataXType {
    UNKNOWN(0),
    DEVICES(10),
    USERS(11),
    GROUPS(12),
    STATUSES(13),
    PASSWORD(14),
    LOCATION_REQUESTS(15),
    QUERY_AVATAR(20),
    AVATAR_RESPONSE(21),
    QUERY_LOGO(22),
    LOGO_RESPONSE(23),
    MEDIA_CONTROL(25),
    EMERGENCY_PROFILES(30),
    NETWORKS(100),
    NETWORK_SETTINGS(110),
    NEW_NETWORK_SETTINGS(120),
    SERVER_SETTINGS(130),
    COMPOUND(255);

    private static final Map<Integer, DataXType> lookup = new HashMap<Integer, DataXType>();

    static {
        for(DataXType s : values()) {
            lookup.put(s.getType(), s);
        }
    }

    private Integer type;


    private DataXType(Integer type) { this.type = type; }

    public Integer getType() { return type; }

    /**
     * Looks up by exact code; a number with no constant, such as 16, gives null rather than
     * UNKNOWN, even though UNKNOWN exists for code 0.
     */
    public static DataXType get(Integer type) {
        return lookup.get(type);
    }
}
