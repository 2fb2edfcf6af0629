// Stand-in for the Zello channel SDK (not served): the features a channel can offer. A stand-in, not the SDK.
package com.zello.channel.sdk;

public enum ChannelFeature {
  ImageMessages,
  TextMessages,
  LocationMessages,
}
