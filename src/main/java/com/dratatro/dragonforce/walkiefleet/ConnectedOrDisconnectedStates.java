package com.dratatro.dragonforce.walkiefleet;

import java.util.HashSet;

/**
 * Set of the session states Connected and Disconnected.
 */
class ConnectedOrDisconnectedStates extends HashSet<SessionState>
{
    /**
     * Holds exactly Connected and Disconnected. The set stays mutable after construction.
     */
    ConnectedOrDisconnectedStates()
    {
        add(SessionState.Connected);
        add(SessionState.Disconnected);
    }
}
