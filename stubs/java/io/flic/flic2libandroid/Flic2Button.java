// Stand-in for the Flic2 library (io.flic.flic2libandroid), which is not served: a plain device
// stand-in. Only the members the app calls, and press, through which the host presses the button.
package io.flic.flic2libandroid;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/** A button the manager has paired. It reports presses to its listeners while connected. */
public class Flic2Button {
    private final String mBdAddr;
    private final Handler mHandler;
    private final List<Flic2ButtonListener> mListeners = new ArrayList<>();
    private boolean mConnected;
    private long mReadyTimestamp;

    Flic2Button(String bdAddr, Handler handler) {
        mBdAddr = bdAddr;
        mHandler = handler;
    }

    public String getBdAddr() {
        return mBdAddr;
    }

    /** When the button last became ready (ms); 0 before its first connection. */
    public long getReadyTimestamp() {
        return mReadyTimestamp;
    }

    /** The button is in range, so the connection is ready at once. */
    public void connect() {
        mConnected = true;
        mReadyTimestamp = System.currentTimeMillis();
    }

    public void disconnectOrAbortPendingConnection() {
        mConnected = false;
    }

    public void addListener(Flic2ButtonListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Flic2ButtonListener listener) {
        mListeners.remove(listener);
    }

    /** Host: the button is pressed (down) or released; a connected button tells each listener. */
    public void press(boolean down) {
        mHandler.post(() -> {
            if (!mConnected) return;
            long now = System.currentTimeMillis();
            for (Flic2ButtonListener listener : new ArrayList<>(mListeners)) {
                listener.onButtonUpOrDown(this, false, false, now, !down, down);
            }
        });
    }
}
