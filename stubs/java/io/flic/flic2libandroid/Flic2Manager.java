// Stand-in for the Flic2 library (io.flic.flic2libandroid), which is not served: a plain device
// stand-in. Only the members the app calls, and placeButton, through which the host puts a button in
// range.
package io.flic.flic2libandroid;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's single manager, one for each application. A scan pairs the first button in range
 * that it does not know yet; with none, it completes with a not-found result.
 */
public class Flic2Manager {
    private static final int RESULT_SUCCESS = 0;
    /** onComplete's result when the scan found no button. */
    private static final int RESULT_NO_BUTTON_FOUND = 1;

    private static Flic2Manager sInstance;

    private final Context mApplication;
    private final Handler mHandler;
    private final List<Flic2Button> mButtons = new ArrayList<>();
    private final List<String> mInRange = new ArrayList<>();

    private Flic2Manager(Context application, Handler handler) {
        mApplication = application;
        mHandler = handler;
    }

    /** The application's first call sets the handler that every callback runs on. */
    public static synchronized Flic2Manager initAndGetInstance(Context context, Handler handler) {
        if (sInstance == null || sInstance.mApplication != context.getApplicationContext()) {
            sInstance = new Flic2Manager(context.getApplicationContext(), handler);
        }
        return sInstance;
    }

    /** The buttons paired through this library; a copy. */
    public List<Flic2Button> getButtons() {
        return new ArrayList<>(mButtons);
    }

    public void startScan(Flic2ScanCallback callback) {
        mHandler.post(() -> {
            for (String bdAddr : mInRange) {
                Flic2Button known = find(bdAddr);
                if (known != null) {
                    callback.onDiscoveredAlreadyPairedButton(known);
                    continue;
                }
                callback.onDiscovered(bdAddr);
                callback.onConnected();
                Flic2Button button = new Flic2Button(bdAddr, mHandler);
                mButtons.add(button);
                callback.onComplete(RESULT_SUCCESS, 0, button);
                return;
            }
            callback.onComplete(RESULT_NO_BUTTON_FOUND, 0, null);
        });
    }

    private Flic2Button find(String bdAddr) {
        for (Flic2Button button : mButtons) {
            if (button.getBdAddr().equals(bdAddr)) return button;
        }
        return null;
    }

    /** Host: a button at bdAddr comes in range. */
    public void placeButton(String bdAddr) {
        if (!mInRange.contains(bdAddr)) mInRange.add(bdAddr);
    }
}
