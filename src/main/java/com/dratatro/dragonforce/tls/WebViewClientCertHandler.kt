package com.dratatro.dragonforce.tls

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ClientCertRequest
import android.webkit.WebView
import java.util.concurrent.Executors

/**
 * Handler for WebView-based mTLS.
 *
 * Answers WebView client certificate requests with the certificate from
 * the current [MTLSProvider].
 */
object WebViewClientCertHandler {
    private const val TAG = "WebViewClientCertHandler"

    // Dedicated single-threaded daemon executor for certificate handling.
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "webview-cert-handler").apply { isDaemon = true }
    }

    /**
     * Check if mTLS is available and ready.
     *
     * @return true if certificate is available
     */
    @JvmStatic
    val isAvailable: Boolean
        get() = MTLSProviderHolder.isAvailable()

    /**
     * Handle a client certificate request from WebView.
     *
     * The request is answered on a background thread. If no provider is set,
     * the request is ignored.
     *
     * @param request The certificate request from WebView
     */
    @JvmStatic
    fun handleClientCertRequest(request: ClientCertRequest) {
        // Read once so the background task uses this same instance even if the holder changes
        // meanwhile.
        val provider = MTLSProviderHolder.getOrNull()
        if (provider == null) {
            // Each request must be answered with either proceed or ignore. Here the page continues
            // without a client certificate.
            request.ignore()
            return
        }

        // Key and chain retrieval happen off the calling thread.
        executor.execute {
            try {
                request.proceed(provider.getPrivateKey(), provider.getCertificateChain())
            } catch (e: Exception) {
                Log.e(TAG, "Failed to provide client certificate", e)
                val errorCode = MTLSErrorCode.fromException(e)
                val hostname = request.host ?: "unknown"
                // Guarded separately so a second failure cannot stop the request from being
                // answered below.
                val certFingerprint = try {
                    TLSDiagnostics.getSha256Fingerprint(provider.getClientCertificate())
                } catch (e: Exception) { null }
                TLSDiagnostics.reportError(
                    hostname = hostname,
                    errorCode = errorCode,
                    error = e,
                    clientCertFingerprint = certFingerprint
                )
                request.ignore() // Fall back to no client certificate
            }
        }
    }

    /**
     * Clear any cached client certificate preferences.
     * Call this after certificates have been rotated to ensure WebView doesn't cache the old certificate selection.
     */
    @JvmStatic
    fun clearCertPreferences() {
        // WebView methods are called on the main thread. The null argument means no completion
        // callback.
        Handler(Looper.getMainLooper()).post {
            WebView.clearClientCertPreferences(null)
        }
    }

    /**
     * Reset the certificate handler state.
     * Call this after certificate rotation to refresh cached certificate data.
     */
    @JvmStatic
    fun reset() {
        // Refresh the provider to clear cached state
        MTLSProviderHolder.getOrNull()?.refresh()
    }
}
