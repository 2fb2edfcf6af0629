package com.dratatro.dragonforce.tls

import android.app.Activity
import android.content.Context
import android.security.KeyChain
import android.util.Log
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Requests access to a KeyChain alias via [KeyChain.choosePrivateKeyAlias]
 * when the app cannot yet read its private key.
 */
object KeyChainGrant {
    private const val TAG = "KeyChainGrant"

    // Tracks aliases already attempted this session to avoid re-prompting in a loop
    // if the grant is denied or dismissed. Cleared by reset().
    private val attempted = Collections.synchronizedSet(HashSet<String>())

    /**
     * KeyChain.getPrivateKey blocks, so access checks run on this one background thread. Requests
     * are handled in order. Because the thread is a daemon, it does not keep the process alive.
     */
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "keychain-grant").apply { isDaemon = true } }

    /** Requests the grant for [alias] if it is not already accessible. */
    @JvmStatic
    fun requestIfNeeded(
        activity: Activity,
        alias: String,
        host: String?,
        port: Int,
    ) {
        val appContext = activity.applicationContext
        executor.execute {
            // Access is checked before marking the alias as attempted. An alias that is already
            // accessible is therefore never recorded, and a later loss of access can still prompt.
            if (hasAccess(appContext, alias)) return@execute
            // add() returns false when the alias is already present, so each alias prompts at most
            // once until reset().
            if (!attempted.add(alias)) return@execute
            // choosePrivateKeyAlias needs the UI thread. The activity could finish while this task
            // waits in the queue.
            activity.runOnUiThread { choose(activity, alias, host, port) }
        }
    }

    /** Clears the per-alias attempt guard so the next [requestIfNeeded] prompts again. */
    @JvmStatic
    fun reset() {
        attempted.clear()
    }

    @Suppress("TooGenericExceptionCaught")
    @JvmStatic
    fun hasAccess(
        context: Context,
        alias: String,
    ): Boolean =
        try {
            KeyChain.getPrivateKey(context.applicationContext, alias) != null
        } catch (ignored: Exception) {
            // Any failure is treated as "not accessible yet".
            false
        }

    private fun choose(
        activity: Activity,
        alias: String,
        host: String?,
        port: Int,
    ) {
        // The activity may have finished between queuing and running this, and the chooser needs a
        // live one.
        if (activity.isFinishing || activity.isDestroyed) return
        Log.i(TAG, "Requesting KeyChain access for alias $alias")
        KeyChain.choosePrivateKeyAlias(
            activity,
            { selected ->
                if (selected != null) {
                    // The user may pick a different alias than requested. It is persisted so
                    // getSelectedAlias prefers it from now on.
                    KeyChainCertificateProvider.setSelectedAlias(activity, selected)
                    MTLSProviderHolder.getOrNull()?.swapProvider(
                        KeyChainCertificateProvider(activity, selected),
                    )
                }
            },
            null,
            null,
            host,
            port,
            alias,
        )
    }
}
