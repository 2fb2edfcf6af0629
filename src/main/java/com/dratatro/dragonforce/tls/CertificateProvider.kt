package com.dratatro.dragonforce.tls

import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Interface for certificate storage providers
 *
 * Allows SDK to abstract certificate retrieval from different sources.
 */
interface CertificateProvider {

    /**
     * Get the X.509 client certificate
     */
    @Throws(CertificateProvisionException::class)
    fun getCertificate(): X509Certificate

    /**
     * Get the private key for the certificate
     */
    @Throws(CertificateProvisionException::class)
    fun getPrivateKey(): PrivateKey

    /**
     * Get the full certificate chain
     */
    @Throws(CertificateProvisionException::class)
    fun getCertificateChain(): Array<X509Certificate>

    /**
     * Get the alias/ID that identifies this certificate
     */
    fun getCertificateAlias(): String?

    /**
     * Get the store from which this certificate was retrieved
     */
    fun getStore(): String

    /**
     * Get metadata about the certificate
     */
    @Throws(CertificateProvisionException::class)
    fun getMetadata(): CertificateMetadata

    /**
     * Refresh/reload the certificate
     */
    fun refresh(): Boolean

    /**
     * Check if the certificate is valid
     */
    fun isValid(): Boolean

    /**
     * Check if a certificate is currently loaded/available
     */
    fun hasCertificate(): Boolean
}
