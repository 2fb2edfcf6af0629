package com.dratatro.dragonforce.walkiefleet;

public class OutgoingVoiceEvent extends VoiceEvent {

    private VoiceState _state;
    public OutgoingVoiceEvent(WalkieFleet fleetClient, String channel, String tag, VoiceState state) {
        super(fleetClient, channel, tag);
        _state = state;
    }

    public VoiceState getState() {
        return _state;
    }
}
