package com.dratatro.dragonforce.walkiefleet;

import java.util.HashSet;

/**
 * Set of the session states Connecting and Reconnecting.
 */
class ConnectingOrReconnectingStates extends HashSet<SessionState>
{
    /**
     * Holds exactly Connecting and Reconnecting. The set stays mutable after construction.
     */
    ConnectingOrReconnectingStates()
    {
        add(SessionState.Connecting);
        add(SessionState.Reconnecting);
    }
}
