/*
 * Exposes the Zello manager to React Native as connect, disconnect, push-to-talk and replay
 * methods. It holds the outgoing stream between pttDown and pttUp, and is the listener of the
 * PTTReceiver it hands to the manager.
 */
package com.dratatro.dragonforce.ptt;

import android.util.Log;

import com.dratatro.dragonforce.Callback;
import com.dratatro.dragonforce.PushToTalkModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.zello.channel.sdk.OutgoingVoiceStream;

public class ZelloModule extends PushToTalkModule implements PTTReceiver.Listener {

  private final ReactApplicationContext reactContext;
  private final ZelloManager zello;
  /**
   * Non-null only between a pttDown that got a stream and the matching pttUp.
   */
  private OutgoingVoiceStream stream = null;

  public ZelloModule(ReactApplicationContext reactContext) {
    super(reactContext);

    this.reactContext = reactContext;
    zello = new ZelloManager(reactContext, new PTTReceiver(this));
  }

  @ReactMethod
  public void addListener(String eventName) {
    Log.d(getName(), String.format("Added listener for \"%s\"", eventName));
  }

  @ReactMethod
  public void removeListeners(double count) {
    Log.d(getName(), String.valueOf(count));
  }

  // Name for module register to use
  @Override
  public String getName() {
    return "ZelloModule";
  }

  @ReactMethod
  @Override
  public void pttDown() {
    // Null when no session exists yet.
    stream = zello.startVoiceMessage();
  }

  @ReactMethod
  @Override
  public void pttUp() {
    // A pttUp without an active stream does nothing.
    if (stream == null) return;
    stream.stop();
    stream = null;
  }

  @Override
  public void replayLastMessage() {
    zello.replayLastMessage();
  }

  @ReactMethod
  public void connect(final String network, final String issuer, final String username,
      final String password, final String channel, final Promise promise) {
    // Resolves the promise with the boolean connection result.
    Callback callback = result -> {
      Log.d(getName(), "zello::connect\tDONE\t" + channel);
      promise.resolve(result);
    };

    Log.d(getName(), "zello::connect\tSTART\t" + channel);
    // Any existing session is disconnected before the new one is built.
    if (zello != null) zello.disconnect();
    zello.establishSession(reactContext, network, issuer, username, password, channel, callback);
  }

  @ReactMethod
  public void disconnect() {
    Log.d(getName(), "zello::disconnect\tSTART");
    zello.disconnect();
  }
}
