/*
 * Exposes push-to-talk to JavaScript: connect and disconnect delegate to the Zello wrapper, while
 * pttDown and pttUp start and stop an outgoing voice message on its session. The inner receiver
 * turns hardware key broadcasts into the same pttDown and pttUp calls; it is handed to Zello,
 * which registers it only while connected.
 */
package com.dratatro.dragonforce;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.zello.channel.sdk.OutgoingVoiceStream;

public class ZelloModule extends PushToTalkModule {
    private final ReactApplicationContext reactContext;
    private final Zello zello;
    /**
     * Holds the outgoing message between pttDown and pttUp; a second pttDown overwrites it.
     */
    private OutgoingVoiceStream stream = null;

    public ZelloModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        zello = new Zello(reactContext, new PTTReceiver());
    }

    @ReactMethod
    public void pttDown() {
        // Before connect there is no session to talk on.
        if (zello.session == null) return;
        stream = zello.session.startVoiceMessage();
    }

    @ReactMethod
    public void pttUp() {
        // A key-up with no message in progress, such as a repeated release, does nothing.
        if (stream == null) {
            return;
        }
        stream.stop();
        // Clearing the field ensures a later pttUp does not stop the same stream twice.
        stream = null;
    }

    @ReactMethod
    public void connect(String network, String appKey, String username, String password, String authToken, Callback callback) {
        Boolean success = zello.establishSession(reactContext, network, appKey, username, password, authToken);
        // The callback receives the boolean from establishSession; the connection result itself
        // arrives as session events.
        callback.invoke(success);
    }

    @ReactMethod
    public void disconnect() {
        Log.d(getName(), "disconnecting");
        zello.disconnect();
    }

    @Override
    public String getName() {
        return "ZelloModule";
    }

    public class PTTReceiver extends BroadcastReceiver {
        /**
         * Last key state seen, set by each recognised broadcast.
         */
        private boolean keyDown = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts whose action is not a known key action resolve to null and are ignored.
            PTTAction pttAction = PTTAction.get(intent.getAction());
            if (pttAction == null) {
                return;
            }

            switch (pttAction) {
                case SONIM_KEY_DOWN:
                    keyDown = true;
                    break;
                case SONIM_KEY_UP:
                    keyDown  = false;
                    break;
            }

            // A down broadcast starts a voice message and an up broadcast stops it; a repeated
            // down calls pttDown again.
            if (keyDown) {
                pttDown();
            } else {
                pttUp();
            }


        }
    }
}
