// Stand-in for the Zello channel SDK (not served): the session's callbacks, delivered on the main looper.
// A stand-in, not the SDK.
package com.zello.channel.sdk;

public interface SessionListener {
  void onConnectStarted(Session session);

  void onConnectFailed(Session session, SessionConnectError error);

  void onConnectSucceeded(Session session);

  /** Return false to prevent the reconnect. */
  boolean onSessionWillReconnect(Session session, ReconnectReason reason);

  void onDisconnected(Session session);

  void onChannelStatusUpdate(Session session);

  void onError(Session session, InformationalError error);

  void onTextMessage(Session session, String message, String sender);

  void onImageMessage(Session session, ImageInfo image);

  void onLocationMessage(Session session, String sender, Location location);

  /** Return the configuration whose VoiceReceiver gets the stream's audio. */
  IncomingVoiceConfiguration onIncomingVoiceWillStart(Session session, IncomingVoiceStreamInfo info);

  void onIncomingVoiceStarted(Session session, IncomingVoiceStream stream);

  void onIncomingVoiceProgress(Session session, IncomingVoiceStream stream, int positionMs);

  void onIncomingVoiceStopped(Session session, IncomingVoiceStream stream);

  void onOutgoingVoiceStateChanged(Session session, OutgoingVoiceStream stream);

  void onOutgoingVoiceError(Session session, OutgoingVoiceStream stream, OutgoingVoiceStreamError error);

  void onOutgoingVoiceProgress(Session session, OutgoingVoiceStream stream, int positionMs);
}
