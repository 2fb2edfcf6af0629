/*
 * Host-side piece, not part of the app: a loopback HTTPS server that needs a client certificate,
 * standing in for the app's server when NetworkSecurityModule.testConnection and the app's mTLS
 * OkHttp clients are tried. Only clients whose certificate it was given pass the handshake. Its own
 * certificate (localhost, 127.0.0.1) is trusted through the JVM's javax.net.ssl.trustStore
 * setting, set in this process alone. importClientCertificate puts a client key and certificate
 * into AndroidKeyStore, as provisioning does on a device.
 */
package com.dratatro.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

public final class MtlsLoopbackServer implements AutoCloseable {

    private static final char[] PASSWORD = "loopback".toCharArray();
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static KeyPair serverPair;
    private static X509Certificate serverCert;

    private final SSLContext ssl;
    private final ServerSocket server;

    /** A fresh RSA key and a one-year certificate for CN=commonName, stored under alias. */
    public static X509Certificate importClientCertificate(String alias, String commonName) throws Exception {
        KeyPair pair = rsa();
        X509Certificate cert = certificate(pair, "CN=" + commonName);
        AndroidKeyStoreProvider.install();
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
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(own, PASSWORD);
        KeyStore clients = KeyStore.getInstance("PKCS12");
        clients.load(null, null);
        // The server's own certificate keeps the list from being empty when no client is trusted.
        clients.setCertificateEntry("server", serverCert);
        for (int i = 0; i < trusted.length; i++) {
            clients.setCertificateEntry("client" + i, trusted[i]);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(clients);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "mtls-loopback-server");
        thread.setDaemon(true);
        thread.start();
    }

    public String url() {
        return "https://localhost:" + server.getLocalPort() + "/";
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** One connection at a time. */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket raw = server.accept()) {
                raw.setSoTimeout(10_000);
                SSLSocket client = (SSLSocket) ssl.getSocketFactory().createSocket(raw, "localhost", raw.getPort(), false);
                client.setUseClientMode(false);
                client.setNeedClientAuth(true);
                try {
                    answer(client);
                } catch (SSLException refused) {
                    // The alert is sent; reading on until the client hangs up lets it read that
                    // alert rather than a connection reset.
                    raw.getInputStream().transferTo(OutputStream.nullOutputStream());
                }
            } catch (IOException e) {
                // The server closing, or a client that went silent: go on with the next one.
            }
        }
    }

    /** The handshake, then one request, answered with the subject of the client's certificate. */
    private static void answer(SSLSocket client) throws IOException {
        client.startHandshake();
        String subject = client.getSession().getPeerPrincipal().getName();
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        for (String header = request; header != null && !header.isEmpty(); ) {
            header = in.readLine();
        }
        byte[] body = ("client " + subject + "\n").getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (request != null && !request.startsWith("HEAD ")) {
            out.write(body);
        }
        out.flush();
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
