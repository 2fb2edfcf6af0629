/*
 * Immutable pair of a channel name and its ChannelStatus; only code in this package can create
 * one.
 */
package com.dratatro.dragonforce.walkiefleet;

public class ChannelEvent {
    private ChannelStatus _status;
    private String _channel;

    ChannelEvent(String channel, ChannelStatus status) {
        _channel = channel;
        _status = status;
    }

    public String getChannel() {
        return _channel;
    }

    public ChannelStatus getStatus() {
        return _status;
    }
}
