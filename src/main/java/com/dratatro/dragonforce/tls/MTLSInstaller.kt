package com.dratatro.dragonforce.tls

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.ClientCertRequest
import com.dratatro.dragonforce.ManagedConfig
import com.dratatro.dragonforce.ServerConfig
import com.dratatro.dragonforce.WebSocketClientCustomizers
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.modules.network.ReactCookieJarContainer
import com.reactnativecommunity.webview.RNCWebViewClient
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Entry point for runtime mTLS setup. Installs mTLS for standard HTTP requests
 * (via OkHttpClientFactory), WebSocket connections (via WebSocketClientCustomizers)
 * and WebView client certificate requests.
 *
 * Usage:
 * ```kotlin
 * // In MainApplication.kt onCreate():
 * MTLSInstaller.install(this, enableMTLS = true)
 * ```
 */
object MTLSInstaller : OkHttpClientFactory {
    private const val TAG = "MTLSInstaller"
    private const val WS_CUSTOMIZER_KEY = "mtls"

    @Volatile
    private var installed = false

    @Volatile
    private var mtlsEnabled = false

    // Stored so we can call DFOkHttpClientFactory.createMTLSClient() lazily
    // on the first network request.
    @Volatile
    private var appContext: Context? = null

    // Managed-configuration cert alias, flows into the provider chain.
    @Volatile
    private var managedAlias: String? = null

    /**
     * Install mTLS for all networking (fetch/XHR + WebSocket + WebView). Call once in Application.onCreate().
     * The OkHttpClientFactory is registered but client creation is deferred until the
     * first network request.
     */
    @JvmStatic
    @JvmOverloads
    fun install(
        context: Context,
        enableMTLS: Boolean = true,
        certificateProvider: CertificateProvider? = null,
        managedAlias: String? = null,
    ) {
        // One-shot guard: a second call is ignored even with different arguments until reset()
        // clears the flag.
        if (installed) {
            Log.w(TAG, "MTLSInstaller already installed, skipping")
            return
        }

        // Stored before the enable check so managedAlias() and aliasSource() still answer when
        // mTLS is disabled.
        appContext = context.applicationContext
        mtlsEnabled = enableMTLS
        this.managedAlias = managedAlias
        if (!enableMTLS) {
            Log.i(TAG, "mTLS disabled by configuration")
            // A disabled install still counts as installed, so a later install() cannot enable
            // mTLS without reset(). isInstalled() stays false here because mtlsEnabled is false.
            installed = true
            return
        }

        // Build / install the cert provider based on the (possibly absent)
        // managed alias.
        val resolved = certificateProvider ?: resolveProvider(context)
        // setManagedAlias, requestGrantIfNeeded and onKeyChainChanged return early until this
        // holder is set.
        MTLSProviderHolder.set(MTLSProvider(resolved))

        // Register as OkHttpClientFactory -- defers actual client creation
        // until the first network request (see createNewNetworkModuleClient).
        OkHttpClientProvider.setOkHttpClientFactory(this)

        // Customize WebSocket connections with mTLS
        installWebSocketMTLS(context)

        // Register WebView client cert provider for mTLS server-challenge handling
        installWebViewMTLS()

        // Set only after every registration succeeds. If a step throws, the flag stays false and a
        // later install() runs again.
        installed = true
        Log.i(TAG, "mTLS installed for fetch + WebSocket + WebView " +
                "(store=${resolved.getStore()}, aliasSource=${aliasSource(context)})")
    }

    /** The managed KeyChain alias, or null when not provisioned. */
    @JvmStatic
    fun managedAlias(): String? = managedAlias

    /** Where the cert came from, or null when no provider is installed. */
    @JvmStatic
    fun store(): String? = MTLSProviderHolder.getOrNull()?.certificateProvider?.getStore()

    /** Where the selected alias came from. */
    @JvmStatic
    fun aliasSource(): String? = appContext?.let { aliasSource(it) }

    /** Where the selected alias came from. */
    @JvmStatic
    fun aliasSource(context: Context): String? =
        KeyChainCertificateProvider.getAliasSource(context, managedAlias)

    /**
     * Whether [install] has been called and mTLS is enabled.
     * The actual OkHttpClient is created lazily via [createNewNetworkModuleClient].
     */
    @JvmStatic
    fun isInstalled(): Boolean = installed && mtlsEnabled

    /**
     * The OkHttpClientFactory stays registered. Until install() runs again,
     * createNewNetworkModuleClient throws because appContext is null.
     */
    @JvmStatic
    fun reset() {
        installed = false
        mtlsEnabled = false
        managedAlias = null
        appContext = null
        DFOkHttpClientFactory.reset()
        MTLSProviderHolder.clear()
        RNCWebViewClient.setClientCertProvider(null)
        WebSocketClientCustomizers.unregister(WS_CUSTOMIZER_KEY)
        Log.i(TAG, "MTLSInstaller reset")
    }

    // --- OkHttpClientFactory ---

    override fun createNewNetworkModuleClient(): OkHttpClient {
        // Throws rather than falling back when install() never ran or after reset().
        val ctx = appContext
            ?: throw IllegalStateException("MTLSInstaller not initialized - call install() first")
        if (!mtlsEnabled) {
            return createFallbackClient()
        }
        try {
            val client = DFOkHttpClientFactory.createMTLSClient(ctx)
            // Use ReactCookieJarContainer so RN's CookieManager can read/write
            // cookies for JS fetch.
            return client.newBuilder()
                .cookieJar(ReactCookieJarContainer())
                .build()
        } catch (e: Exception) {
            // Any failure downgrades to a client with no client certificate, so requests still go
            // out, only without mTLS.
            Log.e(TAG, "Failed to create mTLS client, falling back to standard", e)
            return createFallbackClient()
        }
    }

