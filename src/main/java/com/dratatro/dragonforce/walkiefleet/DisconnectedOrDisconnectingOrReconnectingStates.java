package com.dratatro.dragonforce.walkiefleet;

import java.util.HashSet;

/**
 * Set of the session states Disconnected, Disconnecting and Reconnecting.
 */
class DisconnectedOrDisconnectingOrReconnectingStates extends HashSet<SessionState>
{
    /**
     * Holds exactly Disconnected, Disconnecting and Reconnecting. The set stays mutable after
     * construction.
     */
    DisconnectedOrDisconnectingOrReconnectingStates()
    {
        add(SessionState.Disconnected);
        add(SessionState.Disconnecting);
        add(SessionState.Reconnecting);
    }
}
