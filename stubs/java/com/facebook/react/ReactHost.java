// Stand-in for React Native's ReactHost: owns the one React context and the native modules, and
// hands the activity's lifecycle and events to them.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public interface ReactHost {
    /** Creates the context and every package's modules, once. */
    void start();

    ReactContext getCurrentReactContext();

    List<NativeModule> getNativeModules();

    void onHostResume(Activity activity);

    void onHostDestroy(Activity activity);

    void onNewIntent(Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
