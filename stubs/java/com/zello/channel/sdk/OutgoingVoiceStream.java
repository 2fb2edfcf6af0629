// Stand-in for the Zello channel SDK (not served): one outgoing voice message, STARTING -> ACTIVE -> STOPPED. It keeps
// the audio that the app's VoiceSource pushes through its VoiceSink, for the echo channel to play back. A stand-in,
// not the SDK.
package com.zello.channel.sdk;

import java.util.ArrayList;
import java.util.List;

public final class OutgoingVoiceStream {
  private final Session session;
  private final VoiceSource source;
  private final int sampleRate;
  private final List<short[]> audio = new ArrayList<>();
  private volatile OutgoingVoiceStreamState state = OutgoingVoiceStreamState.STARTING;
  private boolean sourceStarted = false;

  private final VoiceSink sink = new VoiceSink() {
    @Override
    public void provideAudio(short[] pcm) {
      synchronized (audio) {
        if (state != OutgoingVoiceStreamState.STOPPED) audio.add(pcm.clone());
      }
    }

    @Override
    public void stop() {
      OutgoingVoiceStream.this.stop();
    }
  };

  OutgoingVoiceStream(Session session, OutgoingVoiceConfiguration config) {
    this.session = session;
    this.source = config.source;
    this.sampleRate = config.sampleRate;
  }

  public OutgoingVoiceStreamState getState() {
    return state;
  }

  /** Runs on the main looper. */
  void start() {
    session.outgoingStateChanged(this);
    sourceStarted = true;
    source.startProvidingAudio(sink, sampleRate, this);
    state = OutgoingVoiceStreamState.ACTIVE;
    session.outgoingStateChanged(this);
  }

  /** Ends the message from any thread; the source is stopped and STOPPED reported on the main looper. */
  public void stop() {
    session.post(() -> {
      if (state == OutgoingVoiceStreamState.STOPPED) return;
      List<short[]> kept;
      synchronized (audio) {
        state = OutgoingVoiceStreamState.STOPPED;
        kept = new ArrayList<>(audio);
      }
      if (sourceStarted) source.stopProvidingAudio(sink);
      session.outgoingStateChanged(this);
      session.outgoingStopped(this, kept, sampleRate);
    });
  }
}
