/*
 * ConnectError subtype that only passes its message to the ConnectError constructor.
 */
package com.dratatro.dragonforce.walkiefleet;

public class ServerError extends ConnectError {
    public ServerError(String msg) {
        super(msg);
    }
}
