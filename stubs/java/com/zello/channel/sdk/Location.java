// Stand-in for the Zello channel SDK (not served): a shared location, opaque here. A stand-in, not the SDK.
package com.zello.channel.sdk;

public final class Location {
  private Location() {}
}
