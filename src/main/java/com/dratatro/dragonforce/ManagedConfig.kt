package com.dratatro.dragonforce

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.RestrictionsManager
import android.os.Build
import android.os.Bundle

/**
 * Reader for Android Managed Configuration values, taken from the application
 * restrictions reported by the RestrictionsManager.
 */
object ManagedConfig {

    /**
     * Key names as they appear in the application restrictions bundle.
     */
    const val DEFAULT_SERVER = "defaultServer"
    const val MTLS_DEFAULT_CERT_ALIAS = "mtlsDefaultCertAlias"
    const val MTLS_AUTO_REQUEST_CERT_ACCESS = "mtlsAutoRequestCertAccess"
    const val MTLS_ALLOW_CERT_SELECTION = "mtlsAllowCertSelection"

    @JvmStatic
    fun defaultServer(context: Context): String? = read(context, DEFAULT_SERVER)

    /** Managed/default KeyChain client-certificate alias, or null. */
    @JvmStatic
    fun mtlsDefaultCertAlias(context: Context): String? = read(context, MTLS_DEFAULT_CERT_ALIAS)

    /** Whether to request client-certificate access automatically; falls back to the app resource value. */
    @JvmStatic
    fun mtlsAutoRequestCertAccess(context: Context): Boolean =
        readBoolean(context, MTLS_AUTO_REQUEST_CERT_ACCESS) ?: context.resources.getBoolean(R.bool.mtlsAutoRequestCertAccess)

    /**
     * The resource value applies only when the restriction is absent, not when it is false.
     */
    @JvmStatic
    fun mtlsAllowCertSelection(context: Context): Boolean =
        readBoolean(context, MTLS_ALLOW_CERT_SELECTION) ?: context.resources.getBoolean(R.bool.mtlsAllowCertSelection)

    /** Invokes [onChange] whenever the application restrictions change. */
    @JvmStatic
    fun observe(context: Context, onChange: () -> Unit) {
        // Registered on the application context and never unregistered, so it lasts for the
        // process.
        val app = context.applicationContext
        val receiver = object : BroadcastReceiver() {
            // onReceive runs on the main thread, so onChange must not block.
            override fun onReceive(ctx: Context, intent: Intent) = onChange()
        }
        val filter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
        // The export-flag overload exists from API 33; NOT_EXPORTED still receives this system
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            app.registerReceiver(receiver, filter)
        }
    }

    private fun read(context: Context, key: String): String? {
        val bundle = restrictions(context) ?: return null
        // Blank or whitespace-only values count as unset and yield null.
        bundle.getString(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    /** Returns the boolean stored under [key], or null when the key is not set. */
    private fun readBoolean(context: Context, key: String): Boolean? {
        // containsKey separates an unset key from an explicit false.
        val bundle = restrictions(context)?.takeIf { it.containsKey(key) } ?: return null
        return bundle.getBoolean(key)
    }

    /**
     * Null when no RestrictionsManager is available, which every reader treats as unset.
     */
    private fun restrictions(context: Context): Bundle? =
        (context.getSystemService(Context.RESTRICTIONS_SERVICE) as? RestrictionsManager)
            ?.applicationRestrictions
}
