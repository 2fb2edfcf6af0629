// Stand-in for the Zello channel SDK (not served): a channel session. A stand-in, not the SDK: there is no voice
// service behind it. The channel is an echo channel with the user alone on it: connect reports started and then
// succeeded (or BAD_CREDENTIALS for an empty user name) on the main looper, followed by a channel status with one user
// online; an outgoing voice message keeps the audio the app's VoiceSource provides and, once stopped, the channel plays
// it back to the app as an incoming stream from "echo".
package com.zello.channel.sdk;

import android.content.Context;
import android.os.Handler;

import java.util.EnumSet;
import java.util.List;

public class Session {
  static final String ECHO_SENDER = "echo";

  private enum State { DISCONNECTED, CONNECTING, CONNECTED }

  private final Handler main;
  private final String address;
  private final String channel;
  private final String username;
  private SessionListener listener;
  private volatile State state = State.DISCONNECTED;
  private int usersOnline = 0;
  private OutgoingVoiceStream outgoing;

  public static class Builder {
    private final Context context;
    private final String address;
    private final String channel;
    private String username = "";

    /** The token (issuer) is accepted but not checked: there is no service to check it. */
    public Builder(Context context, String address, String token, String channel) {
      this.context = context;
      this.address = address;
      this.channel = channel;
    }

    /** The password is accepted but not checked; only an empty user name is refused. */
    public Builder setUsername(String username, String password) {
      this.username = username;
      return this;
    }

    public Session build() {
      return new Session(this);
    }
  }

  private Session(Builder b) {
    main = new Handler(b.context.getMainLooper());
    address = b.address;
    channel = b.channel;
    username = b.username;
  }

  public void setSessionListener(SessionListener listener) {
    this.listener = listener;
  }

  public String getChannel() {
    return channel;
  }

  public int getChannelUsersOnline() {
    return usersOnline;
  }

  /** The echo channel carries voice only. */
  public EnumSet<ChannelFeature> getChannelFeatures() {
    return EnumSet.noneOf(ChannelFeature.class);
  }

  /** Returns false, with no callback to follow, when the session is already connecting or connected. */
  public boolean connect() {
    if (state != State.DISCONNECTED) return false;
    state = State.CONNECTING;
    main.post(() -> {
      if (state == State.CONNECTING) listener.onConnectStarted(this);
    });
    main.post(() -> {
      if (state != State.CONNECTING) return;
      if (username == null || username.isEmpty()) {
        state = State.DISCONNECTED;
        listener.onConnectFailed(this, new SessionConnectError(SessionConnectError.Code.BAD_CREDENTIALS,
            "bad credentials: no user name for " + address));
        return;
      }
      state = State.CONNECTED;
      listener.onConnectSucceeded(this);
    });
    main.post(() -> {
      if (state != State.CONNECTED) return;
      usersOnline = 1;
      listener.onChannelStatusUpdate(this);
    });
    return true;
  }

  /** Ends the session and any outgoing message; onDisconnected follows on the main looper. */
  public void disconnect() {
    if (state == State.DISCONNECTED) return;
    state = State.DISCONNECTED;
    main.post(() -> {
      usersOnline = 0;
      if (outgoing != null) outgoing.stop();
      listener.onDisconnected(this);
    });
  }

  /** Starts an outgoing message; its state changes are reported on the main looper. */
  public OutgoingVoiceStream startVoiceMessage(OutgoingVoiceConfiguration config) {
    OutgoingVoiceStream stream = new OutgoingVoiceStream(this, config);
    main.post(() -> {
      if (state != State.CONNECTED) {
        listener.onOutgoingVoiceError(this, stream, new OutgoingVoiceStreamError("not connected"));
        stream.stop();
        return;
      }
      outgoing = stream;
      stream.start();
    });
    return stream;
  }

  void post(Runnable r) {
    main.post(r);
  }

  /** Called on the main looper whenever an outgoing stream changes state. */
  void outgoingStateChanged(OutgoingVoiceStream stream) {
    listener.onOutgoingVoiceStateChanged(this, stream);
  }

  /** Called on the main looper when an outgoing stream has stopped: the channel echoes what it carried. */
  void outgoingStopped(OutgoingVoiceStream stream, List<short[]> audio, int sampleRate) {
    if (outgoing == stream) outgoing = null;
    if (audio.isEmpty()) return;
    main.post(() -> {
      if (state != State.CONNECTED) return;
      IncomingVoiceConfiguration config = listener.onIncomingVoiceWillStart(this, new IncomingVoiceStreamInfo());
      IncomingVoiceStream incoming = new IncomingVoiceStream(ECHO_SENDER);
      listener.onIncomingVoiceStarted(this, incoming);
      config.receiver.prepare(incoming, sampleRate);
      for (short[] pcm : audio) config.receiver.receive(pcm, incoming);
      config.receiver.onStreamStopped(incoming);
      listener.onIncomingVoiceStopped(this, incoming);
    });
  }
}
