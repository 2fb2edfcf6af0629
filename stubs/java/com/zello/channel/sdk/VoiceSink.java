// Stand-in for the Zello channel SDK (not served): where a VoiceSource pushes outgoing audio. A stand-in, not the SDK.
package com.zello.channel.sdk;

public interface VoiceSink {
  void provideAudio(short[] pcm);

  /** The source has no more audio; this ends the outgoing message. */
  void stop();
}
