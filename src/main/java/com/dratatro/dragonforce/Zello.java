/*
 * Turns Zello SDK session callbacks into React Native device events. establishSession builds a
 * session, installs this object as its listener and starts connecting; each callback then logs and
 * emits either a SESSION_EVENT or a CHANNEL_EVENT map built by Utils. The push-to-talk key
 * receiver passed in at construction is registered when a connection succeeds and unregistered
 * when it drops, with a flag keeping those two calls paired. The public session field is shared
 * with the owning module, which reads it to start outgoing voice messages.
 */
package com.dratatro.dragonforce;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.util.Log;

import com.dratatro.dragonforce.PushToTalkModule.ChannelState;
import com.dratatro.dragonforce.PushToTalkModule.EventType;
import com.dratatro.dragonforce.PushToTalkModule.SessionState;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zello.channel.sdk.ChannelFeature;
import com.zello.channel.sdk.ImageInfo;
import com.zello.channel.sdk.IncomingVoiceConfiguration;
import com.zello.channel.sdk.IncomingVoiceStream;
import com.zello.channel.sdk.IncomingVoiceStreamInfo;
import com.zello.channel.sdk.InformationalError;
import com.zello.channel.sdk.Location;
import com.zello.channel.sdk.OutgoingVoiceStream;
import com.zello.channel.sdk.OutgoingVoiceStreamError;
import com.zello.channel.sdk.ReconnectReason;
import com.zello.channel.sdk.Session;
import com.zello.channel.sdk.SessionConnectError;
import com.zello.channel.sdk.SessionListener;

import java.util.EnumSet;

class Zello implements SessionListener {
    /**
     * Null until establishSession runs; each call replaces it with a newly built session.
     */
    public Session session = null;
    private BroadcastReceiver broadcastReceiver;
    private final ReactApplicationContext reactContext;
    /**
     * Records whether broadcastReceiver is currently registered with reactContext, so registration
     * happens at most once per connection and unregisterReceiver, which Android rejects for a
     * receiver that is not registered, is only called after a registration.
     */
    private Boolean registeredBroadcastReceiver = false;

    public Zello(ReactApplicationContext reactContext, BroadcastReceiver broadcastReceiver) {
        this.reactContext = reactContext;
        this.broadcastReceiver = broadcastReceiver;
    }

