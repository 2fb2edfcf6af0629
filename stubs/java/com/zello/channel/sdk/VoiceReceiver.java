// Stand-in for the Zello channel SDK (not served): the app's receiver of an incoming stream's decoded PCM.
// A stand-in, not the SDK.
package com.zello.channel.sdk;

public interface VoiceReceiver {
  void prepare(IncomingVoiceStream stream, int sampleRate);

  void receive(short[] pcm, IncomingVoiceStream stream);

  void onStreamStopped(IncomingVoiceStream stream);
}
