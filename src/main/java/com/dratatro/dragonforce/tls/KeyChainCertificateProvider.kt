package com.dratatro.dragonforce.tls

import android.app.Activity
import android.content.Context
import android.security.KeyChain
import android.util.Log
import java.lang.ref.WeakReference
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Loads the device certificate and private key from an installed KeyChain alias.
 *
 * KeyChain is re-read on every access; nothing is cached by this provider.
 */
class KeyChainCertificateProvider @JvmOverloads constructor(
    context: Context,
    val alias: String = DEFAULT_ALIAS,
) : CertificateProvider {
    companion object {
        private const val TAG = "KeyChainCertProvider"
        private const val DEFAULT_ALIAS = "DeviceCertificate"
        const val STORE = "KeyChain"

        private const val PREFS_NAME = "mtls_config"
        private const val PREF_SELECTED_ALIAS = "selected_keychain_alias"

        // ── Activity reference for KeyChain.choosePrivateKeyAlias() ──────────
        //
        // `KeyChain.choosePrivateKeyAlias(activity, …)` needs an Activity.

        private var activityRef: WeakReference<Activity>? = null

        /** Stores an Activity reference for KeyChain certificate selection. */
        @JvmStatic
        fun setActivity(activity: Activity?) {
            // Only a weak reference is held, so a stored Activity can still be garbage-collected
            // once it is gone. Passing null clears the stored reference.
            activityRef = activity?.let { WeakReference(it) }
        }

        /** Returns the current Activity if alive, or null. */
        @JvmStatic
        fun getActivity(): Activity? = activityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

        // ── Alias selection persistence (SharedPreferences) ──────────────────

        /** Persists the user-selected KeyChain alias. */
        @JvmStatic
        fun setSelectedAlias(
            context: Context,
            alias: String,
        ) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a read straight after this call already sees the new alias.
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_SELECTED_ALIAS, alias)
                .apply()
            Log.i(TAG, "Persisted selected KeyChain alias: $alias")
        }

        /**
         * Returns the KeyChain alias to use. Resolution order:
         * 1. The persisted selection ([PREF_SELECTED_ALIAS]).
         * 2. [managed] — the alias supplied by the caller.
         * 3. [DEFAULT_ALIAS] ("DeviceCertificate").
         */
        @JvmStatic
        @JvmOverloads
        fun getSelectedAlias(
            context: Context,
            managed: String? = null,
        ): String = resolveAlias(readSelectedAlias(context), managed)

        /** Which source [getSelectedAlias] would pick for the same inputs. */
        @JvmStatic
        fun getAliasSource(
            context: Context,
            managed: String?,
        ): String = resolveAliasSource(readSelectedAlias(context), managed)

        /**
         * Pure alias resolution — explicit selection wins, then the managed
         * alias, then [DEFAULT_ALIAS]. A blank value is treated as "not set".
         */
        @JvmStatic
        fun resolveAlias(
            selected: String?,
            managed: String?,
        ): String =
            selected?.takeIf { it.isNotBlank() }
                ?: managed?.takeIf { it.isNotBlank() }
                ?: DEFAULT_ALIAS

        /** Sources reported by [resolveAliasSource] — `"user"`, `"managed"`, or `"default"`. */
        const val ALIAS_SOURCE_USER = "user"
        const val ALIAS_SOURCE_MANAGED = "managed"
        const val ALIAS_SOURCE_DEFAULT = "default"

        /** Which source [resolveAlias] would pick, without running it. */
        @JvmStatic
        fun resolveAliasSource(
            selected: String?,
            managed: String?,
        ): String =
            when {
                // This must match resolveAlias rule for rule. For example, selected "  " and
                // managed "corp" gives "managed" here and "corp" there, because blank counts as
                // unset in both.
                !selected.isNullOrBlank() -> ALIAS_SOURCE_USER
                !managed.isNullOrBlank() -> ALIAS_SOURCE_MANAGED
                else -> ALIAS_SOURCE_DEFAULT
            }

        /**
         * Returns null when no alias has ever been persisted, which resolveAlias treats as unset.
         */
        private fun readSelectedAlias(context: Context): String? =
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_SELECTED_ALIAS, null)

        /**
         * Checks whether a KeyChain entry for [alias] exists without loading
         * the private key.
         */
        @JvmStatic
        fun isAvailable(
            context: Context,
            alias: String = DEFAULT_ALIAS,
        ): Boolean =
            try {
                // KeyChain calls may block on another process. Any exception, like a missing
                // alias, reads as unavailable rather than propagating.
                val chain = KeyChain.getCertificateChain(context.applicationContext, alias)
                !chain.isNullOrEmpty()
            } catch (_: Exception) {
                false
            }
    }

    /**
     * Only the application context is kept, so the provider never holds on to an Activity.
     */
    private val appContext = context.applicationContext

    /** Name of the backing store. */
    public override fun getStore(): String = STORE

    override fun hasCertificate(): Boolean =
        try {
            val chain = KeyChain.getCertificateChain(appContext, alias)
            !chain.isNullOrEmpty()
        } catch (_: Exception) {
            false
        }

    /**
     * Each call queries KeyChain again. Nothing is cached.
     */
    override fun getCertificateAlias(): String? = if (hasCertificate()) alias else null

    /**
     * getCertificateChain throws on an empty chain, so first() always has an element. The first
     * entry is treated as the device certificate.
     */
    override fun getCertificate(): X509Certificate = getCertificateChain().first()

    override fun getCertificateChain(): Array<X509Certificate> {
        try {
            val chain = KeyChain.getCertificateChain(appContext, alias)

            // Null and empty both mean no usable entry for this alias.
            if (chain == null || chain.isEmpty()) {
                throw CertificateProvisionException(
                    CertificateProvisionException.ErrorCode.CERT_NOT_FOUND,
                    "No certificate chain found in KeyChain for alias '$alias'",
                )
            }

            // A non-X.509 entry throws ClassCastException here. The generic catch below reports it
            // as KEYSTORE_ERROR.
            return chain.map { it as X509Certificate }.toTypedArray()
        } catch (e: CertificateProvisionException) {
            // Rethrown unchanged so CERT_NOT_FOUND is not rewrapped as KEYSTORE_ERROR by the
            // generic catch.
            throw e
        } catch (e: InterruptedException) {
            // Catching InterruptedException clears the thread's interrupt flag. It is restored
            // here so callers can still see the interrupt.
            Thread.currentThread().interrupt()
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.LOAD_FAILED,
                "KeyChain access interrupted",
                e,
            )
        } catch (e: Exception) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.KEYSTORE_ERROR,
                "Failed to load certificate chain from KeyChain: ${e.message}",
                e,
            )
        }
    }

    override fun getPrivateKey(): PrivateKey {
        try {
            // `KeyChain.getPrivateKey()` returns null when the app has not been granted
            // access to the alias; this is surfaced as `ACCESS_DENIED`.
            return KeyChain.getPrivateKey(appContext, alias)
                ?: throw CertificateProvisionException(
                    CertificateProvisionException.ErrorCode.ACCESS_DENIED,
                    "App has not been granted access to private key for alias '$alias'. " +
                        "Use KeyChain.choosePrivateKeyAlias() to request user approval.",
                )
        } catch (e: CertificateProvisionException) {
            // Keeps ACCESS_DENIED from being rewrapped as KEYSTORE_ERROR below.
            throw e
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.LOAD_FAILED,
                "KeyChain access interrupted",
                e,
            )
        } catch (e: Exception) {
            throw CertificateProvisionException(
                CertificateProvisionException.ErrorCode.KEYSTORE_ERROR,
                "Failed to load private key from KeyChain: ${e.message}",
                e,
            )
        }
    }

    override fun getMetadata(): CertificateMetadata =
        try {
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

    /**
     * Any provisioning failure, including a missing certificate or denied access, yields false.
     */
    override fun isValid(): Boolean =
        try {
            getMetadata().isValid()
        } catch (_: CertificateProvisionException) {
            false
        }

    override fun refresh(): Boolean =
        try {
            // Re-read to verify availability
            getCertificateChain()
            // The key is read after the chain, so a missing grant fails the refresh with
            // ACCESS_DENIED even when the certificate exists. Results are discarded; this only
            // verifies access.
            getPrivateKey()
            true
        } catch (e: CertificateProvisionException) {
            Log.e(TAG, "Failed to refresh certificate", e)
            false
        }
}
