/*
 * Maps the numeric login result codes 0 to 7 to constants, with OK as 0 and the rest as failure
 * reasons.
 */
package com.dratatro.dragonforce.walkiefleet;

import java.util.HashMap;
import java.util.Map;

public enum LoginResponseCode {
    OK(0x00),
    INVALID_VERSION(0x01),
    INVALID_PASSWORD(0x02),
    INVALID_LICENSE_EXPIRED(0x03),
    INVALID_LICENSE_EXCEEDED_CLIENTS(0x04),
    DEMO_TIMEOUT(0x05),
    SINGLE_LOGIN(0x06),
    USER_LOCKED(0x07);

    private static final Map<Integer, LoginResponseCode> lookup = new HashMap<Integer, LoginResponseCode>();

    static {
        for(LoginResponseCode s : values()) {
            lookup.put(s.getType(), s);
        }
    }

    private Integer type;


    private LoginResponseCode(Integer type) { this.type = type; }

    public Integer getType() { return type; }

    /**
     * Unknown codes, such as 8, give null, so callers must handle a missing constant before using
     * it, for example to build a LoginError.
     */
    public static LoginResponseCode get(Integer type) {
        return lookup.get(type);
    }
}
