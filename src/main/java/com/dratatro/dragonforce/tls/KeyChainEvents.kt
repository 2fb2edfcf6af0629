package com.dratatro.dragonforce.tls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Observes KeyChain changes and key-access changes via system broadcasts.
 */
object KeyChainEvents {
    /**
     * Registers a [BroadcastReceiver] for `KEYCHAIN_CHANGED` and
     * `KEY_ACCESS_CHANGED`. Invokes [onChange] on the main thread when a
     * change is detected. On API < 26 this is a no-op.
     */
    @JvmStatic
    fun observe(
        context: Context,
        onChange: () -> Unit,
    ) {
        // The two KeyChain actions only exist from API 26, so older devices get no callback at
        // all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val appContext = context.applicationContext
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    ctx: Context,
                    intent: Intent,
                ) {
                    // onChange is invoked on the main thread for every broadcast, with no
                    // coalescing. Any KeyChain read it triggers has to be moved off that thread.
                    onChange()
                }
            }

        val filter =
            IntentFilter().apply {
                addAction("android.security.action.KEYCHAIN_CHANGED")
                addAction("android.security.action.KEY_ACCESS_CHANGED")
            }

        // On Android 13+ (API 33), receivers must declare exported or not;
        // this one is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // These are system broadcasts, which still reach a receiver that is not exported.
            appContext.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            // Before API 33 the exported flag does not exist, so the two-argument form is used.
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appContext.registerReceiver(receiver, filter)
        }
    }
}
