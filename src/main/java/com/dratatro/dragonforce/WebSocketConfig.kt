/*
 * Registers a customizer that gives OkHttp clients built through WebSocketClientCustomizers a
 * 30-second ping interval.
 */
package com.dratatro.dragonforce

import java.util.concurrent.TimeUnit

object WebSocketConfig {
    private const val PING_INTERVAL_SECONDS = 30L

    fun install() {
        WebSocketClientCustomizers.register("keepalive-ping") { builder ->
            builder.pingInterval(PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
        }
    }
}
