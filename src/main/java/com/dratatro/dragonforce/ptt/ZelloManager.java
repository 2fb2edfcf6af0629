/*
 * Connects a Zello channel session to React Native by turning session listener callbacks into
 * SESSION_EVENT or CHANNEL_EVENT maps sent to JS, capturing microphone audio for outgoing messages
 * and feeding incoming voice into a PlaybackEngine. establishSession stores a one-shot callback,
 * and completeConnection fires and clears it; a false result also disconnects. Each incoming
 * stream gets a CustomVoiceReceiver. Its calls run under the manager's monitor: they build the
 * engine for the stream's rate, track the one active stream and append its PCM, and the engine's
 * listener reports when playback starts and stops. onDisconnected unregisters the PTT receiver and
 * shuts the engine down.
 */
package com.dratatro.dragonforce.ptt;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.dratatro.dragonforce.Callback;
import com.dratatro.dragonforce.DFService;
import com.dratatro.dragonforce.NotifyModule;
import com.dratatro.dragonforce.PTTSound;
import com.dratatro.dragonforce.PTTSoundEvent;
import com.dratatro.dragonforce.PushToTalkModule;
import com.dratatro.dragonforce.PushToTalkModule.ChannelState;
import com.dratatro.dragonforce.PushToTalkModule.SessionState;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zello.channel.sdk.ChannelFeature;
import com.zello.channel.sdk.ImageInfo;
import com.zello.channel.sdk.IncomingVoiceConfiguration;
import com.zello.channel.sdk.IncomingVoiceStream;
import com.zello.channel.sdk.IncomingVoiceStreamInfo;
import com.zello.channel.sdk.InformationalError;
import com.zello.channel.sdk.Location;
import com.zello.channel.sdk.OutgoingVoiceConfiguration;
import com.zello.channel.sdk.OutgoingVoiceStream;
import com.zello.channel.sdk.OutgoingVoiceStreamError;
import com.zello.channel.sdk.ReconnectReason;
import com.zello.channel.sdk.Session;
import com.zello.channel.sdk.SessionConnectError;
import com.zello.channel.sdk.SessionListener;
import com.zello.channel.sdk.VoiceReceiver;
import com.zello.channel.sdk.VoiceSink;
import com.zello.channel.sdk.VoiceSource;

