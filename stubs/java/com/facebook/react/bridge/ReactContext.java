// Stand-in for React Native's ReactContext: there is no JS engine here, so events that modules emit
// to JavaScript are recorded (and the host prints them), and activity events are handed to the
// registered listeners.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /** An event emitted to JavaScript through RCTDeviceEventEmitter. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final List<Event> mEvents = Collections.synchronizedList(new ArrayList<>());
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter =
            (eventName, data) -> mEvents.add(new Event(eventName, data));
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    /** Every event emitted so far, in order. */
    public List<Event> getEmittedEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return (T) mEmitter;
        }
        // Only the device event emitter is served; any other JS module interface throws here,
        // where React Native returns a JavaScript module proxy.
        throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }

    public boolean hasActiveReactInstance() {
        // Fixed true here; React Native checks for a running JS instance.
        return true;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public void onHostResume(Activity activity) {
        // Only records the activity; this stub keeps no lifecycle listeners, which React Native
        // notifies here.
        mCurrentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy() {
        mCurrentActivity = new WeakReference<>(null);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.remove(listener);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** Starts the activity from the current activity; false when there is none. */
    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return false;
        }
        activity.startActivityForResult(intent, code, bundle);
        return true;
    }
}
