/*
 * Bridges a WalkieFleet session to JavaScript. Connect, disconnect, channel, transmit and replay
 * commands go to the WalkieFleet instance this class creates, and that session's callbacks come
 * back here because the class is its SessionListener. Each callback turns its event into a
 * SessionState or ChannelState, packs it with channel and broadcaster fields into a WritableMap
 * through Utils, and emits it as a SESSION_EVENT or CHANNEL_EVENT. A successful connect registers
 * the PTT broadcast receiver and a disconnection unregisters it. The reconnect flag is set by
 * establishSession, cleared by disconnect and returned by onSessionWillReconnect.
 */
package com.dratatro.dragonforce.ptt;

import android.util.Log;

import com.dratatro.dragonforce.Callback;
import com.dratatro.dragonforce.NotifyModule;
import com.dratatro.dragonforce.PTTSound;
import com.dratatro.dragonforce.PTTSoundEvent;
import com.dratatro.dragonforce.PushToTalkModule;
import com.dratatro.dragonforce.walkiefleet.ChannelEvent;
import com.dratatro.dragonforce.walkiefleet.ConnectError;
import com.dratatro.dragonforce.walkiefleet.LoginError;
import com.dratatro.dragonforce.walkiefleet.OutgoingVoiceEvent;
import com.dratatro.dragonforce.walkiefleet.ServerError;
import com.dratatro.dragonforce.walkiefleet.SessionListener;
import com.dratatro.dragonforce.walkiefleet.VoiceEvent;
import com.dratatro.dragonforce.walkiefleet.WalkieFleet;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class WalkieFleetManager implements SessionListener
{
    private final ReactApplicationContext reactContext;
    private final PTTReceiver pttReceiver;
    private WalkieFleet walkieFleet;
    /**
     * True from establishSession until disconnect, and returned unchanged by
     * onSessionWillReconnect, so once disconnect has run it reports false.
     */
    private Boolean reconnect = false;

    public WalkieFleetManager(ReactApplicationContext reactContext, PTTReceiver pttReceiver) {
        this.reactContext = reactContext;
        this.pttReceiver = pttReceiver;
        // The manager passes itself as the session's listener, so the WalkieFleet callbacks
        // overridden below arrive at this object.
        this.walkieFleet = new WalkieFleet(reactContext, this);
    }

    /**
     * Also serves as the log tag for every message this class writes.
     */
    public String getName() {
        return "WalkieFleetManager";
    }

    /**
     * Sends the map to JavaScript through the device event emitter, using eventType.toString() as
     * the event name.
     */
    private void emit(PushToTalkModule.EventType eventType, WritableMap data) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventType.toString(), data);
    }

    public void establishSession(String serverPath, String username, String password, Callback callback) {
        Log.d(getName(), "establishSession\t" + serverPath);
        // Set before connecting, so that onSessionWillReconnect answers true for this session.
        reconnect = true;
        walkieFleet.connect(serverPath, username, password, callback);
    }

    public void disconnect() {
        // Cleared before the null check and the disconnect call, so onSessionWillReconnect answers
        // false from here on, even if the disconnect call itself throws.
        reconnect = false;
        if (walkieFleet == null) {
            return;
        }
        Log.d(getName(), "SESSION::disconnect\tLOG\t");
        walkieFleet.disconnect();
    }

    public void setChannel(String channelName) {
        walkieFleet.setChannel(channelName);
    }

    public void startVoiceMessage() {
        walkieFleet.startVoiceMessage();
    }

    public void stopVoiceMessage() {
        walkieFleet.stopVoiceMessage();
    }

    public void replayLastMessage() {
        walkieFleet.replayLastMessage();
    }

    /**
     * Called only from onConnectSucceeded, and paired with unregisterBroadcastReceiver in
     * onDisconnected, so the receiver stays registered only between those two callbacks.
     */
    private void registerBroadcastReceiver() {
        pttReceiver.register(reactContext);
    }

    private void unregisterBroadcastReceiver() {
        pttReceiver.unregister(reactContext);
    }

    @Override
    public void onConnectStarted() {
        Log.i(getName(), "SESSION::onConnectStarted");
        WritableMap data = Utils.createSessionMessage(PushToTalkModule.SessionState.CONNECTING);
        this.emit(PushToTalkModule.EventType.SESSION_EVENT, data);
    }

    @Override
    public void onConnectFailed(ConnectError error) {
        Log.i(getName(), "SESSION::onConnectFailed");
        // Starts as DISCONNECTED, and only a LoginError with code INVALID_PASSWORD changes it, to
        // UNAUTHORIZED; a ServerError is only logged, and any other error keeps the default.
        PushToTalkModule.SessionState state = PushToTalkModule.SessionState.DISCONNECTED;
        if (error instanceof LoginError) {
            Log.e(getName(), error.getMessage());
            switch (((LoginError) error).getCode()) {
                case INVALID_PASSWORD:
                    state = PushToTalkModule.SessionState.UNAUTHORIZED;
                    break;
                default:
                    state = PushToTalkModule.SessionState.DISCONNECTED;
            }
        } else if (error instanceof ServerError) {
            Log.e(getName(), error.getMessage());
        }
        // The failure sound plays only for the DISCONNECTED outcome, so an invalid password is
        // reported as UNAUTHORIZED with no sound.
        if (state == PushToTalkModule.SessionState.DISCONNECTED) {
            NotifyModule.createPttNotification(PTTSound.BONK, true);
        }
        WritableMap data = Utils.createSessionMessage(state);
        this.emit(PushToTalkModule.EventType.SESSION_EVENT, data);
    }

    @Override
    public void onConnectSucceeded() {
        Log.i(getName(), "SESSION::onConnectSucceeded");
        // The receiver is registered before JavaScript is told the session is CONNECTED.
        registerBroadcastReceiver();
        WritableMap data = Utils.createSessionMessage(PushToTalkModule.SessionState.CONNECTED);
        this.emit(PushToTalkModule.EventType.SESSION_EVENT, data);
    }

    @Override
    public void onDisconnected() {
        Log.i(getName(), "SESSION::onDisconnected\tDONE\t");
        // The receiver is unregistered before JavaScript is told the session is DISCONNECTED.
        unregisterBroadcastReceiver();
        WritableMap data = Utils.createSessionMessage(PushToTalkModule.SessionState.DISCONNECTED);
        this.emit(PushToTalkModule.EventType.SESSION_EVENT, data);
    }

    @Override
    public void onError(Exception e, WalkieFleet session) {
        Log.e(getName(), "SESSION::onError", e);
    }

    @Override
    public void onChannelStatusUpdate(ChannelEvent event, WalkieFleet session) {
        Log.i(getName(), "SESSION::onChannelStatusUpdate");
        Log.d(getName(), event.getStatus().toString());
        PushToTalkModule.ChannelState state;
        // Any status other than OPEN is reported as ERROR.
        switch (event.getStatus()) {
            case OPEN:
                state = PushToTalkModule.ChannelState.OPEN;
                break;
            default:
                state = PushToTalkModule.ChannelState.ERROR;
        }
        WritableMap data = Utils.createChannelMessage(state, event);
        this.emit(PushToTalkModule.EventType.CHANNEL_EVENT, data);
    }

    @Override
    public void onIncomingVoiceStarted(VoiceEvent voiceEvent, WalkieFleet session) {
        Log.i(getName(), "SESSION::onIncomingVoiceStarted");
        // BUSY makes createChannelMessage add the broadcaster from event.getSource(); the RX_START
        // sound is requested after the event has been emitted.
        WritableMap data = Utils.createChannelMessage(PushToTalkModule.ChannelState.BUSY, voiceEvent);
        this.emit(PushToTalkModule.EventType.CHANNEL_EVENT, data);
        NotifyModule.createPttNotification(PTTSoundEvent.RX_START);
    }

    @Override
    public void onIncomingVoiceStopped(VoiceEvent voiceEvent, WalkieFleet session) {
        Log.i(getName(), "SESSION::onIncomingVoiceStopped");
        // With OPEN, createChannelMessage leaves the broadcaster out of the map.
        WritableMap data = Utils.createChannelMessage(PushToTalkModule.ChannelState.OPEN, voiceEvent);
        this.emit(PushToTalkModule.EventType.CHANNEL_EVENT, data);
        NotifyModule.createPttNotification(PTTSoundEvent.RX_END);
    }

    @Override
    public void onOutgoingVoiceError() {
        Log.i(getName(), "SESSION::onOutgoingVoiceError");
        WritableMap data = Utils.createChannelMessage(PushToTalkModule.ChannelState.ERROR);
        this.emit(PushToTalkModule.EventType.CHANNEL_EVENT, data);
    }

    @Override
    public void onOutgoingVoiceStateChanged(OutgoingVoiceEvent event, WalkieFleet session) {
        Log.i(getName(), "SESSION::onOutgoingVoiceStateChanged");
        Log.d(getName(), event.getState().toString());
        PushToTalkModule.ChannelState state;
        // Only ACTIVE plays a sound (TX_START); STOPPED maps back to OPEN, and any state not
        // listed becomes ERROR.
        switch (event.getState()) {
            case ACTIVE:
                NotifyModule.createPttNotification(PTTSoundEvent.TX_START);
                state = PushToTalkModule.ChannelState.BROADCASTING;
                break;
            case STARTING:
                state = PushToTalkModule.ChannelState.STARTING;
                break;
            case STOPPED:
                state = PushToTalkModule.ChannelState.OPEN;
                break;
            default:
                state = PushToTalkModule.ChannelState.ERROR;
                break;
        }
        WritableMap map = Utils.createChannelMessage(state, event);
        this.emit(PushToTalkModule.EventType.CHANNEL_EVENT, map);
    }

    @Override
    public boolean onSessionWillReconnect() {
        // Returns the flag set by establishSession and cleared by disconnect.
        return reconnect;
    }

    /**
     * Builds the event payloads: every map carries a state string, and each overload adds the
     * channel taken from the event type it receives.
     */
    private static class Utils {

        public static WritableMap createSessionMessage(PushToTalkModule.SessionState state) {
            WritableMap map = Arguments.createMap();
            map.putString("state", state.toString());
            return map;
        }

        public static WritableMap createChannelMessage(PushToTalkModule.ChannelState state) {
            WritableMap map = Arguments.createMap();
            map.putString("state", state.toString());
            return map;
        }

        public static WritableMap createChannelMessage(PushToTalkModule.ChannelState state, ChannelEvent event) {
            WritableMap map = Arguments.createMap();
            map.putString("state", state.toString());
            map.putString("channel", event.getChannel());
            return map;
        }

        public static WritableMap createChannelMessage(PushToTalkModule.ChannelState state, VoiceEvent event) {
            WritableMap map = Arguments.createMap();
            map.putString("state", state.toString());
            map.putString("channel", event.getTarget());
            // Only non-OPEN states get a broadcaster; for example, BUSY from
            // onIncomingVoiceStarted carries event.getSource(), while OPEN from
            // onIncomingVoiceStopped does not.
            if (state != PushToTalkModule.ChannelState.OPEN) {
                map.putString("broadcaster", event.getSource());
            }
            return map;
        }

        public static WritableMap createChannelMessage(PushToTalkModule.ChannelState state, OutgoingVoiceEvent event) {
            WritableMap map = Arguments.createMap();
            map.putString("state", state.toString());
            map.putString("channel", event.getTarget());
            return map;
        }
    }
}
