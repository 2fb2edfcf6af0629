/*
 * Single-method callback that reports one Boolean outcome to its caller.
 */
package com.dratatro.dragonforce;

public interface Callback {
    void call(Boolean resolved);
}
