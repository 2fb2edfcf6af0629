/*
 * Keeps a keyed registry of functions that modify an OkHttp client builder and, as a React Native
 * custom client builder, applies them in insertion order to each builder it receives. Registering
 * an existing key replaces its function but keeps its original position. A function that throws is
 * logged and skipped, so the remaining ones still run.
 */
package com.dratatro.dragonforce

import android.util.Log
import com.facebook.react.modules.network.CustomClientBuilder
import okhttp3.OkHttpClient

object WebSocketClientCustomizers : CustomClientBuilder {
    private const val TAG = "WSClientCustomizers"
    private val customizers = LinkedHashMap<String, (OkHttpClient.Builder) -> Unit>()

    @Synchronized
    fun register(key: String, customizer: (OkHttpClient.Builder) -> Unit) {
        customizers[key] = customizer
    }

    @Synchronized
    fun unregister(key: String) {
        customizers.remove(key)
    }

    override fun apply(builder: OkHttpClient.Builder) {
        // Copy under the lock so customizers run without holding it
        val snapshot = synchronized(this) { customizers.entries.toList() }
        for ((key, customizer) in snapshot) {
            try {
                customizer(builder)
            } catch (e: Exception) {
                Log.e(TAG, "WebSocket customizer '$key' failed; skipping", e)
            }
        }
    }

    @Synchronized
    internal fun clearForTest() {
        customizers.clear()
    }
}
