/*
 * Connection failure that keeps the LoginResponseCode that caused it.
 */
package com.dratatro.dragonforce.walkiefleet;

public class LoginError extends ConnectError {

    private LoginResponseCode _code;

    public LoginError(LoginResponseCode code) {
        // The message is the constant's name, e.g. INVALID_PASSWORD; a null code throws here.
        super(code.toString());
        _code = code;
    }

    public LoginResponseCode getCode() {
        return _code;
    }
}
