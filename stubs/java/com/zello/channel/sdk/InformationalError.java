// Stand-in for the Zello channel SDK (not served): a non-fatal error reported to the session listener.
// A stand-in, not the SDK; its session never reports one.
package com.zello.channel.sdk;

public final class InformationalError {
  private String errorMessage;

  public String getErrorMessage() {
    return errorMessage;
  }
}
