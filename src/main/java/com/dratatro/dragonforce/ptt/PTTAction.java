/*
 * Maps the broadcast intent action strings of supported push-to-talk hardware, and this app's own
 * event, to enum constants.
 */
package com.dratatro.dragonforce.ptt;

import java.util.HashMap;
import java.util.Map;

public enum PTTAction {
    PTT_EVENT("com.dratatro.dragonforce.PTT_EVENT"),
    SONIM_KEY_DOWN("com.sonim.intent.action.PTT_KEY_DOWN"),
    SONIM_KEY_UP("com.sonim.intent.action.PTT_KEY_UP"),
    XCOVER_KEY("com.samsung.android.knox.intent.action.HARD_KEY_REPORT"),
    RUGGEAR_ANDROID_KEY_DOWN("android.intent.action.PTT.down"),
    RUGGEAR_ANDROID_KEY_UP("android.intent.action.PTT.up"),
    SEPURA_KEY_DOWN("com.sepura.intent.action.PTT.down"),
    SEPURA_KEY_UP("com.sepura.intent.action.PTT.up"),
    SEPURA_A_UP("com.sepura.intent.action.A.up");

    /**
     * Built once from every constant so that get() resolves an action string with one map lookup;
     * an unknown or null action returns null.
     */
    private static final Map<String, PTTAction> lookup = new HashMap<>();
    static {
        for (PTTAction p : PTTAction.values()) {
            lookup.put(p.getAction(), p);
        }
    }

    private String action;

    PTTAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public static PTTAction get(String action) {
        return lookup.get(action);
    }
}
