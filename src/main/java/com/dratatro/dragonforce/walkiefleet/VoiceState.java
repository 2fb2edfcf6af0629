package com.dratatro.dragonforce.walkiefleet;

/**
 * State of the outgoing voice broadcast, carried by OutgoingVoiceEvent.
 */
public enum VoiceState {
    ACTIVE, STARTING, STOPPED;
}
