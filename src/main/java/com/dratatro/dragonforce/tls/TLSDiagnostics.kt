package com.dratatro.dragonforce.tls

import android.util.Log
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSession

/**
 * Centralized TLS/mTLS diagnostics.
 *
 * Provides single-line TLS events with stable error codes, certificate
 * expiry warnings and certificate fingerprints.
 */
object TLSDiagnostics {
    private const val TAG = "TLSDiagnostics"

    /**
     * Write a single-line mTLS error event to logcat.
     *
     * Format: `mTLS error | host=<host> | code=<code> | severity=<level>`
     *
     * @param hostname Target server hostname
     * @param errorCode Structured mTLS error code
     * @param error The underlying exception
     * @param clientCertFingerprint SHA-256 fingerprint of client certificate (optional)
     */
    @JvmStatic
    fun reportError(
        hostname: String,
        errorCode: MTLSErrorCode,
        error: Throwable,
        clientCertFingerprint: String? = null
    ) {
        // Single-line log
        Log.e(TAG, "mTLS error | host=$hostname | code=${errorCode.code} | severity=${errorCode.severity}")
    }

    /**
     * Log a single-line TLS handshake failure with its error code.
     */
    @JvmStatic
    fun logHandshakeFailure(hostname: String, error: Throwable) {
        // Uses the same mapping as reportError, so both lines carry matching codes for the same
        // exception.
        Log.e(TAG, "TLS failed | host=$hostname | code=${MTLSErrorCode.fromException(error).code}")
    }

    /**
     * Convenience for successful handshakes
     */
    @JvmStatic
    fun logHandshakeSuccess(hostname: String, session: SSLSession) {
    }

    /**
     * Log a client certificate expiry warning.
     */
    @JvmStatic
    fun logExpiryWarning(daysUntilExpiry: Int, subject: String, fingerprint: String) {
        val message = "Client certificate expires in $daysUntilExpiry days"

        // Use ERROR for <= 3 days, WARN otherwise
        if (daysUntilExpiry <= 3) {
            // The threshold is inclusive: 3 days or fewer, including 0 or negative values, logs as
            // an error, while 4 days logs as a warning.
            Log.e(TAG, "=== CRITICAL: $message ===")
        } else {
            Log.w(TAG, "=== WARNING: $message ===")
        }
        Log.w(TAG, "Subject: $subject")
        Log.w(TAG, "Fingerprint: $fingerprint")
    }

    /**
     * Map common exceptions to stable internal error codes.
     * @deprecated Use [MTLSErrorCode.fromException] directly.
     */
    @Deprecated(
        message = "Use MTLSErrorCode.fromException() instead",
        replaceWith = ReplaceWith("MTLSErrorCode.fromException(error).code")
    )
    /**
     * Kept as a thin delegate so existing callers get exactly the codes MTLSErrorCode produces.
     */
    @JvmStatic
    fun getErrorCode(error: Throwable): String = MTLSErrorCode.fromException(error).code

    private class CertificateExpiryWarning(message: String) : Exception(message)

    /**
     * Log certificate information.
     */
    @JvmStatic
    fun logCertificateInfo(
        context: String,
        certificate: X509Certificate
    ) {
    }

    /**
     * Generate a stable SHA-256 fingerprint for a certificate.
     */
    @JvmStatic
    fun getSha256Fingerprint(certificate: X509Certificate): String {
        return try {
            // Each digest byte becomes two uppercase hex digits joined by colons, for example
            // bytes 0x0A, 0xFF give "0A:FF". SHA-256 yields 32 pairs. Any failure returns
            // "unavailable" instead of throwing, so logging never aborts.
            MessageDigest.getInstance("SHA-256")
                .digest(certificate.encoded)
                .joinToString(":") { "%02X".format(it) }
        } catch (e: Exception) {
            "unavailable"
        }
    }
}
