/*
 * Starts the app and serves as the React Native host. The host is built lazily from the autolinked
 * packages plus the app's own native packages. onCreate starts crash reporting, seeds the stored
 * default server, sets up the WebSocket client and installs client-certificate handling. It also
 * registers observers so that restriction changes re-apply the managed alias and KeyChain changes
 * reach the installer. Loading React Native comes last, after all of this native setup.
 */
package com.dratatro.dragonforce

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.bugsnag.android.Bugsnag
import com.dratatro.dragonforce.audiorecorder.AudioRecorderPackage
import com.dratatro.dragonforce.ptt.WalkieFleetPackage
import com.dratatro.dragonforce.ptt.ZelloPackage
import com.dratatro.dragonforce.tls.KeyChainEvents
import com.dratatro.dragonforce.tls.MTLSInstaller
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.modules.websocket.WebSocketModule
import org.json.JSONObject
import java.util.HashMap
import java.util.UUID

class MainApplication : Application(), ReactApplication {
  /**
   * Lazy, so the package list and host are only built the first time reactHost is read.
   */
  override val reactHost: ReactHost by lazy {
    val context: Context = applicationContext
    val packageList =
        PackageList(this)
            .packages
            .apply {
              add(AudioManagerPackage())
              add(BatteryPackage())
              add(BluetoothPackage())
              add(ServicePackage())
              add(DeviceLocationPackage())
              add(DatabasePackage())
              add(NotifyPackage())
              add(UtilsPackage())
              add(ImmersivePackage())
              add(ZelloPackage())
              add(WalkieFleetPackage())
              add(ImageMetadataPackage())
              add(AudioRecorderPackage())
              add(TimerPackage())
              add(NetworkSecurityPackage())
            }
    DefaultReactHost.getDefaultReactHost(context, packageList)
  }

  override fun onCreate() {
    super.onCreate()
    startBugsnag()
    checkForDefaultServer()

    // Both WebSocket hooks are set here, before loadReactNative at the end of onCreate.
    WebSocketModule.setCustomClientBuilder(WebSocketClientCustomizers)
    WebSocketConfig.install()

    // Install client-certificate handling with the managed default alias.
    val context: Context = this
    MTLSInstaller.install(
        context,
        managedAlias = ManagedConfig.mtlsDefaultCertAlias(context),
    )
    // Re-apply the managed alias whenever the application restrictions change.
    ManagedConfig.observe(context) { MTLSInstaller.setManagedAlias(ManagedConfig.mtlsDefaultCertAlias(context)) }
    // Notify the installer whenever the KeyChain changes.
    KeyChainEvents.observe(context) { MTLSInstaller.onKeyChainChanged() }

    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }

  private fun startBugsnag() {
    // A build-time boolean resource can turn crash reporting off entirely.
    if (resources.getBoolean(R.bool.bugsnagDisabled)) {
      return
    }

    Bugsnag.start(this)
  }

  // Seeds the "dfconfig" SharedPreferences ([server] / [servers]) with a default server
  // entry from managed config (defaultServer key), falling back to R.string.defaultServer.
  private fun checkForDefaultServer() {
    try {
      val sharedPrefs: SharedPreferences = getSharedPreferences("dfconfig", MODE_PRIVATE)
      val currentServer = sharedPrefs.getString("server", "")
      val servers = sharedPrefs.getString("servers", "")

      // Returns only when both keys are set; a selected server with an empty list gets a fresh
      // list holding it, under its own id, at the default address.
      if (!servers.isNullOrEmpty() && !currentServer.isNullOrEmpty()) return
      val noServerSelected = currentServer.isNullOrEmpty()
      // A managed value wins over the bundled resource; ManagedConfig returns null for blank or
      // whitespace-only values, which triggers the fallback.
      val defaultAddress = ManagedConfig.defaultServer(this) ?: getString(R.string.defaultServer)
      // With no usable address, the stored values are left untouched.
      if (defaultAddress.isEmpty()) return

      // For example, server "abc" with an empty list produces servers
      // {"abc":{"name":addr,"address":addr}}. With no server selected, a random UUID becomes both
      // the key and the selection, and any existing list is replaced by this one entry.
      val uuid = if (noServerSelected) UUID.randomUUID().toString() else currentServer!!
      val entry: MutableMap<String, Any?> = HashMap()
      entry["name"] = defaultAddress
      entry["address"] = defaultAddress
      val remote: MutableMap<String, Map<String, Any?>> = HashMap()
      remote[uuid] = entry
      val jsonString = JSONObject(remote.toMap()).toString()
      // commit writes synchronously; the two keys are saved in separate edits.
      sharedPrefs.edit().putString("server", uuid).commit()
      sharedPrefs.edit().putString("servers", jsonString).commit()
    } catch (e: Exception) {
      Log.e("Utils", e.message!!)
    }
  }
}
