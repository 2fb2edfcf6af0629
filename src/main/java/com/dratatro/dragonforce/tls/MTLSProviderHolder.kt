/*
 * Holds the single process-wide MTLSProvider, which MTLSInstaller.install sets and reset clears;
 * get throws when nothing is set, while getOrNull and isAvailable let callers tolerate an unset
 * provider.
 */
package com.dratatro.dragonforce.tls

/**
 * Holder for the active MTLSProvider instance.
 */
object MTLSProviderHolder {
    private const val TAG = "MTLSProviderHolder"

    @Volatile
    private var instance: MTLSProvider? = null

    @JvmStatic
    fun set(provider: MTLSProvider) {
        instance = provider
    }

    @JvmStatic
    fun get(): MTLSProvider {
        return instance ?: throw IllegalStateException(
            "MTLSProvider not initialized - call MTLSInstaller.install() first"
        )
    }

    @JvmStatic
    fun getOrNull(): MTLSProvider? = instance

    @JvmStatic
    fun isInitialized(): Boolean = instance != null

    /**
     * False when no provider is set, because null == true is false.
     */
    @JvmStatic
    fun isAvailable(): Boolean = instance?.isAvailable() == true

    @JvmStatic
    fun clear() {
        instance = null
    }
}
