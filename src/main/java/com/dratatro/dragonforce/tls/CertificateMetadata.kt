/*
 * Captures an X.509 certificate's subject, issuer, validity window, hex serial and SHA-256
 * fingerprint once, at construction. Validity and expiry checks compare those stored dates against
 * the clock at each call.
 */
package com.dratatro.dragonforce.tls

import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Date

/**
 * Holds extracted metadata from a certificate.
 */
class CertificateMetadata(certificate: X509Certificate) {

    val subject: String = certificate.subjectDN.name
    val issuer: String = certificate.issuerDN.name
    val notBefore: Date = certificate.notBefore
    val notAfter: Date = certificate.notAfter
    /**
     * Hex form drops leading zeros, e.g. serial 255 becomes "FF".
     */
    val serialNumber: String = certificate.serialNumber.toString(16).uppercase()
    val sha256Fingerprint: String = calculateFingerprint(certificate)

    private fun calculateFingerprint(certificate: X509Certificate): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(certificate.encoded)
        // Hashes the DER encoding and writes each byte as two uppercase hex digits joined by
        // colons, e.g. bytes 0x0A, 0xFF give "0A:FF".
        return digest.joinToString(":") { "%02X".format(it) }
    }

    fun isValid(): Boolean {
        val now = Date()
        // Comparisons are strict, so the exact instants notBefore and notAfter count as invalid.
        return now.after(notBefore) && now.before(notAfter)
    }

    fun isExpiringSoon(daysThreshold: Int): Boolean {
        val daysUntilExpiry = getDaysUntilExpiry()
        // Expired certificates give negative days and never count as expiring soon.
        return daysUntilExpiry in 0..daysThreshold
    }

    fun getDaysUntilExpiry(): Long {
        val now = Date()
        val diffInMillis = notAfter.time - now.time
        // Division truncates toward zero: 36 hours left gives 1, and 12 hours past expiry gives 0,
        // which isExpiringSoon still accepts.
        return diffInMillis / (1000 * 60 * 60 * 24)
    }

    override fun toString(): String {
        return "CertificateMetadata(" +
                "subject='$subject', " +
                "issuer='$issuer', " +
                "valid=${isValid()}, " +
                "daysUntilExpiry=${getDaysUntilExpiry()}" +
                ")"
    }
}
