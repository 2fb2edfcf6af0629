package com.dratatro.dragonforce.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Pair;

/**
 * Owns the dynamic broadcast registration for all supported PTT hardware
 * (Sonim, Samsung XCover, RugGear, Sepura). Forwards key-down / key-up state
 * changes to a {@link Listener}, filtering out repeated states.
 */
public class PTTReceiver extends BroadcastReceiver {
    public interface Listener {
        void pttDown();
        void pttUp();
        void replayLastMessage();
    }

    private final Listener listener;
    private Boolean isKeyDown = null;
    private boolean registered = false;

    public PTTReceiver(Listener listener) {
        this.listener = listener;
    }

    /**
     * Registers all known PTT actions. On API 26+ the exported flag is passed
     * because the receiver listens for broadcasts from other apps.
     */
    public void register(Context context) {
        if (registered) return;
        registered = true;

        IntentFilter filter = new IntentFilter(PTTAction.PTT_EVENT.getAction());
        filter.addAction(PTTAction.SONIM_KEY_DOWN.getAction());
        filter.addAction(PTTAction.SONIM_KEY_UP.getAction());
        filter.addAction(PTTAction.XCOVER_KEY.getAction());
        filter.addAction(PTTAction.RUGGEAR_ANDROID_KEY_DOWN.getAction());
        filter.addAction(PTTAction.RUGGEAR_ANDROID_KEY_UP.getAction());
        filter.addAction(PTTAction.SEPURA_KEY_DOWN.getAction());
        filter.addAction(PTTAction.SEPURA_KEY_UP.getAction());
        filter.addAction(PTTAction.SEPURA_A_UP.getAction());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(this, filter,
                Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        if (!registered) return;
        context.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PTTAction action = PTTAction.get(intent.getAction());
        if (action == null) return;

        // Sepura A is a replay request, not a PTT press, so dispatch
        // immediately without touching isKeyDown.
        if (action == PTTAction.SEPURA_A_UP) {
            listener.replayLastMessage();
            return;
        }

        boolean newKeyDown;
        switch (action) {
            case PTT_EVENT:
                newKeyDown = intent.getIntExtra("ptt", 0) == 1;
                break;
            case RUGGEAR_ANDROID_KEY_UP:
            case SONIM_KEY_UP:
            case SEPURA_KEY_UP:
                newKeyDown = false;
                break;
            case RUGGEAR_ANDROID_KEY_DOWN:
            case SONIM_KEY_DOWN:
            case SEPURA_KEY_DOWN:
                newKeyDown = true;
                break;
            case XCOVER_KEY: {
                Pair<Boolean, Boolean> hardKey = handleXCover(intent);
                if (hardKey == null || !hardKey.first) return;
                newKeyDown = hardKey.second;
                break;
            }
            default:
                return;
        }

        // Only emit when the key state changes, so duplicate broadcasts don't
        // trigger duplicate calls downstream.
        if (isKeyDown == null || isKeyDown != newKeyDown) {
            isKeyDown = newKeyDown;
            if (newKeyDown) listener.pttDown();
            else listener.pttUp();
        }
    }

    /** Returns (handled, isPress) or null if the report should be ignored. */
    private Pair<Boolean, Boolean> handleXCover(Intent intent) {
        int keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 0);
        if (keyCode != 1015 && keyCode != 1079) return null;

        switch (intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 0)) {
            case 1: return new Pair<>(true, true);
            case 2: return new Pair<>(true, false);
            default: return new Pair<>(false, false);
        }
    }
}
