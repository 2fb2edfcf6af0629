package com.dratatro.dragonforce.tls

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * X509TrustManager that delegates to a dynamic source, as [DelegatingSSLSocketFactory] does for
 * sockets: every call goes to the trust manager the supplier returns now.
 */
class DelegatingX509TrustManager(
    private val trustManagerSupplier: () -> X509TrustManager
) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
        trustManagerSupplier().checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
        trustManagerSupplier().checkServerTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = trustManagerSupplier().acceptedIssuers
}
