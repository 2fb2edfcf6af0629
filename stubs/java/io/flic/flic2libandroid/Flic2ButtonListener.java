// Stand-in for the Flic2 library (io.flic.flic2libandroid), which is not served: a plain device
// stand-in. Only the members the app calls.
package io.flic.flic2libandroid;

/** Receives a button's presses and releases. */
public interface Flic2ButtonListener {
    void onButtonUpOrDown(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isUp, boolean isDown);
}
