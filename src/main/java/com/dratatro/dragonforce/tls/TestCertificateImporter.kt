package com.dratatro.dragonforce.tls

import android.util.Log
import java.security.KeyStore

/**
 * Certificate importer for development/testing.
 *
 * Import and removal are disabled in this build; only the existence check works.
 */
internal object TestCertificateImporter {
    private const val TAG = "TestCertImporter"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val PKCS12 = "PKCS12"

    /**
     * Import a certificate from a PKCS12 file into the Android Keystore.
     */
    @JvmStatic
    @JvmOverloads
    fun `import`(
        p12Path: String,
        p12Password: String,
        alias: String = "DeviceCertificate"
    ): Boolean {
        // Always returns false without reading the file or the password.
        Log.w(TAG, "Certificate import is only available in debug builds")
        return false
    }

    /**
     * Remove a certificate from the Android Keystore.
     */
    @JvmStatic
    @JvmOverloads
    fun remove(alias: String = "DeviceCertificate"): Boolean {
        // Always returns false. Nothing is removed.
        return false
    }

    /**
     * Check if a certificate is installed in the Android Keystore.
     */
    @JvmStatic
    @JvmOverloads
    fun exists(alias: String = "DeviceCertificate"): Boolean {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            // AndroidKeyStore must be loaded with a null parameter before it can be queried.
            keyStore.load(null)
            keyStore.containsAlias(alias)
        } catch (e: Exception) {
            // Any failure, including a missing provider, is reported as not installed.
            false
        }
    }

}
