// Stand-in for React Native's Callback: the host's implementation records its arguments.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
