/*
 * Host-side piece, not part of the app: a loopback HTTPS server that needs a client certificate,
 * standing in for the app's server when NetworkSecurityModule.testConnection and the app's mTLS
 * OkHttp clients are tried. Only clients whose certificate it was given pass the handshake. Its own
 * certificate (localhost, 127.0.0.1) is trusted through the JVM's javax.net.ssl.trustStore
 * setting, set in this process alone. importClientCertificate puts a client key and certificate
 * into AndroidKeyStore, as provisioning does on a device.
 */
package com.dratatro.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

public final class MtlsLoopbackServer implements AutoCloseable {

    private static final char[] PASSWORD = "loopback".toCharArray();
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static KeyPair serverPair;
    private static X509Certificate serverCert;

    private final HttpsServer server;

    /** A fresh RSA key and a one-year certificate for CN=commonName, stored under alias. */
    public static X509Certificate importClientCertificate(String alias, String commonName) throws Exception {
        KeyPair pair = rsa();
        X509Certificate cert = certificate(pair, "CN=" + commonName);
        KeyStore keyStore = KeyStore.getInstance(AndroidKeyStoreProvider.NAME);
        keyStore.load(null);
        keyStore.setKeyEntry(alias, pair.getPrivate(), null, new Certificate[]{cert});
        return cert;
    }

    /** Listens on 127.0.0.1 at port (0 picks a free one); trusted are the client certificates it accepts. */
    public MtlsLoopbackServer(int port, X509Certificate... trusted) throws Exception {
        trustServerCertificate();
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setKeyEntry("server", serverPair.getPrivate(), PASSWORD, new Certificate[]{serverCert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(own, PASSWORD);
        KeyStore clients = KeyStore.getInstance("PKCS12");
        clients.load(null, null);
        // The server's own certificate keeps the list from being empty when no client is trusted.
        clients.setCertificateEntry("server", serverCert);
        for (int i = 0; i < trusted.length; i++) {
            clients.setCertificateEntry("client" + i, trusted[i]);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(clients);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        // Answers with the subject of the certificate that the client presented.
        server.createContext("/", exchange -> {
            String client = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
            byte[] body = ("client " + client + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Client-Subject", client);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** One server identity per process, written to a trust store file that the JVM setting names. */
    private static synchronized void trustServerCertificate() throws Exception {
        if (serverCert != null) {
            return;
        }
        serverPair = rsa();
        serverCert = certificate(serverPair, "CN=localhost", "localhost", "127.0.0.1");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("loopback", serverCert);
        File file = File.createTempFile("loopback-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
    }

    private static KeyPair rsa() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(KeyPair pair, String subject, String... hosts)
            throws GeneralSecurityException {
        long now = System.currentTimeMillis();
        return SelfSignedCertificate.create(pair, new X500Principal(subject),
                BigInteger.valueOf(now), new Date(now - DAY), new Date(now + 365 * DAY), hosts);
    }
}
