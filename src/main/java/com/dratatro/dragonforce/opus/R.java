package com.dratatro.dragonforce.opus;

/**
 * Empty placeholder R class; this module defines no resources.
 */
public final class R {
    private R() {
    }
}
