package com.dratatro.dragonforce.tls

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Standardized error codes for mTLS and certificate-related errors.
 *
 * These codes provide a consistent vocabulary for diagnosing and reporting
 * mTLS issues across the application.
 *
 * ## Severity Levels
 *
 * - **WARNING**: Temporary issues, retry may succeed
 * - **ERROR**: Configuration or certificate problems
 * - **CRITICAL**: Unrecoverable errors requiring user action
 *
 * @property code Unique error code string for logging and reporting
 * @property description Human-readable description
 * @property severity Error severity level
 * @property isRetryable Whether the operation can be retried automatically
 */
enum class MTLSErrorCode(
    val code: String,
    val description: String,
    val severity: Severity,
    val isRetryable: Boolean,
) {
    // Handshake Errors
    HANDSHAKE_FAILED(
        code = "MTLS_HANDSHAKE_FAILED",
        description = "TLS handshake failed",
        severity = Severity.ERROR,
        isRetryable = true,
    ),
    CERT_REJECTED(
        code = "MTLS_CERT_REJECTED",
        description = "Server rejected client certificate",
        severity = Severity.ERROR,
        isRetryable = false,
    ),
    CERT_EXPIRED(
        code = "MTLS_CERT_EXPIRED",
        description = "Client certificate has expired",
        severity = Severity.CRITICAL,
        isRetryable = false,
    ),
    CERT_NOT_YET_VALID(
        code = "MTLS_CERT_NOT_YET_VALID",
        description = "Client certificate is not yet valid",
        severity = Severity.ERROR,
        isRetryable = false,
    ),
    UNKNOWN_CA(
        code = "MTLS_UNKNOWN_CA",
        description = "Server certificate not trusted",
        severity = Severity.ERROR,
        isRetryable = false,
    ),
    HOSTNAME_MISMATCH(
        code = "MTLS_HOSTNAME_MISMATCH",
        description = "Certificate hostname mismatch",
        severity = Severity.ERROR,
        isRetryable = false,
    ),
    PEER_UNVERIFIED(
        code = "MTLS_PEER_UNVERIFIED",
        description = "Peer certificate verification failed",
        severity = Severity.ERROR,
        isRetryable = false,
    ),
    PROTOCOL_ERROR(
        code = "MTLS_PROTOCOL_ERROR",
        description = "TLS protocol negotiation failed",
        severity = Severity.ERROR,
        isRetryable = true,
    ),

    // Network Errors
    DNS_ERROR(
        code = "NET_DNS_ERROR",
        description = "DNS resolution failed",
        severity = Severity.WARNING,
        isRetryable = true,
    ),
    TIMEOUT(
        code = "NET_TIMEOUT",
        description = "Connection timed out",
        severity = Severity.WARNING,
        isRetryable = true,
    ),
    CONNECTION_REFUSED(
        code = "NET_CONNECTION_REFUSED",
        description = "Connection refused or network unreachable",
        severity = Severity.WARNING,
        isRetryable = true,
    ),

    // Provisioning Errors
    CERT_NOT_FOUND(
        code = "PROV_CERT_NOT_FOUND",
        description = "Certificate file not found",
        severity = Severity.CRITICAL,
        isRetryable = false,
    ),
    INVALID_PASSWORD(
        code = "PROV_INVALID_PASSWORD",
        description = "Invalid certificate password",
        severity = Severity.CRITICAL,
        isRetryable = false,
    ),
    INVALID_FORMAT(
        code = "PROV_INVALID_FORMAT",
        description = "Invalid certificate format",
        severity = Severity.CRITICAL,
        isRetryable = false,
    ),

    // Generic Errors
    UNKNOWN(
        code = "MTLS_UNKNOWN",
        description = "Unknown TLS error",
        severity = Severity.ERROR,
        isRetryable = true,
    ),
    ;

    /**
     * Error severity levels for classification and handling.
     */
    enum class Severity {
        /** Temporary issue, retry may succeed */
        WARNING,

        /** Configuration/certificate problem */
        ERROR,

        /** Unrecoverable, requires user action */
        CRITICAL,
    }

    /**
     * fromException tests SSLHandshakeException and SSLPeerUnverifiedException before SSLException
     * because both extend it. Moving the SSLException branch up would send them to message-only
     * classification.
     */
    companion object {
        /**
         * Converts an exception to the appropriate MTLSErrorCode.
         * Analyzes exception type, message, and cause chain for classification.
         *
         * @param exception The exception to classify
         * @return The matching MTLSErrorCode
         */
        @JvmStatic
        fun fromException(exception: Throwable): MTLSErrorCode {
            // Check for specific SSL exception types first
            when (exception) {
                is SSLHandshakeException -> return classifyHandshakeException(exception)
                is SSLPeerUnverifiedException -> return PEER_UNVERIFIED
                is SSLException -> return classifySSLException(exception)
                is CertificateExpiredException -> return CERT_EXPIRED
                is CertificateNotYetValidException -> return CERT_NOT_YET_VALID
                is UnknownHostException -> return DNS_ERROR
                is SocketTimeoutException -> return TIMEOUT
                is ConnectException -> return CONNECTION_REFUSED
                is CertificateProvisionException -> return fromProvisionException(exception)
            }

            // Check cause chain
            val cause = exception.cause
            // A type not listed above, such as a wrapping IOException, is classified by its cause,
            // recursively. The first recognised exception down the chain decides. A recognised
            // type stops the walk even if its cause is more specific.
            if (cause != null) {
                return fromException(cause)
            }

            // This is reached only when no exception in the chain is recognised, and UNKNOWN is
            // retryable.
            return UNKNOWN
        }

        /**
         * Converts a CertificateProvisionException to the appropriate MTLSErrorCode.
         * Maps the specific provisioning error to our error code taxonomy.
         *
         * @param exception The provisioning exception
         * @return The matching MTLSErrorCode
         */
        @JvmStatic
        fun fromProvisionException(exception: CertificateProvisionException): MTLSErrorCode = when (exception.errorCode) {
            // Provisioning codes not listed here fall to else and become UNKNOWN.
            CertificateProvisionException.ErrorCode.CERT_NOT_FOUND,
            CertificateProvisionException.ErrorCode.FILE_NOT_FOUND,
            -> CERT_NOT_FOUND
            // Denied access is reported as a rejected certificate, a non-retryable ERROR rather
            // than CRITICAL.
            CertificateProvisionException.ErrorCode.ACCESS_DENIED,
            -> CERT_REJECTED
            CertificateProvisionException.ErrorCode.INVALID_PASSWORD,
            -> INVALID_PASSWORD
            CertificateProvisionException.ErrorCode.INVALID_FORMAT,
            -> INVALID_FORMAT
            CertificateProvisionException.ErrorCode.EXPIRED,
            -> CERT_EXPIRED
            CertificateProvisionException.ErrorCode.NOT_YET_VALID,
            -> CERT_NOT_YET_VALID
            else -> UNKNOWN
        }

        private fun classifyHandshakeException(exception: SSLHandshakeException): MTLSErrorCode {
            // A null message becomes an empty string, so contains() simply fails. Lowercasing
            // makes every match case-insensitive.
            val message = (exception.message ?: "").lowercase()
            val causeMessage = (exception.cause?.message ?: "").lowercase()
            // Only the direct cause is joined. For example, "received fatal alert:
            // bad_certificate" with no cause gives "received fatal alert: bad_certificate " and
            // maps to CERT_REJECTED.
            val combined = "$message $causeMessage"

            // Branches are tried in order and the first match wins, so a message containing both
            // "hostname" and "protocol" becomes HOSTNAME_MISMATCH. Broad terms must stay last.
            return when {
                combined.contains("certificate_unknown") ||
                    combined.contains("bad_certificate") ||
                    combined.contains("certificate_rejected") -> CERT_REJECTED

                combined.contains("certificate_expired") ||
                    combined.contains("expired") -> CERT_EXPIRED

                combined.contains("hostname") ||
                    combined.contains("no subject alternative") -> HOSTNAME_MISMATCH

                // The first phrase is the usual PKIX wording when no trust anchor leads to the
                // server certificate.
                combined.contains("unable to find valid certification path") ||
                    combined.contains("trust anchor") ||
                    combined.contains("unknown_ca") -> UNKNOWN_CA

                // The bare "protocol" term is broad, so it stays after every more specific check.
                // Anything left over becomes HANDSHAKE_FAILED.
                combined.contains("protocol") ||
                    combined.contains("no cipher suites") ||
                    combined.contains("handshake_failure") -> PROTOCOL_ERROR

                else -> HANDSHAKE_FAILED
            }
        }

        /**
         * Unlike the handshake case, only the message is examined, not the cause. "handshake" wins
         * over "hostname", which wins over the generic "certificate".
         */
        private fun classifySSLException(exception: SSLException): MTLSErrorCode {
            val message = (exception.message ?: "").lowercase()
            return when {
                message.contains("handshake") -> HANDSHAKE_FAILED
                message.contains("hostname") -> HOSTNAME_MISMATCH
                message.contains("certificate") -> CERT_REJECTED
                else -> UNKNOWN
            }
        }
    }
}
