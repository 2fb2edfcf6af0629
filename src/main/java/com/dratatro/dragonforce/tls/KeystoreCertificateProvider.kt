/*
 * Opens Android Keystore and, on first use, reads the private key and certificate chain for one
 * alias in a single pass through loadEntry. The results are cached and served under one lock until
 * refresh clears them and loads them again. Metadata is built lazily from the cached leaf
 * certificate and cached the same way. hasCertificate and the static isAvailable only check that
 * the alias exists as a key entry, without loading the key. Load failures surface as
 * CertificateProvisionException with an error code; isValid and refresh catch that exception type
 * and return false instead.
 */
package com.dratatro.dragonforce.tls

import android.util.Log
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Loads the device certificate and private key from Android Keystore.
 *
 * Uses [KeyStore.getInstance]("AndroidKeyStore") to access certificates
 * stored with the alias "DeviceCertificate" by default.
 *
 * This provider lazy-loads once and holds references until [refresh].
 *
 * **Thread-safe**: Synchronized lazy loading via [lock].
 */
class KeystoreCertificateProvider(
    private val alias: String = DEFAULT_ALIAS,
) : CertificateProvider {
    companion object {
        private const val TAG = "KeystoreCertProvider"

        private const val DEFAULT_ALIAS = "DeviceCertificate"

        private const val KEYSTORE_TYPE = "AndroidKeyStore"

        /**
         * Checks whether a valid certificate entry exists in Android Keystore
         * for the given alias without loading the full chain or private key.
         */
        @JvmStatic
        fun isAvailable(alias: String = DEFAULT_ALIAS): Boolean =
            try {
                // Opens a fresh Keystore instance on every call, so this static check never uses
                // or fills any provider's cache.
                val keyStore = KeyStore.getInstance(KEYSTORE_TYPE)
                keyStore.load(null)
                // containsAlias alone is also true for trusted-certificate entries; isKeyEntry
                // additionally requires a private key, matching what loadEntry needs. Any
                // exception here yields false.
                keyStore.containsAlias(alias) && keyStore.isKeyEntry(alias)
            } catch (_: Exception) {
                false
            }
    }

    /**
     * Guards every cached field below; loadEntry and loadKeyStoreIfNeeded take no lock themselves
     * and rely on their callers holding it.
     */
    private val lock = Any()

    // Lazy-loaded and cached in memory after first access
    private var keyStore: KeyStore? = null
    private var certificate: X509Certificate? = null
    private var privateKey: PrivateKey? = null
    private var certChain: Array<X509Certificate>? = null
    private var metadata: CertificateMetadata? = null

    /** Name of the backing store. */
    public override fun getStore(): String = KEYSTORE_TYPE

    override fun hasCertificate(): Boolean =
        synchronized(lock) {
            try {
                val ks = loadKeyStoreIfNeeded()
                // Reuses the cached Keystore if one is open; an open failure is thrown as
                // CertificateProvisionException and caught below, so the result is false.
                ks.containsAlias(alias) && ks.isKeyEntry(alias)
            } catch (_: Exception) {
                false
            }
        }

    override fun getCertificateAlias(): String? = if (hasCertificate()) alias else null

    override fun getCertificate(): X509Certificate =
        synchronized(lock) {
            certificate ?: run {
                loadEntry()
                // loadEntry either throws or returns with privateKey, certChain and certificate
                // all set, so the non-null assertion is reached only after success.
                certificate!!
            }
        }

    override fun getCertificateChain(): Array<X509Certificate> =
        synchronized(lock) {
            certChain ?: run {
                loadEntry()
                certChain!!
            }
        }

    override fun getPrivateKey(): PrivateKey =
        synchronized(lock) {
            privateKey ?: run {
                loadEntry()
                privateKey!!
            }
        }

    override fun getMetadata(): CertificateMetadata =
        synchronized(lock) {
            metadata ?: run {
                metadata =
                    try {
                        // getCertificate takes the same lock again; Kotlin's synchronized uses
                        // reentrant monitors, so this nested call does not block.
                        CertificateMetadata(getCertificate())
                    } catch (e: CertificateProvisionException) {
                        throw e
                    } catch (e: Exception) {
                        throw CertificateProvisionException(
                            CertificateProvisionException.ErrorCode.LOAD_FAILED,
                            "Failed to extract certificate metadata",
                            e,
                        )
                    }
                metadata!!
            }
        }

    /**
     * Not synchronized itself; getMetadata takes the lock, and any wrapped load failure counts as
     * invalid.
     */
    override fun isValid(): Boolean =
        try {
            getMetadata().isValid()
        } catch (_: CertificateProvisionException) {
            false
        }

    /**
     * Also drops the Keystore instance, so the store is reopened and every entry is read again.
     * The reload is eager, while metadata is rebuilt only on the next getMetadata.
     */
    override fun refresh(): Boolean =
        synchronized(lock) {
            // Clear all cached state to force reload from Keystore
            keyStore = null
            certificate = null
            privateKey = null
            certChain = null
            metadata = null
            try {
                loadEntry()
                true
            } catch (e: CertificateProvisionException) {
                Log.e(TAG, "Failed to refresh certificate", e)
                false
            }
        }

    // ── Private helpers ──────────────────────────────────────────────────

    /**
     * Loads and caches the certificate, private key, and chain from Keystore.
     * Must be called while holding [lock].
     */
    private fun loadEntry() {
        // Caller must hold lock, because this sets several cached fields in sequence.
        val ks = loadKeyStoreIfNeeded()

        if (!ks.containsAlias(alias)) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.CERT_NOT_FOUND,
                "No certificate found in Android Keystore with alias '$alias'",
            )
        }

        // An alias that exists but has no private key gets INVALID_FORMAT rather than
        // CERT_NOT_FOUND.
        if (!ks.isKeyEntry(alias)) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.INVALID_FORMAT,
                "Keystore entry '$alias' does not contain a private key",
            )
        }

        // Load private key
        val key = ks.getKey(alias, null)
        // getKey is called with a null password. A non-private key, such as a secret key, is
        // rejected here.
        if (key is PrivateKey) {
            privateKey = key
        } else {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.LOAD_FAILED,
                "Failed to extract private key for alias '$alias'",
            )
        }

        // Load certificate chain
        val chain = ks.getCertificateChain(alias)
        // Keystore.getCertificateChain returns null when the entry has no chain, so both null and
        // empty fail here.
        if (chain.isNullOrEmpty()) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.LOAD_FAILED,
                "No certificate chain found for alias '$alias'",
            )
        }

        // Cast all certificates in chain to X509Certificate
        certChain = Array(chain.size) { chain[it] as X509Certificate }

        // The first certificate in the chain is the device certificate
        val firstCert = chain[0]
        // The leaf certificate is chain[0]; it is the same object stored at index 0 of certChain.
        if (firstCert is X509Certificate) {
            certificate = firstCert
        } else {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.INVALID_FORMAT,
                "Certificate for alias '$alias' is not X.509 format",
            )
        }
    }

    private fun loadKeyStoreIfNeeded(): KeyStore {
        // Opened at most once per provider until refresh resets keyStore to null.
        if (keyStore != null) return keyStore!!
        try {
            val instance = KeyStore.getInstance(KEYSTORE_TYPE)
            instance.load(null)
            keyStore = instance
            return instance
        } catch (e: KeyStoreException) {
            // KeyStoreException maps to KEYSTORE_ERROR; any other failure, such as an exception
            // from load, maps to LOAD_FAILED.
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.KEYSTORE_ERROR,
                "Failed to open Android Keystore: ${e.message}",
                e,
            )
        } catch (e: Exception) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.LOAD_FAILED,
                "Failed to initialize Android Keystore",
                e,
            )
        }
    }
}
