package com.dratatro.dragonforce.tls

import android.util.Log
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Main provider class for mTLS implementation
 * Manages certificates, key managers, and trust managers
 */
class MTLSProvider(
    certificateProvider: CertificateProvider,
    private val tlsVersion: String = DEFAULT_TLS_VERSION
) {
    /**
     * Volatile so readers outside the lock see a swapped provider. Only swapProvider changes it.
     */
    @Volatile
    var certificateProvider: CertificateProvider = certificateProvider
        private set
    private var trustManager: X509TrustManager? = null
    private var keyManager: MTLSKeyManager? = null
    private var sslContext: SSLContext? = null
    private val lock = Any()

    /**
     * Returns true only when the configured provider can actually present a usable
     * client certificate: presence, validity and the private key are all checked.
     */
    fun isAvailable(): Boolean {
        return try {
            if (certificateProvider.hasCertificate() && certificateProvider.isValid()) {
                // Forces first-use resolution of the private key; a failure is
                // caught below and reported as unavailable.
                certificateProvider.getPrivateKey()
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "mTLS availability check failed", e)
            false
        }
    }

    /**
     * Get trust manager that validates server certificates
     * Uses system trust manager by default
     */
    fun getTrustManager(): X509TrustManager {
        return synchronized(lock) {
            if (trustManager == null) {
                trustManager = createSystemTrustManager()
            }
            trustManager!!
        }
    }

    /**
     * Get key manager that provides client certificates
     */
    fun getKeyManager(): MTLSKeyManager {
        return synchronized(lock) {
            if (keyManager == null) {
                // The key manager captures the provider current at creation. That is why
                // swapProvider clears this cache along with the provider.
                keyManager = MTLSKeyManager(certificateProvider)
            }
            keyManager!!
        }
    }

    /**
     * Get SSL context configured for mTLS
     */
    fun getSSLContext(): SSLContext {
        return synchronized(lock) {
            if (sslContext == null) {
                // "TLS" lets the platform pick the protocol version rather than pinning one.
                val ctx = SSLContext.getInstance(tlsVersion)
                // Calls getKeyManager and getTrustManager while holding the lock. synchronized is
                // reentrant, so this does not deadlock.
                ctx.init(
                    arrayOf<KeyManager>(getKeyManager()),
                    arrayOf<TrustManager>(getTrustManager()),
                    SecureRandom()
                )
                sslContext = ctx
            }
            sslContext!!
        }
    }

    /**
     * Get SSL socket factory for mTLS connections
     */
    fun getSSLSocketFactory(): SSLSocketFactory {
        // Callers that keep this factory keep the old context after resetCache(). They must fetch
        // it again.
        return getSSLContext().socketFactory
    }

    /**
     * Get the client certificate
     */
    @Throws(CertificateProvisionException::class)
    fun getClientCertificate(): X509Certificate {
        return certificateProvider.getCertificate()
    }

    /**
     * Get the full certificate chain
     */
    @Throws(CertificateProvisionException::class)
    fun getCertificateChain(): Array<X509Certificate> {
        return certificateProvider.getCertificateChain()
    }

    /**
     * Get the private key
     */
    @Throws(CertificateProvisionException::class)
    fun getPrivateKey(): PrivateKey {
        return certificateProvider.getPrivateKey()
    }

    /**
     * Get certificate metadata
     */
    @Throws(CertificateProvisionException::class)
    fun getCertificateMetadata(): CertificateMetadata {
        return certificateProvider.getMetadata()
    }

    /**
     * Reset cached components (call when certificate changes)
     */
    fun resetCache() {
        synchronized(lock) {
            sslContext = null
            keyManager = null
            trustManager = null
        }
    }

    /**
     * Refresh the current certificate source without swapping providers,
     * then drop cached TLS state, pooled connections and WebView
     * certificate preferences.
     */
    fun refresh() {
        // The provider refreshes before the cache is cleared, so the next getSSLContext builds
        // from the refreshed material.
        certificateProvider.refresh()
        resetCache()
        DFOkHttpClientFactory.evictConnections()
        // Drop the WebView's certificate-preference cache so the
        // next client certificate request is handled afresh.
        WebViewClientCertHandler.clearCertPreferences()
    }

    /**
     * Swap to a different certificate provider and reset the derived TLS
     * state (trust manager, key manager, SSL context) so the next use makes
     * fresh HTTP clients.
     *
     * Connections and WebView preferences are also evicted so old sessions
     * and cache entries do not outlive the previous provider.
     */
    fun swapProvider(newProvider: CertificateProvider) {
        // Read outside the lock, only for logging.
        val newStore = newProvider.getStore()
        val newAlias = newProvider.getCertificateAlias()
        Log.i(TAG, "Certificate provider swapped to $newStore (alias=${newAlias ?: "unknown"})")
        synchronized(lock) {
            // The swap and cache clear share one lock, so no getter can pair the new provider with
            // a key manager built for the old one.
            certificateProvider = newProvider
            sslContext = null
            keyManager = null
            trustManager = null
        }
        DFOkHttpClientFactory.evictConnections()
        WebViewClientCertHandler.clearCertPreferences()
    }

    /**
     * Create system-wide trust manager
     */
    private fun createSystemTrustManager(): X509TrustManager {
        val trustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        // A null KeyStore selects the platform's default CA store.
        trustManagerFactory.init(null as KeyStore?)

        val trustManagers = trustManagerFactory.trustManagers
        // The first X509TrustManager is used. Throws if the platform returns none.
        return trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            ?: throw IllegalStateException("No X509TrustManager found in system")
    }

    companion object {
        private const val TAG = "MTLSProvider"
        const val DEFAULT_TLS_VERSION = "TLS"
    }
}
