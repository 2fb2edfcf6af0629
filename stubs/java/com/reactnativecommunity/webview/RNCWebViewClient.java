// Stand-in for react-native-webview's RNCWebViewClient: a WebViewClient that hands each client
// certificate request to the provider set through setClientCertProvider, else ignores it.
package com.reactnativecommunity.webview;

import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RNCWebViewClient extends WebViewClient {
    public interface ClientCertProvider {
        void handleClientCertRequest(ClientCertRequest request);
    }

    private static ClientCertProvider sClientCertProvider;

    public static void setClientCertProvider(ClientCertProvider provider) {
        sClientCertProvider = provider;
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        ClientCertProvider provider = sClientCertProvider;
        if (provider != null) {
            provider.handleClientCertRequest(request);
        } else {
            request.ignore();
        }
    }
}
