// Stand-in for the Zello channel SDK (not served): why a session reconnects, opaque here; the stand-in never
// reconnects. A stand-in, not the SDK.
package com.zello.channel.sdk;

public final class ReconnectReason {
  private ReconnectReason() {}
}
