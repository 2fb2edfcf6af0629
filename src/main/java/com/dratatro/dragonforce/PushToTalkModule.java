/*
 * Abstract React Native module base that takes the application context. It declares shared enums
 * for event kinds, session connection states and channel states for its subclasses.
 */
package com.dratatro.dragonforce;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public abstract class PushToTalkModule extends ReactContextBaseJavaModule {

    public enum EventType {
        SESSION_EVENT,
        CHANNEL_EVENT,
    }

    public enum SessionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        RECONNECTING,
        UNAUTHORIZED,
    }

    public enum ChannelState {
        OPEN,
        STARTING,
        BROADCASTING,
        BUSY,
        ERROR,
    }

    public PushToTalkModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
}
