// Stand-in for the Zello channel SDK (not served): what is known of an incoming stream before it starts, opaque to
// the app. A stand-in, not the SDK.
package com.zello.channel.sdk;

public final class IncomingVoiceStreamInfo {
  IncomingVoiceStreamInfo() {}
}
