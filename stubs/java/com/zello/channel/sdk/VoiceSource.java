// Stand-in for the Zello channel SDK (not served): the app's audio source for an outgoing voice message.
// A stand-in, not the SDK.
package com.zello.channel.sdk;

public interface VoiceSource {
  /** Start pushing 16-bit mono PCM at {@code sampleRate} into {@code sink} until stopped. */
  void startProvidingAudio(VoiceSink sink, int sampleRate, OutgoingVoiceStream stream);

  void stopProvidingAudio(VoiceSink sink);
}
