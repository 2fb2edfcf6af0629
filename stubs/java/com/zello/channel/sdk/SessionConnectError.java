// Stand-in for the Zello channel SDK (not served): why a connect attempt failed. A stand-in, not the SDK.
package com.zello.channel.sdk;

public final class SessionConnectError {
  public enum Code {
    BAD_CREDENTIALS,
    BAD_RESPONSE,
  }

  private final Code code;
  private final String message;

  SessionConnectError(Code code, String message) {
    this.code = code;
    this.message = message;
  }

  public Code getCode() {
    return code;
  }

  @Override
  public String toString() {
    return message;
  }
}