import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZelloManager implements SessionListener {

  /**
   * Static, so every manager shares it. With a single thread, a capture loop submitted while an
   * earlier one is still reading waits in the queue until that loop ends.
   */
  static ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Passed to the sink as a method reference, so the sink looks up the preferred device itself
   * instead of being handed a fixed one.
   */
  private static AudioDeviceInfo getPlaybackOutputDevice() {
    return DFService.getInstance().mAudioManagerService.getPlaybackPreferredDevice();
  }

  /**
   * Multiplied by the stream's sample rate to size the playback buffer; at 16000 Hz that is 16000
   * × 180 = 2,880,000.
   */
  private static final int PLAYBACK_BACKLOG_CAP_SECONDS = 180;

  private final ReactApplicationContext reactContext;
  /**
   * Null until the first establishSession, and replaced on each later call.
   */
  public Session session = null;
  /**
   * Pending connection result callback; null once completeConnection has called it.
   */
  private Callback _connectionCb;

  private final PTTReceiver pttReceiver;

  private PlaybackEngine playbackEngine = null;
  /**
   * Rate the current engine was built for; 0 means no engine.
   */
  private int engineSampleRate = 0;

  /**
   * The incoming stream whose PCM is fed to the engine; calls from any other stream are ignored.
   */
  private IncomingVoiceStream activeStream = null;

  /**
   * Called by the engine as each message starts and stops playing. It marks playback active or
   * inactive, plays the RX start or end notification and emits BUSY with the broadcaster, or OPEN.
   */
  private final PlaybackEngine.Listener playbackListener = new PlaybackEngine.Listener() {
    @Override
    public void onMessagePlaybackStarted(VoiceMessage message) {
      DFService.getInstance().mAudioManagerService.setPlaybackActive(true);
      NotifyModule.createPttNotification(PTTSoundEvent.RX_START);
      WritableMap data = Utils.createChannelMessage(ChannelState.BUSY, session, message.broadcaster);
      emit(PushToTalkModule.EventType.CHANNEL_EVENT, data);
    }

    @Override
    public void onMessagePlaybackStopped(VoiceMessage message) {
      DFService.getInstance().mAudioManagerService.setPlaybackActive(false);
      NotifyModule.createPttNotification(PTTSoundEvent.RX_END);
      WritableMap data = Utils.createChannelMessage(ChannelState.OPEN, session);
      emit(PushToTalkModule.EventType.CHANNEL_EVENT, data);
    }
  };

  /**
   * Reuses the engine when the rate matches. Otherwise it shuts the old one down and builds a new
   * buffer, sink and engine for the new rate. The long cast makes the capacity product use long
   * arithmetic.
   */
  private synchronized void ensurePlaybackEngine(int sampleRate) {
    if (playbackEngine != null && engineSampleRate == sampleRate) return;
    if (playbackEngine != null) playbackEngine.shutdown();
    PlaybackBuffer buffer = new PlaybackBuffer(sampleRate * (long) PLAYBACK_BACKLOG_CAP_SECONDS);
    AudioTrackSink sink = new AudioTrackSink(sampleRate, ZelloManager::getPlaybackOutputDevice);
    playbackEngine = new PlaybackEngine(buffer, sink, playbackListener);
    engineSampleRate = sampleRate;
  }

  private synchronized void shutdownPlaybackEngine() {
    if (playbackEngine == null) return;
    playbackEngine.shutdown();
    playbackEngine = null;
    engineSampleRate = 0;
    // Clearing the active stream as well makes late receive or onStreamStopped calls from the old
    // stream return early.
    activeStream = null;
  }

  private static class Utils {

    public static WritableMap createSessionMessage(SessionState state, Session session) {
      WritableMap data = Arguments.createMap();
      data.putString("state", state.toString());
      data.putString("channel", session.getChannel());
      return data;
    }

    /**
     * Channel maps also carry the online user count, which session statistics provide.
     */
    public static WritableMap createChannelMessage(ChannelState state, Session session) {
      WritableMap data = Arguments.createMap();
      data.putString("state", state.toString());
      data.putString("channel", session.getChannel());
      data.putInt("users", session.getChannelUsersOnline());
      return data;
    }

    public static WritableMap createChannelMessage(ChannelState state, Session session,
        String broadcaster) {
      WritableMap data = createChannelMessage(state, session);
      data.putString("broadcaster", broadcaster);
      return data;
    }
  }

  public ZelloManager(ReactApplicationContext reactContext, PTTReceiver pttReceiver) {
    this.reactContext = reactContext;
    this.pttReceiver = pttReceiver;
  }

  // Name for module register to use
  public String getName() {
    return "ZelloManager";
  }

  private void emit(PushToTalkModule.EventType eventName, WritableMap data) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName.toString(), data);
  }

  /**
   * The field is read into a local and then cleared after the call, so the callback runs at most
   * once per establishSession. A later failure report does not call it again.
   */
  private void completeConnection(Boolean result) {
    Callback connectionCb = _connectionCb;
    if (connectionCb != null) {
      connectionCb.call(result);
      _connectionCb = null;
    }

    // Only a failed result tears the session down.
    if (result) return;
    disconnect();
  }

  /*
   * Establish a Zello channel session and report the connection result to the callback.
   */
  public void establishSession(ReactApplicationContext context, String network, String issuer,
      String token, String secret, String channel, Callback cb) {
    // Stored before connect so listener callbacks arriving during the attempt can resolve it.
    _connectionCb = cb;

    session = new Session.Builder(context, network, issuer, channel)
                  .setUsername(token, secret)
                  .build();

    session.setSessionListener(this);
    // A false return means the attempt never started, so no listener callback will report it;
    // failure is reported here instead.
    if (session.connect()) return;
    completeConnection(false);
  }

  /**
   * Returns the stream the caller later stops, or null with no session.
   */
  public OutgoingVoiceStream startVoiceMessage() {
    // Before the first establishSession there is no session to talk on.
    if (session == null) return null;
    synchronized (this) {
      // A replay in progress is cancelled before transmitting.
      if (playbackEngine != null) playbackEngine.cancelReplay();
    }

    // Rate requested from the SDK; capture itself uses the localSampleRate the SDK passes to
    // startProvidingAudio.
    final int sampleRate = 44100;

    VoiceSource voiceSource = new VoiceSource() {
      // Volatile because stopProvidingAudio sets it on a different thread from the read loop that
      // polls it.
      volatile Boolean stopped = false;
      AudioRecord record = null;

      @Override
      public void startProvidingAudio(VoiceSink voiceSink, int localSampleRate,
          OutgoingVoiceStream stream) {
        AudioDeviceInfo device = null;
        // On Android 12 (API 31) and later the communication device is preferred for capture;
        // earlier versions use the input device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          device = DFService.getInstance().mAudioManagerService.getCommunicationDevice();
        } else {
          device = DFService.getInstance().mAudioManagerService.getInputDevice();
        }

        int frameBufferSize =
            AudioRecord.getMinBufferSize(localSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        record = new AudioRecord(MediaRecorder.AudioSource.MIC, localSampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, frameBufferSize);
        record.setPreferredDevice(device);
        record.startRecording();
        // The read loop runs off the caller's thread at urgent-audio priority until
        // stopProvidingAudio sets stopped. It keeps its own reference, as stopProvidingAudio nulls
        // the field.
        final AudioRecord recorder = record;
        executor.submit(() -> {
          try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (!stopped) {
              // 60 ms of mono 16-bit samples per frame
              int frameSizeInSamples = localSampleRate * 60 / 1000;
              // Each frame gets a fresh array, so a read never overwrites samples already handed
              // to the sink.
              short[] frameBuffer = new short[frameSizeInSamples];

              int read = recorder.read(frameBuffer, 0, frameBuffer.length);
              // A read that returned nothing delivers nothing and retries. A negative one is an
              // error code (as after release): the loop ends, and ends the message as any capture
              // failure does unless it was stopped.
              if (read == 0) continue;
              if (read < 0) {
                if (stopped) break;
                throw new IllegalStateException("AudioRecord read failed: " + read);
              }

              voiceSink.provideAudio(frameBuffer);
            }
          } catch (Exception e) {
            voiceSink.stop();
            stream.stop();
          }
        });
      }

      @Override
      public void stopProvidingAudio(VoiceSink voiceSink) {
        // stopped is set before release, so the failed read that release causes breaks out of the
        // loop instead of throwing and stopping the stream.
        stopped = true;
        if (record != null) {
          record.stop();
          record.release();
          record = null;
        }
      }
    };

    return session.startVoiceMessage(new OutgoingVoiceConfiguration(voiceSource, sampleRate));
  }

  /**
   * Does nothing until a message has been received, or after disconnection has shut the engine
   * down.
   */
  public synchronized void replayLastMessage() {
    if (playbackEngine == null) return;
    playbackEngine.replayLastMessage();
  }

  /**
   * Only asks the session to disconnect; the receiver and engine are torn down when onDisconnected
   * arrives.
   */
  public void disconnect() {
    if (session == null) return;
    Log.d(getName(), "SESSION::disconnect\tLOG\t" + session.getChannel());
    session.disconnect();
  }

  /**
   * Registered on connect success and unregistered in onDisconnected.
   */
  private void registerBroadcastReceiver() {
    pttReceiver.register(reactContext);
  }

  private void unregisterBroadcastReceiver() {
    pttReceiver.unregister(reactContext);
  }

  @Override
  public void onConnectStarted(Session session) {
    Log.d(getName(), "SESSION::onConnectStarted\tSTART\t" + session.getChannel());
    /*
     * Since the connection process can take several seconds,
     * this method will be called as soon as the process has started.
     */
    WritableMap data = Utils.createSessionMessage(SessionState.CONNECTING, session);
    emit(PushToTalkModule.EventType.SESSION_EVENT, data);
  }

  @Override
  public void onChannelStatusUpdate(Session session) {
    Log.d(getName(), "SESSION::onChannelStatusUpdate\tLOG\t" + session.getChannel());
    WritableMap data = Utils.createChannelMessage(ChannelState.OPEN, session);
    // Populate channel features
    EnumSet<ChannelFeature> features = session.getChannelFeatures();
    data.putBoolean("IMAGE_MESSAGES",
        features.contains(ChannelFeature.ImageMessages));
    data.putBoolean("TEXT_MESSAGES",
        features.contains(ChannelFeature.TextMessages));
    data.putBoolean("LOCATION_MESSAGES",
        features.contains(ChannelFeature.LocationMessages));
    emit(PushToTalkModule.EventType.CHANNEL_EVENT, data);
  }

  @Override
  public void onConnectFailed(Session session, final SessionConnectError sessionConnectError) {
    Log.e(getName(), "SESSION::onConnectFailed\tERROR\t" + session.getChannel());
    Log.e(getName(), sessionConnectError.toString());

    // Resolves the pending callback with false, which also disconnects the session.
    completeConnection(false);
    SessionConnectError.Code code = sessionConnectError.getCode();
    String msg = sessionConnectError.toString();
    // UNAUTHORIZED for BAD_CREDENTIALS, or for BAD_RESPONSE whose text contains "invalid
    // credentials"; any other code, such as BAD_RESPONSE with other text, gives DISCONNECTED.
    SessionState state = code == SessionConnectError.Code.BAD_CREDENTIALS ||
                (code == SessionConnectError.Code.BAD_RESPONSE && msg != null &&
                              msg.contains("invalid credentials"))
            ? SessionState.UNAUTHORIZED
            : SessionState.DISCONNECTED;
    WritableMap data = Utils.createSessionMessage(state, session);
    data.putString("error", msg);
    data.putString("code", sessionConnectError.getCode().toString());
    emit(PushToTalkModule.EventType.SESSION_EVENT, data);
  }

  @Override
  public void onConnectSucceeded(Session session) {
    Log.d(getName(), "SESSION::onConnectSucceeded\tDONE\t" + session.getChannel());
    // The receiver is registered before the result is reported to the caller.
    registerBroadcastReceiver();
    completeConnection(true);
    WritableMap data = Utils.createSessionMessage(SessionState.CONNECTED, session);
    emit(PushToTalkModule.EventType.SESSION_EVENT, data);
  }

  @Override
  public boolean onSessionWillReconnect(Session session, ReconnectReason reconnectReason) {
    Log.d(getName(), "SESSION::onSessionWillReconnect\tLOG\t" + session.getChannel());
    // return false to prevent a reconnect
    WritableMap data = Utils.createSessionMessage(SessionState.RECONNECTING, session);
    emit(PushToTalkModule.EventType.SESSION_EVENT, data);

    return true;
  }

  @Override
  public void onDisconnected(Session session) {
    Log.d(getName(), "SESSION::onDisconnected\tDONE\t" + session.getChannel());
    unregisterBroadcastReceiver();
    shutdownPlaybackEngine();
    WritableMap data = Utils.createSessionMessage(SessionState.DISCONNECTED, session);
    emit(PushToTalkModule.EventType.SESSION_EVENT, data);
  }

  /**
   * Informational errors are shown to JS as DISCONNECTED with the message, but the session is not
   * disconnected here.
   */
  @Override
  public void onError(Session session,
                      final InformationalError informationalError) {
    Log.e(getName(), "onError");
    Log.e(getName(), informationalError.getErrorMessage());
    WritableMap data = Utils.createSessionMessage(SessionState.DISCONNECTED, session);
    data.putString("error", informationalError.getErrorMessage());
    emit(PushToTalkModule.EventType.SESSION_EVENT, data);
  }

  @Override
  public void onTextMessage(Session session, String message, String sender) {
    // TODO not supported
  }

  @Override
  public void onImageMessage(Session session, ImageInfo imageInfo) {
    Log.d(getName(), "onImageMessage");
  }

  @Override
  public void onLocationMessage(Session session, String sender, Location location) {}

  @Override
  public void onIncomingVoiceStarted(Session session, IncomingVoiceStream incomingVoiceStream) {
    Log.d(getName(), "onIncomingVoiceStarted");
  }

  @Override
  public void onIncomingVoiceProgress(Session session, IncomingVoiceStream incomingVoiceStream,
      int positionMs) {
    Log.d(getName(), "onIncomingVoiceProgress");
  }

  @Override
  public void onIncomingVoiceStopped(Session session, IncomingVoiceStream incomingVoiceStream) {
    Log.d(getName(), "onIncomingVoiceStopped");
  }

  @Override
  public IncomingVoiceConfiguration onIncomingVoiceWillStart(
      Session session, IncomingVoiceStreamInfo incomingVoiceStreamInfo) {
    // Each incoming stream gets its own receiver; all of them share the manager's engine and
    // active stream.
    return new IncomingVoiceConfiguration(new CustomVoiceReceiver(), false);
  }

  private class CustomVoiceReceiver implements VoiceReceiver {
    @Override
    public void prepare(IncomingVoiceStream stream, int streamSampleRate) {
      synchronized (ZelloManager.this) {
        ensurePlaybackEngine(streamSampleRate);
        // A new message ends any message still active, so the engine holds at most one open
        // message at a time.
        if (activeStream != null) playbackEngine.endMessage();
        activeStream = stream;
        playbackEngine.beginMessage(stream.getSender(), session.getChannel());
      }
    }

    @Override
    public void receive(short[] pcm, IncomingVoiceStream stream) {
      synchronized (ZelloManager.this) {
        // Drops frames from a superseded stream, or any that arrive after the engine was shut
        // down.
        if (stream != activeStream || playbackEngine == null) return;
        playbackEngine.appendPcm(pcm);
      }
    }

    @Override
    public void onStreamStopped(IncomingVoiceStream stream) {
      synchronized (ZelloManager.this) {
        if (stream != activeStream || playbackEngine == null) return;
        // Clearing the active stream means the next prepare will not end this message a second
        // time.
        playbackEngine.endMessage();
        activeStream = null;
      }
    }
  }

  @Override
  public void onOutgoingVoiceStateChanged(Session session, OutgoingVoiceStream stream) {
    Log.d(getName(), "onOutgoingVoiceStateChanged");

    ChannelState state;
    Log.d(getName(), stream.getState().toString());
    // ACTIVE plays the TX start sound and maps to BROADCASTING. Any state other than ACTIVE,
    // STARTING or STOPPED becomes ERROR and plays the BONK sound.
    switch (stream.getState()) {
      case ACTIVE:
        NotifyModule.createPttNotification(PTTSoundEvent.TX_START);
        state = ChannelState.BROADCASTING;
        break;
      case STARTING:
        state = ChannelState.STARTING;
        break;
      case STOPPED:
        state = ChannelState.OPEN;
        break;
      default:
        state = ChannelState.ERROR;
        NotifyModule.createPttNotification(PTTSound.BONK, true);
        break;
    }

    WritableMap channelEvent = Utils.createChannelMessage(state, session);
    emit(PushToTalkModule.EventType.CHANNEL_EVENT, channelEvent);
  }

  @Override
  public void onOutgoingVoiceError(Session session, OutgoingVoiceStream stream,
      OutgoingVoiceStreamError outgoingVoiceStreamError) {
    Log.e(getName(), "onOutgoingVoiceError");
    // Only reported to JS; the stream itself is not stopped here.
    WritableMap data = Utils.createChannelMessage(ChannelState.ERROR, session);
    emit(PushToTalkModule.EventType.CHANNEL_EVENT, data);
  }

  @Override
  public void onOutgoingVoiceProgress(Session session, OutgoingVoiceStream stream,
      int currentDuration) {
    Log.d(getName(), "onOutgoingVoiceProgress");
  }
}
