// Stand-in for the Flic2 library (io.flic.flic2libandroid), which is not served: a plain device
// stand-in with no buttons in range. Only the members the app calls.
package io.flic.flic2libandroid;

import java.util.ArrayList;
import java.util.List;

/**
 * A button the manager knows. With no buttons in range the manager never creates one, so a button
 * here never connects and never reports a press.
 */
public class Flic2Button {
    private final String mBdAddr;
    private final List<Flic2ButtonListener> mListeners = new ArrayList<>();

    Flic2Button(String bdAddr) {
        mBdAddr = bdAddr;
    }

    public String getBdAddr() {
        return mBdAddr;
    }

    /** When the button last became ready; 0 as it never does. */
    public long getReadyTimestamp() {
        return 0;
    }

    /** Nothing is in range to connect to. */
    public void connect() {
    }

    public void disconnectOrAbortPendingConnection() {
    }

    public void addListener(Flic2ButtonListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Flic2ButtonListener listener) {
        mListeners.remove(listener);
    }
}
