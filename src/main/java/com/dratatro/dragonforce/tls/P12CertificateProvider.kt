/*
 * Reads a PKCS12 keystore from a stream supplier when first needed, then caches the first alias
 * with its X.509 certificate, chain, private key and derived metadata for the CertificateProvider
 * methods. The file factories wrap a File in a supplier that returns null while the file is
 * missing. loadCertificate opens and closes a fresh stream on each call and turns keystore
 * failures into CertificateProvisionException codes. Every cached field is read and written under
 * lock, while available is volatile so hasCertificate can skip the lock once it is set. refresh
 * clears the whole cache under the same lock and reloads.
 */
package com.dratatro.dragonforce.tls

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

/**
 * Certificate provider backed by a P12 (PKCS12) keystore.
 *
 * The keystore is read on demand from a stream, e.g. a file in app internal storage.
 *
 * ## Usage
 *
 * ```kotlin
 * val provider = P12CertificateProvider.fromFile(
 *     file = File(context.filesDir, "client_cert.p12"),
 *     password = password
 * )
 * ```
 */
class P12CertificateProvider private constructor(
    private val inputStreamProvider: () -> InputStream?,
    private val password: CharArray
) : CertificateProvider {

    companion object {
        private const val TAG = "P12CertificateProvider"
        private const val KEYSTORE_TYPE = "PKCS12"

        /** Filename for imported certificate in app internal storage */
        const val IMPORTED_CERT_FILENAME = "client_cert.p12"

        /**
         * Create provider from a P12 file.
         *
         * @param file File path to the P12 file
         * @param password Password for the P12 file
         */
        @JvmStatic
        fun fromFile(file: File, password: CharArray): P12CertificateProvider {
            // The existence check runs inside the supplier, so it is repeated on every load rather
            // than once when the provider is built.
            return P12CertificateProvider(
                inputStreamProvider = {
                    if (file.exists()) FileInputStream(file) else null
                },
                password = password
            )
        }

        /**
         * Create provider for the standard imported certificate location.
         *
         * @param filesDir App's internal files directory ([android.content.Context.getFilesDir])
         * @param password Password for the P12 file
         */
        @JvmStatic
        fun fromAppStorage(filesDir: File, password: CharArray): P12CertificateProvider {
            return fromFile(File(filesDir, IMPORTED_CERT_FILENAME), password)
        }

        /**
         * Check if an imported certificate exists in app storage.
         */
        @JvmStatic
        fun hasImportedCertificate(filesDir: File): Boolean {
            // Checks only that the file exists; it does not open or parse the keystore.
            return File(filesDir, IMPORTED_CERT_FILENAME).exists()
        }
    }

    override fun getStore(): String = KEYSTORE_TYPE

    /**
     * Null means not checked yet. hasCertificate sets it from whether a stream could be opened, a
     * successful load sets true, and refresh resets it to null.
     */
    @Volatile
    private var available: Boolean? = null

    /**
     * Guards all the loaded* fields and keyStore; the getters call each other while holding it,
     * which works because JVM monitors are reentrant.
     */
    private val lock = Any()
    private var keyStore: KeyStore? = null
    private var loadedCertificate: X509Certificate? = null
    private var loadedCertChain: Array<X509Certificate>? = null
    private var loadedPrivateKey: PrivateKey? = null
    private var loadedAlias: String? = null
    private var loadedMetadata: CertificateMetadata? = null

    override fun hasCertificate(): Boolean {
        // Fast path: return cached value if already checked
        available?.let { return it }

        // Double-checked: another thread may have filled available between the unlocked read and
        // taking the lock.
        return synchronized(lock) {
            // Double-check after acquiring lock
            available ?: run {
                // Opens the stream only to see whether one exists and closes it at once, so true
                // here does not mean the password or contents are valid.
                val stream = inputStreamProvider()
                val result = stream != null
                stream?.close()
                // The result stays cached, so a file created or deleted later is not noticed until
                // refresh resets available.
                available = result
                result
            }
        }
    }

    override fun getCertificateAlias(): String? {
        synchronized(lock) {
            // Unlike the other getters, a missing certificate or a failed load gives null here
            // instead of an exception.
            if (!hasCertificate()) return null
            if (loadedAlias == null) {
                try {
                    loadCertificate()
                } catch (e: CertificateProvisionException) {
                    Log.e(TAG, "Failed to load certificate alias", e)
                    return null
                }
            }
            return loadedAlias
        }
    }

    override fun getCertificate(): X509Certificate {
        synchronized(lock) {
            // If the load fails, loadCertificate throws and the !! below is never reached.
            if (loadedCertificate == null) {
                loadCertificate()
            }
            return loadedCertificate!!
        }
    }

    override fun getCertificateChain(): Array<X509Certificate> {
        synchronized(lock) {
            if (loadedCertChain == null) {
                loadCertificate()
            }
            return loadedCertChain!!
        }
    }

    override fun getPrivateKey(): PrivateKey {
        synchronized(lock) {
            if (loadedPrivateKey == null) {
                loadCertificate()
            }
            return loadedPrivateKey!!
        }
    }

    override fun getMetadata(): CertificateMetadata {
        synchronized(lock) {
            if (loadedMetadata == null) {
                try {
                    // Goes through getCertificate, so this may trigger the keystore load and its
                    // exceptions.
                    loadedMetadata = CertificateMetadata(getCertificate())
                } catch (e: CertificateProvisionException) {
                    throw e  // Re-throw expected exceptions
                } catch (e: Exception) {
                    // Any other failure while building metadata is wrapped as LOAD_FAILED, so
                    // callers only need to catch CertificateProvisionException.
                    throw CertificateProvisionException(
                        CertificateProvisionException.ErrorCode.LOAD_FAILED,
                        "Failed to extract certificate metadata",
                        e
                    )
                }
            }
            return loadedMetadata!!
        }
    }

    override fun isValid(): Boolean {
        return try {
            // Load or metadata failures count as invalid, so this method never throws
            // CertificateProvisionException.
            getMetadata().isValid()
        } catch (e: CertificateProvisionException) {
            false
        }
    }

    override fun refresh(): Boolean {
        synchronized(lock) {
            // Clear cached state
            keyStore = null
            loadedCertificate = null
            loadedPrivateKey = null
            loadedCertChain = null
            loadedAlias = null
            loadedMetadata = null
            // Clearing available makes the next hasCertificate open the stream again instead of
            // using the old answer.
            available = null

            return try {
                // Reloads at once, so the result tells whether the new keystore loads; on failure
                // the cache stays empty and later getters retry the load.
                loadCertificate()
                true
            } catch (e: CertificateProvisionException) {
                Log.e(TAG, "Failed to refresh certificate", e)
                false
            }
        }
    }

    private fun loadCertificate() {
        // The stream is obtained before the try, so a missing source throws FILE_NOT_FOUND without
        // going through finally, and once a stream exists finally always closes it.
        val stream = inputStreamProvider()
            ?: throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.FILE_NOT_FOUND,
                "Certificate file not available"
            )

        try {
            val ks = KeyStore.getInstance(KEYSTORE_TYPE)
            // KeyStore.load raises IOException for a wrong password as well as for bad data, which
            // is why IOException is mapped to INVALID_PASSWORD below.
            ks.load(stream, password)
            keyStore = ks

            // Use the first alias in the keystore
            val aliases = ks.aliases()
            // A keystore that loads but holds no entries is treated as a format error.
            if (!aliases.hasMoreElements()) {
                throw CertificateProvisionException(
                    CertificateProvisionException.ErrorCode.INVALID_FORMAT,
                    "No certificates found in KeyStore"
                )
            }

            // Only the first alias in enumeration order is used; any other entries are ignored.
            val alias = aliases.nextElement()
            // The alias is stored before the key-entry check, so it is already set when that check
            // throws.
            loadedAlias = alias

            // Validate that alias contains a private key
            if (!ks.isKeyEntry(alias)) {
                // Rejects entries that hold a certificate without a private key, since client
                // authentication needs the key.
                throw CertificateProvisionException(
                    CertificateProvisionException.ErrorCode.INVALID_FORMAT,
                    "Certificate entry does not contain a private key"
                )
            }

            // Get certificate (required)
            val cert = ks.getCertificate(alias)
            if (cert !is X509Certificate) {
                throw CertificateProvisionException(
                    CertificateProvisionException.ErrorCode.INVALID_FORMAT,
                    "Certificate is not X.509 format"
                )
            }
            loadedCertificate = cert

            // Get certificate chain, falling back to the single certificate
            val chain = ks.getCertificateChain(alias)
            // A null or empty chain falls back to a one-element array holding the leaf
            // certificate, so getCertificateChain always returns at least one certificate.
            loadedCertChain = if (chain != null && chain.isNotEmpty()) {
                chain.map { it as X509Certificate }.toTypedArray()
            } else {
                arrayOf(cert)
            }

            // Get private key (required for client auth)
            val key = ks.getKey(alias, password)
            // getKey reuses the keystore password; a separate key password makes it throw
            // UnrecoverableKeyException, which is handled below.
            if (key !is PrivateKey) {
                throw CertificateProvisionException(
                    CertificateProvisionException.ErrorCode.LOAD_FAILED,
                    "Failed to extract private key"
                )
            }
            loadedPrivateKey = key

            available = true

        } catch (e: CertificateProvisionException) {
            // Errors raised above are passed on unchanged so they keep their own error code and
            // message.
            throw e
        } catch (e: IOException) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.INVALID_PASSWORD,
                "Failed to read certificate (possibly wrong password)",
                e
            )
        } catch (e: UnrecoverableKeyException) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.INVALID_PASSWORD,
                "Failed to read private key (possibly wrong password)",
                e
            )
        } catch (e: KeyStoreException) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.KEYSTORE_ERROR,
                "KeyStore error: ${e.message}",
                e
            )
        } catch (e: NoSuchAlgorithmException) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.LOAD_FAILED,
                "Required algorithm not available",
                e
            )
        } catch (e: CertificateException) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.INVALID_FORMAT,
                "Invalid certificate format",
                e
            )
        } finally {
            // A failure to close the stream is only logged, so it cannot replace the result of the
            // load or the exception already being thrown.
            try {
                stream.close()
            } catch (e: IOException) {
                Log.w(TAG, "Failed to close input stream", e)
            }
        }
    }
}
