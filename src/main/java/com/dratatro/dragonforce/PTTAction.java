/*
 * Maps each push-to-talk key broadcast action string to an enum constant, filling a static lookup
 * map once at class load so get can resolve an intent's action; unrecognised strings return null.
 */
package com.dratatro.dragonforce;

import java.util.HashMap;
import java.util.Map;

enum PTTAction
{
    SONIM_KEY_DOWN("com.sonim.intent.action.PTT_KEY_DOWN"),
    SONIM_KEY_UP("com.sonim.intent.action.PTT_KEY_UP");

    private String action;

    PTTAction(String value)
    {
        this.action = value;
    }

    public String getAction()
    {
        return this.action;
    }

    private static final Map<String, PTTAction> lookup = new HashMap<String, PTTAction>();

    static
    {
        for(PTTAction pttAction : PTTAction.values())
        {
            lookup.put(pttAction.getAction(), pttAction);
        }
    }

    public static PTTAction get(String action)
    {
        return lookup.get(action);
    }
}
