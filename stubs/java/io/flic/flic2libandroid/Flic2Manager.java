// Stand-in for the Flic2 library (io.flic.flic2libandroid), which is not served: a plain device
// stand-in with no buttons in range. Only the members the app calls.
package io.flic.flic2libandroid;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's single manager. No Flic buttons are in range here, so it knows no buttons and a
 * scan completes with a not-found result.
 */
public class Flic2Manager {
    /** onComplete's result when the scan found no button. */
    private static final int RESULT_NO_BUTTON_FOUND = 1;

    private static Flic2Manager sInstance;

    private final Handler mHandler;
    private final List<Flic2Button> mButtons = new ArrayList<>();

    private Flic2Manager(Handler handler) {
        mHandler = handler;
    }

    /** The first call sets the handler that every callback runs on. */
    public static synchronized Flic2Manager initAndGetInstance(Context context, Handler handler) {
        if (sInstance == null) sInstance = new Flic2Manager(handler);
        return sInstance;
    }

    /** The buttons paired through this library; a copy. */
    public List<Flic2Button> getButtons() {
        return new ArrayList<>(mButtons);
    }

    public void startScan(Flic2ScanCallback callback) {
        mHandler.post(() -> callback.onComplete(RESULT_NO_BUTTON_FOUND, 0, null));
    }
}
