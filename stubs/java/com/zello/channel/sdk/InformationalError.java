// Stand-in for the Zello channel SDK (not served): a non-fatal error reported to the session listener.
// A stand-in, not the SDK.
package com.zello.channel.sdk;

public final class InformationalError {
  private final String errorMessage;

  InformationalError(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
