// Stand-in for the Zello channel SDK (not served): an incoming image, opaque here. A stand-in, not the SDK.
package com.zello.channel.sdk;

public final class ImageInfo {
  private ImageInfo() {}
}
