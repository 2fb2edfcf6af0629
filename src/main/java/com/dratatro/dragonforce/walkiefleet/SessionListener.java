package com.dratatro.dragonforce.walkiefleet;

/**
 * This is an interface to handle events on the session.
 */
public interface SessionListener {
    /**
     * Called when the connection attempt returns successfully.
     */
    void onConnectSucceeded();

    /**
     * Called when an error happens during the process of a connection attempt.
     */
    void onConnectFailed(ConnectError error);

    /**
     * Called when the session is about to reconnect.
     * Returns whether the connection should be re-established.
     */
    boolean  onSessionWillReconnect();

    /**
     * Called when the connect attempt starts.
     */
    void onConnectStarted();

    /**
     * Called when the session is disconnected.
     */
    void onDisconnected();

    /**
     * Called when an error happens in the session.
     */
    void onError(Exception ex, WalkieFleet session);

    /**
     * Called when an incoming voice broadcast starts.
     */
    void onIncomingVoiceStarted(VoiceEvent voiceEvent, WalkieFleet wf);

    /**
     * Called when an incoming voice broadcast stops.
     */
    void onIncomingVoiceStopped(VoiceEvent voiceEvent, WalkieFleet wf);

    /**
     * Called when the state of the outgoing voice broadcast changes.
     */
    public void onOutgoingVoiceStateChanged(OutgoingVoiceEvent outVoiceEvent, WalkieFleet wf);

    /**
     * Called when an error happens during the outgoing voice broadcast.
     */
    public void onOutgoingVoiceError();

    /**
     * Called when a channel status update is received.
     */
    void onChannelStatusUpdate(ChannelEvent channelEvent, WalkieFleet wf);
}