    /**
     * Event names come from the enum's toString, so JavaScript listeners must subscribe under
     * those exact names.
     */
    private void emit(EventType type, WritableMap data) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(type.toString(), data);
    }

    /**
     * The boolean returned is whatever session.connect() reports; whether the connection actually
     * succeeds arrives later through onConnectSucceeded or onConnectFailed.
     */
    public Boolean establishSession(ReactApplicationContext context, String network, String appKey, String username, String password, String authToken) {
        session = new Session.Builder(context, network, appKey, authToken).
                setUsername(username, password) .
                build();

        // The listener is attached before connect so that callbacks raised during connection,
        // starting with onConnectStarted, reach this object.
        session.setSessionListener(this);

        return session.connect();
    }

    public void disconnect() {
        Log.d(getName(), "disconnecting");
        // Before establishSession there is no session to end.
        if (session == null) return;
        session.disconnect();
    }

    // SessionListener methods

    @Override
    public void onConnectStarted(Session session) {
        Log.d(getName(), "Started connecting");
        WritableMap map = Utils.createSessionMessage(SessionState.CONNECTING, session);
        emit(EventType.SESSION_EVENT, map);
    }

    @Override
    public void onChannelStatusUpdate(Session session) {
        Log.d(getName(), "Status updated");
        WritableMap map = Utils.createChannelMessage(ChannelState.OPEN, session);
        // Channel capabilities are added as three booleans; for example, a channel supporting only
        // text messages yields TEXT_MESSAGES true and IMAGE_MESSAGES and LOCATION_MESSAGES false.
        EnumSet<ChannelFeature> channelFeatures = session.getChannelFeatures();
        map.putBoolean("IMAGE_MESSAGES", channelFeatures.contains(ChannelFeature.ImageMessages));
        map.putBoolean("TEXT_MESSAGES", channelFeatures.contains(ChannelFeature.TextMessages));
        map.putBoolean("LOCATION_MESSAGES", channelFeatures.contains(ChannelFeature.LocationMessages));

        emit(EventType.CHANNEL_EVENT, map);
    }

    @Override
    public void onConnectFailed(Session session, SessionConnectError sessionConnectError) {
        Log.e(getName(), "onConnectFailed");
        Log.e(getName(), sessionConnectError.toString());

        // Any failure is reported as DISCONNECTED except BAD_CREDENTIALS, which becomes
        // UNAUTHORIZED; both carry the error text and code string.
        SessionState errorState = SessionState.DISCONNECTED;

        if (sessionConnectError.getCode() == SessionConnectError.Code.BAD_CREDENTIALS) {
            errorState = SessionState.UNAUTHORIZED;
        }

        WritableMap map = Utils.createSessionMessage(errorState, session);
        map.putString("error", sessionConnectError.toString());
        map.putString("code", sessionConnectError.getCode().toString());
        emit(EventType.SESSION_EVENT, map);
    }

    @Override
    public void onConnectSucceeded(Session session) {
        Log.d(getName(), "Connect Succeeded");
        // Hardware key broadcasts are only listened for once a session is connected, since
        // pressing the key needs a session to talk on.
        registerBroadcastReceiver();
        WritableMap map = Utils.createSessionMessage(SessionState.CONNECTED, session);
        emit(EventType.SESSION_EVENT, map);
    }

    private void registerBroadcastReceiver() {
        if (registeredBroadcastReceiver) {
            return;
        }

        // The flag is set before registration, so a second successful connect returns early
        // instead of registering the same receiver again.
        registeredBroadcastReceiver = true;

        // One filter covers both the key-down and key-up actions, so the single receiver sees both
        // halves of a press.
        IntentFilter filter = new IntentFilter(PTTAction.SONIM_KEY_DOWN.getAction());

        filter.addAction(PTTAction.SONIM_KEY_UP.getAction());
        reactContext.registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.d(getName(), "Connection Disconnected");
        // Unregistering clears the flag, so a later successful reconnect registers the receiver
        // again.
        unregisterBroadcastReceiver();
        WritableMap map = Utils.createSessionMessage(SessionState.DISCONNECTED, session);
        emit(EventType.SESSION_EVENT, map);
    }


    private void unregisterBroadcastReceiver() {
        if (!registeredBroadcastReceiver) {
            return;
        }

        reactContext.unregisterReceiver(broadcastReceiver);
        registeredBroadcastReceiver = false;
    }

    @Override
    public void onError(Session session, InformationalError informationalError) {
        Log.e(getName(), "onError");
        Log.e(getName(), informationalError.getErrorMessage());
        // Informational errors are reported to JavaScript as a DISCONNECTED session state, with
        // the SDK's message under "error".
        WritableMap map = Utils.createSessionMessage(SessionState.DISCONNECTED, session);
        map.putString("error", informationalError.getErrorMessage());
        emit(EventType.SESSION_EVENT, map);
    }

    @Override
    public void onImageMessage(Session session, ImageInfo imageInfo) {
        Log.d(getName(), "onImageMessage");
    }

    @Override
    public void onIncomingVoiceProgress(Session session, IncomingVoiceStream incomingVoiceStream, int progress) {
        Log.d(getName(), "onIncomingVoiceProgress");
        // Progress updates keep the channel marked BUSY but, unlike onIncomingVoiceStarted, carry
        // no stream details.
        WritableMap map = Utils.createChannelMessage(ChannelState.BUSY, session);
        emit(EventType.CHANNEL_EVENT, map);
    }

    @Override
    public IncomingVoiceConfiguration onIncomingVoiceWillStart(Session session, IncomingVoiceStreamInfo incomingVoiceStreamInfo) {
        return null;
    }

    @Override
    public void onIncomingVoiceStarted(Session session, IncomingVoiceStream incomingVoiceStream) {
        Log.d(getName(), "onIncomingVoiceStarted");
        // The start message includes the incoming stream, unlike the progress and stop messages.
        WritableMap map = Utils.createChannelMessage(ChannelState.BUSY, session, incomingVoiceStream);
        emit(EventType.CHANNEL_EVENT, map);
    }

    @Override
    public void onIncomingVoiceStopped(Session session, IncomingVoiceStream incomingVoiceStream) {
        Log.d(getName(), "onIncomingVoiceStopped");
        // When incoming voice ends the channel is reported OPEN again.
        WritableMap map = Utils.createChannelMessage(ChannelState.OPEN, session);
        emit(EventType.CHANNEL_EVENT, map);
    }

    @Override
    public void onLocationMessage(Session session, String sender, Location location) {

    }

    @Override
    public void onOutgoingVoiceError(Session session, OutgoingVoiceStream outgoingVoiceStream, OutgoingVoiceStreamError outgoingVoiceStreamError) {
        Log.e(getName(), "onOutgoingVoiceError");
        // Any outgoing voice error is reported only as the ERROR channel state, without the error
        // details.
        WritableMap map = Utils.createChannelMessage(ChannelState.ERROR, session);
        emit(EventType.CHANNEL_EVENT, map);
    }

    @Override
    public void onOutgoingVoiceProgress(Session session, OutgoingVoiceStream outgoingVoiceStream, int progress) {
        Log.d(getName(), "onOutgoingVoiceProgress");
    }

    @Override
    public void onOutgoingVoiceStateChanged(Session session, OutgoingVoiceStream stream) {
        Log.d(getName(), "onOutgoingVoiceStateChanged");
        Log.d(getName(), stream.getState().toString());
        // Mapping: ACTIVE becomes BROADCASTING and shows the PTT notification with true, STARTING
        // stays STARTING, STOPPED becomes OPEN, and any other state becomes ERROR with the
        // notification called with false.
        ChannelState state;
        switch (stream.getState()) {
            case ACTIVE:
                NotifyModule.createPttNotification(true);
                state = ChannelState.BROADCASTING;
                break;
            case STARTING:
                state = ChannelState.STARTING;
                break;
            case STOPPED:
                state = ChannelState.OPEN;
                break;
            default:
                state = ChannelState.ERROR;
                NotifyModule.createPttNotification(false);
                break;
        }
        WritableMap map = Utils.createChannelMessage(state, session);
        emit(EventType.CHANNEL_EVENT, map);
    }

    @Override
    public void onTextMessage(Session session, String message, String sender) {

    }

    @Override
    public boolean onSessionWillReconnect(Session session, ReconnectReason reconnectReason) {
        Log.d(getName(), "onSessionWillReconnect");
        // Returning true lets the SDK go ahead with reconnecting whatever the reason given.
        return true;
    }

    /**
     * Used as the log tag for every message in this class.
     */
    public String getName() {
        return "Zello";
    }

}