    private fun createFallbackClient(): OkHttpClient {
        // Standard client wrapped with ReactCookieJarContainer so RN's
        // CookieManager can find cookies.
        return DFOkHttpClientFactory.createStandardClient().newBuilder()
            .cookieJar(ReactCookieJarContainer())
            .build()
    }

    // --- Internal ---

    private fun installWebSocketMTLS(context: Context) {
        // Register a customizer that configures mTLS on each WebSocket client
        // via the WebSocketClientCustomizers mechanism.
        WebSocketClientCustomizers.register(WS_CUSTOMIZER_KEY) { builder ->
            val mtlsClient = DFOkHttpClientFactory.createMTLSClient(context)
            // A new mTLS client is built for every WebSocket connection. Unlike the HTTP path, a
            // failure here is not caught.
            val trustManager = DFOkHttpClientFactory.getTrustManager(context)
            builder.sslSocketFactory(mtlsClient.sslSocketFactory, trustManager)
            Log.d(TAG, "WebSocket mTLS configuration applied")
        }
    }

    /**
     * Resolve the [CertificateProvider] whose lifecycle will live on the
     * singleton [MTLSProvider] for this process.
     *
     * Prefers [KeystoreCertificateProvider] when an imported cert is already
     * present, otherwise a [KeyChainCertificateProvider] for the selected alias.
     *
     * The KeyChain provider is not probed for availability here; it is
     * checked lazily when a request needs the cert.
     */
    private fun resolveProvider(context: Context): CertificateProvider {
        // An imported Keystore certificate wins, and the managed alias is then ignored.
        if (KeystoreCertificateProvider.isAvailable()) {
            Log.i(TAG, "Using imported certificate from Android Keystore")
            return KeystoreCertificateProvider()
        }
        // Reads the managedAlias field, so this.managedAlias must be assigned above before this
        // call.
        val selectedAlias = KeyChainCertificateProvider.getSelectedAlias(context, managedAlias)
        Log.i(
            TAG,
            "Using KeyChainCertificateProvider " +
                "(alias=$selectedAlias, availability checked lazily)"
        )
        return KeyChainCertificateProvider(context, selectedAlias)
    }

    /**
     * Refresh the selected KeyChain identity after a managed-configuration
     * delivery. Keystore certificates are retained.
     *
     * No-op when:
     *   - Not installed yet.
     *   - Current provider is not [KeyChainCertificateProvider].
     *   - New alias equals current alias.
     */
    @JvmStatic
    fun setManagedAlias(alias: String?) {
        this.managedAlias = alias
        val ctx = appContext ?: return
        val holder = MTLSProviderHolder.getOrNull() ?: return
        val current = holder.certificateProvider as? KeyChainCertificateProvider ?: return
        // Compared after alias selection, so a managed change that resolves to the same selected
        // alias does not swap the provider.
        val newAlias = KeyChainCertificateProvider.getSelectedAlias(ctx, alias)
        if (newAlias == current.alias) return
        Log.i(TAG, "Managed configuration changed KeyChain alias to $newAlias")
        holder.swapProvider(KeyChainCertificateProvider(ctx, newAlias))
        // Asks for access to the newly selected alias right after the swap.
        requestGrantIfNeeded()
    }

    /**
     * Request access to the selected KeyChain alias when an Activity is
     * available, mTLS is enabled, the provider is KeyChain-backed and the
     * managed configuration allows automatic certificate access requests.
     *
     * The default activity is the one tracked by [KeyChainCertificateProvider].
     */
    @JvmStatic
    @JvmOverloads
    fun requestGrantIfNeeded(activity: Activity? = KeyChainCertificateProvider.getActivity()) {
        val ctx = appContext ?: return
        val provider = MTLSProviderHolder.getOrNull()?.certificateProvider
            as? KeyChainCertificateProvider ?: return
        // The provider check comes first, so a Keystore-backed provider never triggers a KeyChain
        // grant request.
        if (activity == null || !mtlsEnabled || !ManagedConfig.mtlsAutoRequestCertAccess(ctx)) return
        // With no endpoint, host is null and the port is -1.
        val endpoint = ServerConfig.currentEndpoint(activity)
        KeyChainGrant.requestIfNeeded(
            activity,
            provider.alias,
            endpoint?.host,
            endpoint?.port ?: -1,
        )
    }

    /**
     * Handle KeyChain storage changes. Refreshes the provider on a background
     * thread, which resets its derived trust/key/SSL state, then clears KeyChain
     * grant throttling so the next request can re-trigger any needed grant dialog.
     */
    @JvmStatic
    fun onKeyChainChanged() {
        val holder = MTLSProviderHolder.getOrNull() ?: return
        // Refresh is not awaited. The grant reset and request below run alongside it and use the
        // same provider object, which refresh does not replace.
        Thread({ holder.refresh() }, "mtls-refresh").start()
        KeyChainGrant.reset()
        requestGrantIfNeeded()
    }

    private fun installWebViewMTLS() {
        // A single global handler: each install replaces it and reset() clears it.
        RNCWebViewClient.setClientCertProvider(object : RNCWebViewClient.ClientCertProvider {
            override fun handleClientCertRequest(request: ClientCertRequest) {
                WebViewClientCertHandler.handleClientCertRequest(request)
            }
        })
        Log.d(TAG, "WebView mTLS client cert provider registered")
    }
}
