// Stand-in for the Bugsnag crash reporter: start() records that reporting started; nothing is sent.
package com.bugsnag.android;

import android.content.Context;

public class Bugsnag {
    private static boolean sStarted;

    public static void start(Context context) {
        sStarted = true;
    }
}
