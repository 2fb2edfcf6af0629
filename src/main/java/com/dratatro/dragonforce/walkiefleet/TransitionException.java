/*
 * Checked exception with no message or cause, so its type alone signals the failure.
 */
package com.dratatro.dragonforce.walkiefleet;

class TransitionException extends Exception
{
    public TransitionException()
    {
       super();
    }
}
