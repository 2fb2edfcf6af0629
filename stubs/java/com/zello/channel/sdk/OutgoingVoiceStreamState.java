// Stand-in for the Zello channel SDK (not served): the states of an outgoing voice message. A stand-in, not the SDK.
package com.zello.channel.sdk;

public enum OutgoingVoiceStreamState {
  STARTING,
  ACTIVE,
  STOPPED,
}
