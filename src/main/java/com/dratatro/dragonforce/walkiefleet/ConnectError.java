/*
 * Checked exception carrying a message, the base type for connection failures.
 */
package com.dratatro.dragonforce.walkiefleet;

public class ConnectError extends Exception {
    public ConnectError(String message) {
        super(message);
    }
}
