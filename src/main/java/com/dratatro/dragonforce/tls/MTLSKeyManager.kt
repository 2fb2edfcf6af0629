package com.dratatro.dragonforce.tls

import android.util.Log
import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.X509KeyManager

/**
 * X509KeyManager that provides client certificates for mTLS authentication
 * from a [CertificateProvider].
 */
class MTLSKeyManager(
    private val certificateProvider: CertificateProvider,
    private val alias: String = "DeviceCertificate"
) : X509KeyManager {

    companion object {
        private const val TAG = "MTLSKeyManager"
    }

    /**
     * Choose the client certificate to send to the server.
     *
     * Uses the provider's certificate alias, falling back to [alias]
     * when the provider has none.
     */
    override fun chooseClientAlias(keyTypes: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? {
        // keyTypes, issuers and socket are ignored. The same alias is offered whatever key types
        // or CAs the server asks for. "DeviceCertificate" is used only when the provider has no
        // alias.
        return certificateProvider.getCertificateAlias() ?: alias
    }

    /**
     * Get available client aliases
     */
    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? {
        val certAlias = certificateProvider.getCertificateAlias() ?: alias
        return arrayOf(certAlias)
    }

    /**
     * Get certificate chain for the given alias
     */
    override fun getCertificateChain(alias: String?): Array<X509Certificate>? {
        return try {
            // The alias argument is ignored, and the current provider's chain is always returned.
            // Returning null means no client certificate is sent.
            certificateProvider.getCertificateChain()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get certificate chain", e)
            null
        }
    }

    /**
     * Get the private key for the given alias.
     *
     * Returning null lets the TLS handshake proceed without a client
     * certificate rather than crash the app.
     */
    override fun getPrivateKey(alias: String?): PrivateKey? {
        return try {
            // The alias argument is ignored here as well.
            certificateProvider.getPrivateKey()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get private key", e)
            null
        }
    }

    /**
     * Choose server alias (not used for client authentication)
     */
    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? {
        // Always null, so this manager never serves the server side of a handshake.
        return null
    }

    /**
     * Get server aliases (not used for client authentication)
     */
    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? {
        return null
    }
}
