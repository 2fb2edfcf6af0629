package com.dratatro.dragonforce

import android.security.KeyChain
import android.util.Log
import com.dratatro.dragonforce.tls.CertificateProvider
import com.dratatro.dragonforce.tls.CertificateProvisionException
import com.dratatro.dragonforce.tls.DFOkHttpClientFactory
import com.dratatro.dragonforce.tls.KeyChainCertificateProvider
import com.dratatro.dragonforce.tls.MTLSInstaller
import com.dratatro.dragonforce.tls.MTLSProviderHolder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import okhttp3.Request
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Locale
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Network Security Module - React Native Bridge
 *
 * Exposes mTLS certificate management functionality to TypeScript/JavaScript:
 * - Certificate information retrieval
 * - Certificate provider refresh operations
 * - Connection testing with mTLS
 * - mTLS status and certificate selection
 */
class NetworkSecurityModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "NetworkSecurityModule"
    }

    /**
     * The holder is read on every access, so a provider swapped in by selectCertificate is seen at
     * once. Two reads in one method may therefore hit different providers.
     */
    private val certificateProvider: CertificateProvider
        get() = MTLSProviderHolder.get().certificateProvider

    /**
     * Locale.US keeps the digits ASCII. Times use the device default time zone and carry no
     * offset.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    override fun getName(): String = "NetworkSecurityModule"

    override fun getConstants(): Map<String, Any> {
        return mapOf(
            "MTLS_ENABLED" to MTLSInstaller.isInstalled(),
            "CERT_EXPIRY_WARNING_DAYS" to 7,
            "MTLS_CERT_SELECTION" to ManagedConfig.mtlsAllowCertSelection(reactContext),
            "HAS_BUNDLED_CERTIFICATE" to false
        )
    }

    /**
     * Get certificate information
     *
     * @return WritableMap with certificate details:
     * - subject: Certificate subject DN
     * - issuer: Certificate issuer DN
     * - notBefore: Validity start date (yyyy-MM-dd HH:mm:ss)
     * - notAfter: Validity end date (yyyy-MM-dd HH:mm:ss)
     * - fingerprint: SHA-256 fingerprint
     * - serialNumber: Certificate serial number
     * - isValid: Whether certificate is currently valid
     * - daysUntilExpiry: Days until certificate expires
     * - expiringSoon: Whether certificate expires within warning period
     */
    @ReactMethod
    fun getCertificateInfo(promise: Promise) {
        try {
            // A missing certificate resolves rather than rejects, and every key is still present,
            // so callers can branch on hasCertificate.
            if (!certificateProvider.hasCertificate()) {
                val result = Arguments.createMap()
                result.putBoolean("hasCertificate", false)
                result.putNull("subject")
                result.putNull("issuer")
                result.putNull("notBefore")
                result.putNull("notAfter")
                result.putNull("fingerprint")
                result.putNull("serialNumber")
                result.putBoolean("isValid", false)
                result.putInt("daysUntilExpiry", 0)
                result.putBoolean("expiringSoon", false)
                promise.resolve(result)
                return
            }

            val metadata = certificateProvider.getMetadata()

            val result = Arguments.createMap()
            result.putBoolean("hasCertificate", true)
            result.putString("subject", metadata.subject)
            result.putString("issuer", metadata.issuer)
            result.putString("notBefore", dateFormat.format(metadata.notBefore))
            result.putString("notAfter", dateFormat.format(metadata.notAfter))
            result.putString("fingerprint", metadata.sha256Fingerprint)
            result.putString("serialNumber", metadata.serialNumber)
            result.putBoolean("isValid", metadata.isValid())
            // daysUntilExpiry is narrowed with toInt(), so it must fit in an Int for the bridge.
            result.putInt("daysUntilExpiry", metadata.getDaysUntilExpiry().toInt())
            // The 7 here must match CERT_EXPIRY_WARNING_DAYS and the same call in getMTLSStatus,
            // or JS and native disagree on "soon".
            result.putBoolean("expiringSoon", metadata.isExpiringSoon(7))

            promise.resolve(result)

        } catch (e: CertificateProvisionException) {
            Log.e(TAG, "Failed to get certificate info: ${e.getDetailedMessage()}", e)
            promise.reject(e.errorCode.name, e.getDetailedMessage(), e)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error getting certificate info", e)
            promise.reject("UNKNOWN_ERROR", "Failed to get certificate info: ${e.message}", e)
        }
    }

    /**
     * Check if client certificate is configured and valid
     *
     * @return true if certificate is configured and currently valid
     */
    @ReactMethod
    fun isCertificateValid(promise: Promise) {
        try {
            // The && short-circuits, so isValid is never read when no certificate is configured.
            val isValid = certificateProvider.hasCertificate() && certificateProvider.isValid()
            promise.resolve(isValid)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check certificate validity", e)
            promise.reject("VALIDATION_ERROR", e.message, e)
        }
    }

    /**
     * Get certificate fingerprint for display/verification
     *
     * @return SHA-256 fingerprint, or null if no certificate is configured
     */
    @ReactMethod
    fun getCertificateFingerprint(promise: Promise) {
        try {
            if (!certificateProvider.hasCertificate()) {
                promise.resolve(null)
                return
            }
            val metadata = certificateProvider.getMetadata()
            promise.resolve(metadata.sha256Fingerprint)
        } catch (e: CertificateProvisionException) {
            promise.reject(e.errorCode.name, e.getDetailedMessage(), e)
        } catch (e: Exception) {
            promise.reject("UNKNOWN_ERROR", e.message, e)
        }
    }

    /**
     * Refresh the client certificate through the current provider holder.
     *
     * @return true once the refresh has been triggered without an error
     */
    @ReactMethod
    fun refreshCertificate(promise: Promise) {
        try {
            // Resolves true only when refresh() returns without throwing; the new certificate is
            // not checked here.
            MTLSProviderHolder.get().refresh()
            promise.resolve(true)

        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing certificate", e)
            promise.reject("REFRESH_ERROR", e.message, e)
        }
    }

    /**
     * Test connection to a URL with mTLS
     *
     * Performs an actual HTTP request to verify mTLS connectivity.
     * Returns detailed result including TLS handshake info.
     *
     * @param url The URL to test
     * @return ConnectionTestResult with:
     *   - success: Whether connection succeeded
     *   - statusCode: HTTP status code (if successful)
     *   - latencyMs: Request latency in milliseconds
     *   - mtlsUsed: Whether mTLS was used in connection
     *   - protocol: HTTP protocol of the response
     *   - error: Error message (if failed)
     *   - errorCode: Specific error code for troubleshooting
     */
    @ReactMethod
    fun testConnection(url: String, promise: Promise) {
        // Run in background thread to avoid blocking main thread
        Thread {
            // Runs on a new thread per call, and the promise is settled from that thread. The
            // blocking execute() never runs on the bridge thread.
            try {
                val result = performConnectionTest(url)
                promise.resolve(result)
            } catch (e: Exception) {
                Log.e(TAG, "Connection test failed unexpectedly", e)
                promise.reject("CONNECTION_TEST_ERROR", e.message, e)
            }
        }.start()
    }

    /**
     * Request failures never propagate from here; each is folded into the map with success=false,
     * so the JS promise resolves on failure too.
     */
    private fun performConnectionTest(url: String): WritableMap {
        val result = Arguments.createMap()
        result.putString("url", url)

        // The timer starts before the client is built, so latencyMs includes client setup and, on
        // failure, the time until the exception was thrown.
        val startTime = System.currentTimeMillis()

        try {
            result.putBoolean("mtlsAvailable", DFOkHttpClientFactory.isMTLSAvailable(reactContext))

            // Create mTLS-enabled client
            val client = DFOkHttpClientFactory.createMTLSClient(reactContext)

            // Use HEAD request to minimize data transfer
            val request = Request.Builder()
                .url(url)
                .head()
                .build()

            // use() closes the response. HEAD means there is no body to drain.
            client.newCall(request).execute().use { response ->
                val latencyMs = System.currentTimeMillis() - startTime

                result.putBoolean("success", true)
                result.putInt("statusCode", response.code)
                result.putString("statusMessage", response.message)
                result.putDouble("latencyMs", latencyMs.toDouble())
                // False when there is no handshake (plain http) or no client certificate was sent,
                // so success=true with mtlsUsed=false is possible.
                result.putBoolean(
                    "mtlsUsed",
                    response.handshake?.localCertificates?.isNotEmpty() == true
                )
                result.putString("protocol", response.protocol.toString())
                result.putNull("error")
                result.putNull("errorCode")

                // Add handshake details
                val handshake = response.handshake
                if (handshake != null) {
                    result.putString("tlsVersion", handshake.tlsVersion.javaName)
                    result.putString("cipherSuite", handshake.cipherSuite.javaName)
                }
            }

            return result

        } catch (e: SSLHandshakeException) {
            handleConnectionError(result, startTime, "MTLS_HANDSHAKE_FAILED", "TLS handshake failed: ${e.message}")
        } catch (e: SSLPeerUnverifiedException) {
            handleConnectionError(result, startTime, "MTLS_HOSTNAME_MISMATCH", "Hostname verification failed: ${e.message}")
        } catch (e: SSLException) {
            handleConnectionError(result, startTime, "TLS_ERROR", "TLS error: ${e.message}")
        } catch (e: UnknownHostException) {
            handleConnectionError(result, startTime, "DNS_ERROR", "DNS resolution failed: ${e.message}")
        } catch (e: SocketTimeoutException) {
            handleConnectionError(result, startTime, "TIMEOUT", "Connection timed out")
        } catch (e: Exception) {
            handleConnectionError(result, startTime, "CONNECTION_ERROR", "Connection failed: ${e.message}")
        }

        return result
    }

    /**
     * Writes the same keys as the success path, with nulls, so JS sees one shape. tlsVersion and
     * cipherSuite are simply absent on failure.
     */
    private fun handleConnectionError(
        result: WritableMap,
        startTime: Long,
        errorCode: String,
        errorMessage: String
    ) {
        val latencyMs = System.currentTimeMillis() - startTime

        result.putBoolean("success", false)
        result.putNull("statusCode")
        result.putNull("statusMessage")
        result.putDouble("latencyMs", latencyMs.toDouble())
        result.putBoolean("mtlsUsed", false)
        result.putNull("protocol")
        result.putString("error", errorMessage)
        result.putString("errorCode", errorCode)
    }

    /**
     * Get mTLS status for diagnostics
     *
     * @return map with:
     * - hasCertificate: Whether certificate is configured
     * - mtlsAvailable / mtlsEnabled: Provider availability and installer state
     * - alias, store, aliasSource, managedAlias: Where the certificate comes from
     * - subject, issuer, fingerprint, notAfter: Certificate details
     * - isValid, daysUntilExpiry, expiringSoon: Validity information
     */
    @ReactMethod
    fun getMTLSStatus(promise: Promise) {
        try {
            val result = Arguments.createMap()

            val hasCertificate = certificateProvider.hasCertificate()
            result.putBoolean("hasCertificate", hasCertificate)
            result.putBoolean("mtlsAvailable", MTLSProviderHolder.get().isAvailable())
            result.putBoolean("mtlsEnabled", MTLSInstaller.isInstalled())
            val alias = currentAlias()
            result.putString("alias", alias)
            result.putString("store", certificateProvider.getStore())
            result.putString("aliasSource", MTLSInstaller.aliasSource(reactContext))
            result.putString("managedAlias", MTLSInstaller.managedAlias())

            // A metadata failure downgrades to a partial map instead of rejecting the whole status
            // call.
            if (hasCertificate) {
                try {
                    val metadata = certificateProvider.getMetadata()
                    result.putString("subject", metadata.subject)
                    result.putString("issuer", metadata.issuer)
                    result.putString("fingerprint", metadata.sha256Fingerprint)
                    result.putString("notAfter", dateFormat.format(metadata.notAfter))
                    result.putBoolean("isValid", metadata.isValid())
                    result.putInt("daysUntilExpiry", metadata.getDaysUntilExpiry().toInt())
                    result.putBoolean("expiringSoon", metadata.isExpiringSoon(7))
                } catch (e: Exception) {
                    Log.w(TAG, "Could not retrieve certificate metadata", e)
                    result.putNull("subject")
                    result.putNull("fingerprint")
                    result.putBoolean("isValid", false)
                }
            } else {
                result.putNull("subject")
                result.putNull("issuer")
                result.putNull("fingerprint")
                result.putNull("notAfter")
                result.putBoolean("isValid", false)
                result.putInt("daysUntilExpiry", 0)
                result.putBoolean("expiringSoon", false)
            }

            promise.resolve(result)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to get mTLS status", e)
            promise.reject("STATUS_ERROR", e.message, e)
        }
    }

    /**
     * Let the user pick a different client certificate from the system chooser
     * (stores the alias and swaps the certificate provider). Only available when enabled.
     */
    @ReactMethod
    fun selectCertificate(promise: Promise) {
        // Checked at call time, not from the MTLS_CERT_SELECTION constant, so a config change
        // takes effect without reloading the constants.
        if (!ManagedConfig.mtlsAllowCertSelection(reactContext)) {
            promise.reject("SELECT_DISABLED", "Certificate selection is disabled for this build")
            return
        }
        // The system chooser needs a foreground Activity. Without one the call is rejected before
        // KeyChain is touched.
        val activity = reactContext.currentActivity ?: run {
            promise.reject("NO_ACTIVITY", "No current activity available")
            return
        }
        try {
            // The nulls and -1 mean no key-type, issuer, host or port filter and no preselected
            // alias, so every installed key is offered.
            KeyChain.choosePrivateKeyAlias(
                activity,
                { alias ->
                    if (alias != null) {
                        Log.i(TAG, "Certificate selected: $alias")
                        // The alias is stored and the provider swapped before resolving, so JS
                        // code that runs after the promise sees the new certificate.
                        KeyChainCertificateProvider.setSelectedAlias(reactContext, alias)
                        MTLSProviderHolder.get().swapProvider(
                            KeyChainCertificateProvider(reactContext, alias)
                        )
                        promise.resolve(alias)
                    } else {
                        Log.i(TAG, "Certificate selection cancelled")
                        // Cancelling is not an error; JS receives null and the current provider is
                        // left unchanged.
                        promise.resolve(null)
                    }
                },
                null, null, null, -1, null
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch certificate chooser", e)
            promise.reject("SELECT_ERROR", e.message, e)
        }
    }

    /**
     * A non-null KeyChain alias wins; otherwise the provider's own certificateAlias is used, which
     * may be null.
     */
    private fun currentAlias(): String? {
        val provider = certificateProvider
        if (provider is KeyChainCertificateProvider) {
            provider.alias?.let { return it }
        }
        return provider.getCertificateAlias()
    }
}
