package com.dratatro.dragonforce.walkiefleet;

import java.util.HashSet;

/**
 * Set of the session states Disconnecting and Reconnecting.
 */
class DisconnectingOrReconnectingStates extends HashSet<SessionState>
{
    /**
     * Holds exactly Disconnecting and Reconnecting. The set stays mutable after construction.
     */
    DisconnectingOrReconnectingStates()
    {
        add(SessionState.Disconnecting);
        add(SessionState.Reconnecting);
    }
}
