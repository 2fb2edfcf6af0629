// Stand-in for the Zello channel SDK (not served): why an outgoing voice message failed, opaque to the app.
// A stand-in, not the SDK.
package com.zello.channel.sdk;

public final class OutgoingVoiceStreamError {
  private final String message;

  OutgoingVoiceStreamError(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return message;
  }
}
