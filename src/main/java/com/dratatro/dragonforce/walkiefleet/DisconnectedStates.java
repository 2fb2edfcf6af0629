package com.dratatro.dragonforce.walkiefleet;

import java.util.HashSet;

/**
 * Set holding only the session state Disconnected.
 */
class DisconnectedStates extends HashSet<SessionState>
{
    /**
     * A one-element set, so it can be used where the other state sets are.
     */
    DisconnectedStates()
    {
        add(SessionState.Disconnected);
    }
}
