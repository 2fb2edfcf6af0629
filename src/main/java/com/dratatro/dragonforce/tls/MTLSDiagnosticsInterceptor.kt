package com.dratatro.dragonforce.tls

import android.util.Log
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSocket
import okhttp3.Connection
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp Interceptor used for diagnosing mTLS issues.
 *
 * Requests are passed through unchanged. [logConnectionInfo] can log
 * details of a connection:
 * - TLS protocol version in use
 * - Cipher suite negotiated
 * - Client certificate being presented (if any)
 * - Server certificate information
 *
 * @see MTLSErrorCode for error classification
 */
class MTLSDiagnosticsInterceptor : Interceptor {

    companion object {
        private const val TAG = "MTLSDiagnostics"
    }

    /**
     * The request goes on unchanged, and the response is returned exactly as the chain produced
     * it.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())

    private fun logConnectionInfo(
        connection: Connection?,
        host: String,
    ) {
        // A null connection has no socket or session to inspect, so only the host is logged.
        if (connection == null) {
            Log.d(TAG, "  Connection: new connection to $host")
            return
        }

        val socket = connection.socket()
        // A plain socket has no TLS session; only an SSLSocket exposes the protocol, the cipher
        // and the certificates.
        if (socket is SSLSocket) {
            val session = socket.session

            // Log TLS protocol
            Log.d(TAG, "  Protocol: ${session.protocol}")

            // Log cipher suite
            Log.d(TAG, "  Cipher: ${session.cipherSuite}")

            // Log client certificate (what we're presenting)
            session.localCertificates
                ?.takeIf { it.isNotEmpty() }
                ?.first()
                ?.let { it as? X509Certificate }
                ?.let { cert ->
                    Log.d(TAG, "  Client cert: ${cert.subjectDN.name}")
                }
                ?: Log.d(TAG, "  Client cert: none")

            // Log server certificate
            try {
                // peerCertificates throws SSLPeerUnverifiedException when the peer was not
                // verified, and any failure here is logged as "unavailable". If the first
                // certificate is not X509, nothing is logged.
                session.peerCertificates
                    ?.takeIf { it.isNotEmpty() }
                    ?.first()
                    ?.let { certificate ->
                        if (certificate is X509Certificate) {
                            Log.d(TAG, "  Server cert: ${certificate.subjectDN.name}")
                        }
                    }
            } catch (e: Exception) {
                Log.d(TAG, "  Server cert: unavailable")
            }
        } else {
            Log.d(TAG, "  Connection: non-TLS")
        }
    }
}
