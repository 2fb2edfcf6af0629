// Stand-in for the Zello channel SDK (not served): an outgoing message fed by the app's VoiceSource at a sample rate.
// A stand-in, not the SDK.
package com.zello.channel.sdk;

public final class OutgoingVoiceConfiguration {
  final VoiceSource source;
  final int sampleRate;

  public OutgoingVoiceConfiguration(VoiceSource source, int sampleRate) {
    this.source = source;
    this.sampleRate = sampleRate;
  }
}
