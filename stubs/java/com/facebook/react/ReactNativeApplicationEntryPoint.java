// Stand-in for React Native's ReactNativeApplicationEntryPoint: React Native's native libraries
// can't load here, so there is nothing to load.
package com.facebook.react;

import android.content.Context;

public class ReactNativeApplicationEntryPoint {
    public static void loadReactNative(Context context) {
    }
}
