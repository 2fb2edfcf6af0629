/*
 * Exposes the WalkieFleet push-to-talk session to React Native. Its @ReactMethod calls forward to
 * a WalkieFleetManager built in the constructor, which owns the session and emits its events back
 * to JavaScript, and the module also acts as the listener handed to that manager's PTTReceiver.
 */
package com.dratatro.dragonforce.ptt;

import android.util.Log;

import com.dratatro.dragonforce.Callback;
import com.dratatro.dragonforce.PushToTalkModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

public class WalkieFleetModule extends PushToTalkModule implements PTTReceiver.Listener {
    private final ReactApplicationContext reactContext;
    private final WalkieFleetManager walkieFleet;

    /**
     * Set by the constructor to the newest module; a second construction logs an error but still
     * replaces the reference.
     */
    public static WalkieFleetModule instance;

    /**
     * Both listener methods only log; WalkieFleetManager emits events without checking them.
     */
    @ReactMethod
    public void addListener(String eventName) {
        Log.d(getName(), String.format("Added listener for \"%s\"", eventName));
    }

    @ReactMethod
    public void removeListeners(double count) {
        Log.d(getName(), String.valueOf(count));
    }

    public WalkieFleetModule(ReactApplicationContext reactContext) {
        super(reactContext);
        if (instance != null) {
            Log.e(getName(), "Instance already exists");
        }
        instance = this;
        this.reactContext = reactContext;
        this.walkieFleet = new WalkieFleetManager(reactContext, new PTTReceiver(this));
    }

    @Override
    public String getName() {
        return "WalkieFleetModule";
    }

    @Override
    @ReactMethod
    public void pttDown() {
        walkieFleet.startVoiceMessage();
    }

    @Override
    @ReactMethod
    public void pttUp() {
        walkieFleet.stopVoiceMessage();
    }

    @Override
    public void replayLastMessage() {
        walkieFleet.replayLastMessage();
    }

    @ReactMethod
    public void connect(String serverPath, String username, String password, Promise promise) {
        // The promise resolves with the callback's ok value when the session invokes the callback,
        // and this method never rejects it.
        Callback callback = ok -> {
            Log.d(getName(), "connect\t" + ok);
            promise.resolve(ok);
        };
        this.walkieFleet.establishSession(serverPath, username, password, callback);
    }

    @ReactMethod
    public void disconnect(String tag, Promise promise) {
        Log.d(getName(), "walkiefleet::disconnect\tSTART");
        this.walkieFleet.disconnect();
        // Resolves true right after the disconnect request, without waiting for onDisconnected to
        // emit the new state.
        promise.resolve(true);
    }

    @ReactMethod
    public void setChannel(String channel, Promise promise) {
        Log.d(getName(), "walkiefleet::setChannel\t" + channel);
        this.walkieFleet.setChannel(channel);
        // Resolves true once the request is passed on; the channel result is reported separately
        // as the CHANNEL_EVENT from onChannelStatusUpdate.
        promise.resolve(true);
    }

}
