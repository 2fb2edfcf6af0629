package com.dratatro.dragonforce

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * Reads the currently selected server endpoint from the app's private
 * `dfconfig` SharedPreferences (a JSON map of server name -> server data).
 */
object ServerConfig {

    data class Endpoint(val host: String, val port: Int)

    /** The selected server's endpoint, or null if none is currently selected. */
    @JvmStatic
    fun currentEndpoint(context: Context): Endpoint? {
        val prefs = context.getSharedPreferences("dfconfig", Context.MODE_PRIVATE)
        val selected = prefs.getString("server", null) ?: return null
        val servers = prefs.getString("servers", null) ?: return null
        val address = try {
            // Malformed JSON or a missing entry yields null or "", and both end in a null return.
            JSONObject(servers).optJSONObject(selected)?.optString("address")
        } catch (_: Exception) {
            null
        }
        if (address.isNullOrBlank()) return null
        /**
         * Without a scheme, "example.org:8443" would parse with "example.org" as the scheme.
         * Prefixing gives host example.org, port 8443.
         */
        val uri = Uri.parse(if (address.contains("://")) address else "https://$address")
        val host = uri.host ?: return null
        /**
         * Uri.port is -1 when absent, so the port falls back to 443.
         */
        val port = if (uri.port > 0) uri.port else 443
        return Endpoint(host, port)
    }
}
