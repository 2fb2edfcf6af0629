package com.dratatro.dragonforce.walkiefleet;

import java.security.SecureRandom;

/**
 * Random values for the protocol, such as the RTP SSRC.
 */
public class Random {
    private static final SecureRandom random = new SecureRandom();

    /**
     * A value from 1 to Integer.MAX_VALUE.
     */
    public static int nextRandomPositiveInt() {
        return random.nextInt(Integer.MAX_VALUE) + 1;
    }
}
