/*
 * Voice event that adds a VoiceState to the channel, source and client passed to VoiceEvent.
 */
package com.dratatro.dragonforce.walkiefleet;

public class OutgoingVoiceEvent extends VoiceEvent {

    private VoiceState _state;
    public OutgoingVoiceEvent(WalkieFleet fleetClient, String channel, String source, VoiceState state) {
        super(fleetClient, channel, source);
        _state = state;
    }

    public VoiceState getState() {
        return _state;
    }
}
