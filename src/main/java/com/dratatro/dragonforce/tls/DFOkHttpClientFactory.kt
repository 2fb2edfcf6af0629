package com.dratatro.dragonforce.tls

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import javax.net.ssl.X509TrustManager

/**
 * Factory for creating OkHttpClient instances for the Dragonforce SDK.
 *
 * This class centralizes OkHttpClient creation and ensures consistent TLS configuration
 * across all SDK components. It provides:
 * - mTLS-enabled clients using [MTLSProviderHolder]
 * - Standard clients for non-mTLS scenarios
 * - Connection pooling for efficiency
 * - Full support for client certificate authentication
 *
 * Usage:
 * ```
 * val client = DFOkHttpClientFactory.createMTLSClient(context)
 * val response = client.newCall(request).execute()
 * ```
 */
object DFOkHttpClientFactory {
    private const val TAG = "DFOkHttpClientFactory"

    private const val CONNECT_TIMEOUT_MS = 30_000L
    private const val READ_TIMEOUT_MS = 30_000L
    private const val WRITE_TIMEOUT_MS = 30_000L

    /**
     * Each client has its own pool, keeping up to 5 idle connections for 5 minutes each.
     */
    private const val MAX_IDLE_CONNECTIONS = 5
    private const val KEEP_ALIVE_DURATION_MINUTES = 5L

    /**
     * One lock guards both cached clients, so reset cannot interleave with a build of either.
     */
    private val lock = Any()

    private var mtlsClient: OkHttpClient? = null

    private var standardClient: OkHttpClient? = null

    /**
     * Get the shared mTLS-enabled OkHttpClient.
     *
     * This client is lazily initialized and cached. It will throw an exception
     * if the mTLS SSL context cannot be obtained.
     *
     * @param context Android context
     * @return mTLS-enabled OkHttpClient
     * @throws RuntimeException if mTLS configuration fails
     */
    @JvmStatic
    fun createMTLSClient(context: Context): OkHttpClient {
        // Check and build happen under the lock, so concurrent first callers share one instance.
        synchronized(lock) {
            if (mtlsClient == null) {
                try {
                    mtlsClient = buildMTLSClient()
                    Log.i(TAG, "mTLS OkHttpClient created successfully")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to create mTLS client", e)
                    // The original exception is kept as the cause. mtlsClient stays null, so the
                    // next call tries the build again.
                    throw RuntimeException("mTLS client initialization failed", e)
                }
            }
            // Non-null here: either it was already set, or it was just built, or the method threw.
            return mtlsClient!!
        }
    }

    /**
     * Get the shared standard OkHttpClient.
     *
     * This client does not have mTLS configured and uses standard system TLS.
     *
     * @return Standard OkHttpClient
     */
    @JvmStatic
    fun createStandardClient(): OkHttpClient {
        synchronized(lock) {
            if (standardClient == null) {
                standardClient = buildStandardClient()
                Log.i(TAG, "Standard OkHttpClient created")
            }
            return standardClient!!
        }
    }

    /**
     * Get the trust manager used by the SSL context provider.
     *
     * @param context Android context
     * @return X509TrustManager used for TLS
     */
    @JvmStatic
    fun getTrustManager(context: Context): X509TrustManager {
        // This reads the holder directly, not the cached client.
        return MTLSProviderHolder.get().getTrustManager()
    }

    /**
     * Evict all connections from the mTLS client's connection pool.
     */
    @JvmStatic
    fun evictConnections() {
        synchronized(lock) {
            // Does nothing if the mTLS client has not been built; the standard client's pool is
            // not touched.
            mtlsClient?.connectionPool?.evictAll()
        }
    }

    /**
     * Reset both the mTLS and standard OkHttpClient instances.
     */
    @JvmStatic
    fun reset() {
        synchronized(lock) {
            mtlsClient?.let {
                // Releases the dispatcher's threads and pooled connections before the reference is
                // dropped. The next create call builds a new client.
                it.dispatcher.executorService.shutdown()
                it.connectionPool.evictAll()
            }
            mtlsClient = null

            standardClient?.let {
                it.dispatcher.executorService.shutdown()
                it.connectionPool.evictAll()
            }
            standardClient = null

            Log.i(TAG, "OkHttpClient instances reset")
        }
    }

    /**
     * Check if mTLS is properly configured and available.
     *
     * @param context Android context
     * @return true if mTLS is available
     */
    @JvmStatic
    fun isMTLSAvailable(context: Context): Boolean {
        return MTLSProviderHolder.isAvailable()
    }

    // =========================================================
    // Builder Methods
    // =========================================================

    private fun buildMTLSClient(): OkHttpClient {
        val provider = MTLSProviderHolder.get()
        // The suppliers run on each use, so a provider that swaps its socket factory or trust
        // manager takes effect without rebuilding. The provider itself is captured once, until
        // reset.
        val socketFactory = DelegatingSSLSocketFactory { provider.getSSLSocketFactory() }
        val trustManager = DelegatingX509TrustManager { provider.getTrustManager() }

        return OkHttpClient.Builder()
            .sslSocketFactory(socketFactory, trustManager)
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .connectionPool(
                ConnectionPool(MAX_IDLE_CONNECTIONS, KEEP_ALIVE_DURATION_MINUTES, TimeUnit.MINUTES)
            )
            .retryOnConnectionFailure(true)
            .build()
    }

    private fun buildStandardClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .connectionPool(
                ConnectionPool(MAX_IDLE_CONNECTIONS, KEEP_ALIVE_DURATION_MINUTES, TimeUnit.MINUTES)
            )
            .retryOnConnectionFailure(true)
            .build()
    }
}
