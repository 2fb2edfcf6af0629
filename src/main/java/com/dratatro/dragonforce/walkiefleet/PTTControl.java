/*
 * Maps push-to-talk action codes to constants; the group begin, pressed, released and end codes
 * are the private ones plus 4.
 */
package com.dratatro.dragonforce.walkiefleet;

import java.util.HashMap;
import java.util.Map;

public enum PTTControl {
    VOICE_PRIVATE_BEGIN(0x00),
    VOICE_PRIVATE_PRESSED(0x01),
    VOICE_PRIVATE_RELEASED(0x02),
    VOICE_PRIVATE_END(0x03),
    VOICE_GROUP_BEGIN(0x04 ),
    VOICE_GROUP_PRESSED(0x05 ),
    VOICE_GROUP_RELEASED(0x06 ),
    VOICE_GROUP_END(0x07 ),
    VOICE_PRIVATE_ENTER(0x09 ),
    VOICE_GROUP_ENTER(0x0a ),
    ;

    private static final Map<Integer, PTTControl> lookup = new HashMap<Integer, PTTControl>();

    static {
        for(PTTControl s : values()) {
            lookup.put(s.getAction(), s);
        }
    }

    private Integer action;

    private PTTControl(Integer action) { this.action = action; }

    public Integer getAction() { return action; }

    /**
     * The codes skip 0x08, so that value, like any other without a constant, gives null.
     */
    public static PTTControl get(Integer action) {
        return lookup.get(action);
    }
}
