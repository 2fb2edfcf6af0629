package com.dratatro.dragonforce.walkiefleet;

/**
 * State of the signalling session, kept in Protocol.state.
 */
public enum SessionState {
    Connected, Disconnected, Connecting, Reconnecting, Disconnecting;

    /**
     * True where no connection is held or being made, so a connect opens a new socket and reports
     * the start; false while connected or while an attempt is already running.
     */
    public Boolean canConnect() {
        return new DisconnectedOrDisconnectingOrReconnectingStates().contains(this);
    }
}
