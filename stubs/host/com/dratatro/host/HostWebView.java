/*
 * Host-side piece, not part of the app: plays react-native-webview loading a page whose server asks
 * for a client certificate. Like the WebView, it hands RNCWebViewClient (the stand-in) a certificate
 * request for that host and port, then tells how the app answered it (@webview <host> <port>).
 */
package com.dratatro.host;

import android.webkit.ClientCertRequest;
import android.webkit.WebView;

import com.reactnativecommunity.webview.RNCWebViewClient;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

public final class HostWebView {
    private HostWebView() {
    }

    /** "proceeded <subject> <key algorithm>", "ignored" or "cancelled"; "no answer" if none came in time. */
    public static String clientCertRequest(AppHost host, String hostName, int port) {
        CompletableFuture<String> answer = new CompletableFuture<>();
        ClientCertRequest request = new ClientCertRequest() {
            @Override
            public String[] getKeyTypes() {
                return new String[]{"RSA", "EC"};
            }

            @Override
            public Principal[] getPrincipals() {
                return null;
            }

            @Override
            public String getHost() {
                return hostName;
            }

            @Override
            public int getPort() {
                return port;
            }

            @Override
            public void proceed(PrivateKey key, X509Certificate[] chain) {
                answer.complete("proceeded " + chain[0].getSubjectX500Principal() + " " + key.getAlgorithm());
            }

            @Override
            public void ignore() {
                answer.complete("ignored");
            }

            @Override
            public void cancel() {
                answer.complete("cancelled");
            }
        };
        new RNCWebViewClient().onReceivedClientCertRequest(new WebView(host.activity()), request);
        host.runUntil(answer::isDone);
        return answer.getNow("no answer");
    }
}
