/*
 * Fills a fixed-length buffer with characters picked at random from a symbol set and returns them
 * as a new String. The constructors chain down to the three-argument one, which checks its
 * arguments. The buffer is allocated once and overwritten on every call.
 */
package com.dratatro.dragonforce;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Random string generator
 */

public class RandomString {
    /*
     * Generate a random string.
     */
    public String nextString() {
        // Each position picks an index in [0, symbols.length), so a 62-symbol alphabet gives each
        // character a one-in-62 chance.
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        // new String copies buf, so later calls do not change strings already returned.
        return new String(buf);
    }

    private static final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String lower = upper.toLowerCase(Locale.ROOT);
    private static final String digits = "0123456789";
    /**
     * Uppercase, lowercase and digits: 26 + 26 + 10 = 62 symbols.
     */
    private static final String alphanum = upper + lower + digits;

    private final Random random;

    private final char[] symbols;

    private final char[] buf;

    public RandomString(int length, Random random, String symbols) {
        // Rejects a length below 1, and a symbol set with fewer than two characters, which could
        // never vary.
        if (length < 1) throw new IllegalArgumentException();
        if (symbols.length() < 2) throw new IllegalArgumentException();
        this.random = Objects.requireNonNull(random);
        this.symbols = symbols.toCharArray();
        this.buf = new char[length];
    }

    /**
     * Create an alphanumeric string generator.
     */
    public RandomString(int length, Random random) {
        this(length, random, alphanum);
    }

    /**
     * Create an alphanumeric strings from a secure generator.
     */
    public RandomString(int length) {
        // Uses a new SecureRandom as the source for the alphanumeric alphabet.
        this(length, new SecureRandom());
    }
}
