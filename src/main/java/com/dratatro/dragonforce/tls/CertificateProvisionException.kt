package com.dratatro.dragonforce.tls

/**
 * Exception thrown when certificate provisioning fails
 */
class CertificateProvisionException(
    val errorCode: ErrorCode,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause) {

    /**
     * Get detailed error message combining code and custom message
     */
    fun getDetailedMessage(): String {
        // The fixed text for the code comes first, then the caller's specifics, e.g. "Invalid
        // certificate password: <message>".
        return "${errorCode.description}: $message"
    }

    /**
     * Each code carries a fixed description; per-failure details belong in the exception message.
     */
    enum class ErrorCode(val description: String) {
        /** Certificate was not found in configured storage */
        CERT_NOT_FOUND("Certificate not found"),

        /** Certificate file was not found at specified path */
        FILE_NOT_FOUND("Certificate file not found"),

        /** App does not have permission to access certificate */
        ACCESS_DENIED("App has not been granted access to the certificate"),

        /** Certificate password is invalid */
        INVALID_PASSWORD("Invalid certificate password"),

        /** Certificate format is malformed */
        INVALID_FORMAT("Invalid certificate format"),

        /** Certificate has expired */
        EXPIRED("Certificate has expired"),

        /** Certificate is not yet valid */
        NOT_YET_VALID("Certificate is not yet valid"),

        /** Failed to load or initialize certificate */
        LOAD_FAILED("Failed to load certificate"),

        /** KeyStore error occurred */
        KEYSTORE_ERROR("KeyStore error"),

        /** Unknown error */
        UNKNOWN("Unknown error")
    }
}
