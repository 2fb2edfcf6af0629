// Stand-in for the Zello channel SDK (not served): one incoming voice message. A stand-in, not the SDK.
package com.zello.channel.sdk;

public final class IncomingVoiceStream {
  private final String sender;

  IncomingVoiceStream(String sender) {
    this.sender = sender;
  }

  public String getSender() {
    return sender;
  }
}
