package com.dratatro.dragonforce.walkiefleet;

/**
 * A voice broadcast on a channel: the target is the channel, the source the broadcaster.
 */
public class VoiceEvent {
    private final String _channel;
    private final String _source;

    public VoiceEvent(WalkieFleet fleetClient, String channel, String source) {
        _channel = channel;
        _source = source;
    }

    public String getTarget() {
        return _channel;
    }

    public String getSource() {
        return _source;
    }
}
