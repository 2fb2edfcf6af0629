/*
 * Forwards every SSLSocketFactory call to whatever factory the supplier returns at that moment. A
 * client built once with this wrapper therefore picks up a replaced factory without being rebuilt.
 */
package com.dratatro.dragonforce.tls

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

/**
 * SSLSocketFactory that delegates to a dynamic source.
 *
 * This allows OkHttpClient to always use the current SSL context,
 * even if it's updated after client creation.
 */
class DelegatingSSLSocketFactory(
    private val factorySupplier: () -> SSLSocketFactory
) : SSLSocketFactory() {

    /**
     * No caching: the supplier runs on every access, so its cost is paid per call.
     */
    private val current: SSLSocketFactory
        get() = factorySupplier()

    /**
     * The suite lists come from the current factory and may differ between calls if the supplier's
     * factory changes.
     */
    override fun getDefaultCipherSuites(): Array<String> = current.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = current.supportedCipherSuites

    /**
     * Layers TLS over an already connected socket; autoClose passes through unchanged.
     */
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        return current.createSocket(socket, host, port, autoClose)
    }

    override fun createSocket(host: String, port: Int): Socket {
        return current.createSocket(host, port)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        return current.createSocket(host, port)
    }

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int
    ): Socket {
        return current.createSocket(host, port, localHost, localPort)
    }

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int
    ): Socket {
        return current.createSocket(address, port, localAddress, localPort)
    }
}
