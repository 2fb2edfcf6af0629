/*
 * Checks the mTLS wiring. Before each test a client certificate is imported into AndroidKeyStore
 * under "DeviceCertificate", and the app is then started. The tests expect that certificate in the
 * module's reports, in handshakes with loopback servers, in React Native's HTTP and WebSocket
 * clients and in WebView client-certificate requests. Other tests cover replacing the certificate,
 * managed restrictions that turn selection off or supply a default server, and the KeyChain
 * chooser when the keystore entry is missing.
 */
package com.dratatro.dragonforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dratatro.dragonforce.tls.MTLSInstaller;
import com.dratatro.host.AppHost;
import com.dratatro.host.HostWebView;
import com.dratatro.host.MtlsLoopbackServer;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.websocket.WebSocketModule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowRestrictionsManager;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The host imports the client certificate into AndroidKeyStore before each app start. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSecurityTest {
    /**
     * The certificate imported before the test; the module's reports are compared against it.
     */
    private X509Certificate cert;

    @Before
    public void importClientCertificate() throws Exception {
        // The installer lives for the process and installs once; each test starts the app anew.
        MTLSInstaller.reset();
        // Imports a self-signed certificate for CN=device-1, so subject and issuer below are both
        // CN=device-1.
        cert = MtlsLoopbackServer.importClientCertificate("DeviceCertificate", "device-1");
    }

    /**
     * The info calls resolve with a map.
     */
    private static ReadableMap map(AppHost.Result result) {
        return (ReadableMap) result.value;
    }

    /**
     * Builds the SHA-256 fingerprint of the DER encoding as uppercase hex pairs joined by colons,
     * so bytes 0x0A, 0x1B give "0A:1B".
     */
    private static String fingerprint(X509Certificate cert) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
            text.append(text.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        return text.toString();
    }

    /**
     * Runs a blocking GET and returns the trimmed body; try-with-resources closes the response.
     */
    private static String get(OkHttpClient client, String url) throws Exception {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string().trim();
        }
    }

    @Test
    public void certificateCallsReportTheImportedCertificate() throws Exception {
        AppHost host = AppHost.start();
        // Validity dates are compared as text in this pattern; Locale.US keeps the digits
        // independent of the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ReadableMap info = map(host.call("NetworkSecurityModule", "getCertificateInfo"));
        assertEquals("CN=device-1", info.getString("subject"));
        assertEquals("CN=device-1", info.getString("issuer"));
        assertEquals(format.format(cert.getNotBefore()), info.getString("notBefore"));
        assertEquals(format.format(cert.getNotAfter()), info.getString("notAfter"));
        assertEquals(fingerprint(cert), info.getString("fingerprint"));
        assertEquals(true, host.call("NetworkSecurityModule", "isCertificateValid").value);
        assertEquals(fingerprint(cert), host.call("NetworkSecurityModule", "getCertificateFingerprint").value);
        ReadableMap status = map(host.call("NetworkSecurityModule", "getMTLSStatus"));
        assertEquals("AndroidKeyStore", status.getString("store"));
        assertTrue(status.getBoolean("mtlsAvailable"));
        assertTrue(status.getBoolean("isValid"));
    }

    @Test
    public void testConnectionPresentsTheClientCertificate() throws Exception {
        // Port 0 lets the system pick a free port; the first server is given the imported
        // certificate, the second is not and refuses the handshake.
        try (MtlsLoopbackServer trusting = new MtlsLoopbackServer(0, cert);
             MtlsLoopbackServer refusing = new MtlsLoopbackServer(0)) {
            AppHost host = AppHost.start();
            ReadableMap ok = map(host.call("NetworkSecurityModule", "testConnection", trusting.url()));
            assertTrue(ok.getBoolean("success"));
            assertTrue(ok.getBoolean("mtlsUsed"));
            // Every negotiated protocol name (TLSv1.2, TLSv1.3) begins with TLS.
            assertTrue(ok.getString("tlsVersion").startsWith("TLS"));
            assertNotNull(ok.getString("cipherSuite"));
            ReadableMap refused = map(host.call("NetworkSecurityModule", "testConnection", refusing.url()));
            assertFalse(refused.getBoolean("success"));
            // A refused handshake still resolves, with success false and errorCode TLS_ERROR.
            assertEquals("TLS_ERROR", refused.getString("errorCode"));
        }
    }

    @Test
    public void reactNativeClientsPresentTheClientCertificate() throws Exception {
        try (MtlsLoopbackServer server = new MtlsLoopbackServer(0, cert)) {
            // Only the app start is needed for these shared clients to present the certificate;
            // the server's body echoes the client subject.
            AppHost.start();
            assertEquals("client CN=device-1", get(OkHttpClientProvider.getOkHttpClient(), server.url()));
            OkHttpClient socketClient = WebSocketModule.createClient();
            // The WebSocket client also keeps a 30-second ping interval.
            assertEquals(30_000, socketClient.pingIntervalMillis());
            assertEquals("client CN=device-1", get(socketClient, server.url()));
        }
    }

    @Test
    public void webViewClientCertificateRequestProceedsWithTheImportedCertificate() {
        // The helper raises a WebView client-certificate request for localhost:18443 and reports
        // that it proceeded with the device-1 certificate and an RSA key.
        assertEquals("proceeded CN=device-1 RSA", HostWebView.clientCertRequest(AppHost.start(), "localhost", 18443));
    }

    @Test
    public void refreshCertificatePicksUpAReplacedCertificate() throws Exception {
        AppHost host = AppHost.start();
        assertEquals(fingerprint(cert), host.call("NetworkSecurityModule", "getCertificateFingerprint").value);
        // Puts a device-2 certificate under the same alias while the app runs; the server below is
        // built with only that certificate, so its successful connection shows the refreshed one
        // is presented.
        X509Certificate replaced = MtlsLoopbackServer.importClientCertificate("DeviceCertificate", "device-2");
        try (MtlsLoopbackServer server = new MtlsLoopbackServer(0, replaced)) {
            assertEquals(true, host.call("NetworkSecurityModule", "refreshCertificate").value);
            assertEquals(fingerprint(replaced), host.call("NetworkSecurityModule", "getCertificateFingerprint").value);
            assertTrue(map(host.call("NetworkSecurityModule", "testConnection", server.url())).getBoolean("success"));
        }
    }

    @Test
    public void selectCertificateRejectsWhenSelectionIsTurnedOff() {
        AppHost host = AppHost.start();
        Bundle restrictions = new Bundle();
        // Managed configuration turns selection off after the app has started, so
        // selectCertificate has to see the restriction at call time.
        restrictions.putBoolean(ManagedConfig.MTLS_ALLOW_CERT_SELECTION, false);
        shadowOf((RestrictionsManager) host.app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        assertEquals("SELECT_DISABLED", host.call("NetworkSecurityModule", "selectCertificate").code);
    }

    @Test
    public void keyChainGrantAsksThroughTheShownActivity() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With the entry gone, the KEYCHAIN_CHANGED broadcast makes the app ask the user through
        // the KeyChain chooser.
        keyStore.deleteEntry("DeviceCertificate");
        AppHost host = AppHost.start();
        host.app.sendBroadcast(new Intent("android.security.action.KEYCHAIN_CHANGED"));
        Intent chooser = null;
        // Polls up to 100 times for 50 ms each, about five seconds, because the chooser is started
        // asynchronously.
        for (int i = 0; i < 100 && chooser == null; i++) {
            host.runFor(50);
            chooser = shadowOf(host.activity()).getNextStartedActivity();
        }
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
        // The chooser is asked for the same alias the app reads its certificate from.
        assertEquals("DeviceCertificate", chooser.getStringExtra("alias"));
        // Once the activity is no longer shown, nothing is asked.
        host.activityController.pause();
        host.app.sendBroadcast(new Intent("android.security.action.KEYCHAIN_CHANGED"));
        // Half a second gives any chooser time to start before checking that none did.
        host.runFor(500);
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
    }

    @Test
    public void startSeedsServerPrefsFromTheManagedDefaultServer() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString(ManagedConfig.DEFAULT_SERVER, "https://fleet.localhost:8443");
        // Set before the app starts, as device management would; the shadow keeps them for every context.
        new ShadowRestrictionsManager().setApplicationRestrictions(restrictions);
        AppHost host = AppHost.start();
        SharedPreferences dfconfig = host.app.getSharedPreferences("dfconfig", Context.MODE_PRIVATE);
        // "servers" holds a JSON object keyed by server id and "server" the selected id; the
        // selected entry must carry the managed address.
        JSONObject servers = new JSONObject(dfconfig.getString("servers", null));
        assertEquals("https://fleet.localhost:8443",
                servers.getJSONObject(dfconfig.getString("server", null)).getString("address"));
    }
}
