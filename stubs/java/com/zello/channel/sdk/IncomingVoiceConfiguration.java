// Stand-in for the Zello channel SDK (not served): hands an incoming stream to the app's VoiceReceiver.
// A stand-in, not the SDK.
package com.zello.channel.sdk;

public final class IncomingVoiceConfiguration {
  final VoiceReceiver receiver;

  /**
   * @param playThroughSdk whether the SDK should also play the stream itself; this stand-in has no player of its own,
   *                       so the receiver is the only output either way.
   */
  public IncomingVoiceConfiguration(VoiceReceiver receiver, boolean playThroughSdk) {
    this.receiver = receiver;
  }
}
