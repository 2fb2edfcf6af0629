/*
 * Exercises UtilsModule through AppHost. It covers config defaults, keep-screen-on modes including
 * the charging mode driven by power broadcasts, and the requests that settle only when
 * HostSystem.result delivers an activity result. It also covers address resolution, server error
 * reporting, app info, constants, the keep-awake wake lock, and recreating the activity.
 */
package com.dratatro.dragonforce;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.BatteryManager;

import com.dratatro.host.AppHost;
import com.dratatro.host.HostSystem;
import com.dratatro.host.MtlsLoopbackServer;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class UtilsModuleTest {
    /**
     * True when the FLAG_KEEP_SCREEN_ON bit is set in the current activity window's attributes.
     */
    private boolean keepScreenOn(AppHost host) {
        return (host.activity().getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void unknownConfigKeyIsEmpty() {
        // The round trip of a stored value is StartTest's.
        AppHost host = AppHost.start();
        // A key that was never saved reads back as the empty string, not null.
        assertEquals("", host.call("UtilsModule", "getConfig", "nokey").value);
    }

    @Test
    public void screenAwakeSetsAndClearsKeepScreenOn() {
        AppHost host = AppHost.start();
        // Mode "2" turns the flag on, "0" turns it off, and an unknown mode such as "9" answers
        // false.
        assertEquals(true, host.call("UtilsModule", "screenAwake", "2").value);
        assertTrue(keepScreenOn(host));
        assertEquals(true, host.call("UtilsModule", "screenAwake", "0").value);
        assertFalse(keepScreenOn(host));
        assertEquals(false, host.call("UtilsModule", "screenAwake", "9").value);
        // While charging: on when plugged in, off when unplugged.
        HostSystem.battery(host.app, 50, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        // Mode "1" ties the flag to charging: with USB charging set first, it turns on at once.
        assertEquals(true, host.call("UtilsModule", "screenAwake", "1").value);
        assertTrue(keepScreenOn(host));
        // The power-disconnected broadcast must clear the flag once the host has run long enough
        // for delivery.
        host.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_POWER_DISCONNECTED));
        host.runFor(50);
        assertFalse(keepScreenOn(host));
    }

    @Test
    public void batteryOptimisationRequestAnswersAfterTheDialog() {
        AppHost host = AppHost.start();
        assertEquals(false, host.call("UtilsModule", "checkIgnoreBatteryOptimizations").value);
        AppHost.Result request = host.call("UtilsModule", "requestIgnoreBatteryOptimizations");
        // The request stays pending while the system dialog is open; it settles only when the
        // activity receives a result.
        assertFalse(request.settled);
        // RESULT_OK with no data settles the pending request with true.
        HostSystem.result(host.activity(), Activity.RESULT_OK, null);
        assertEquals(true, request.value);
        // Once exempt, a request answers at once.
        assertEquals(true, host.call("UtilsModule", "requestIgnoreBatteryOptimizations").value);
    }

    @Test
    public void createFileResolvesPickedUri() {
        AppHost host = AppHost.start();
        AppHost.Result save = host.call("UtilsModule", "createFile", "report.txt", "text/plain");
        // The picker's result URI comes back in the resolved map under "uri".
        HostSystem.result(host.activity(), Activity.RESULT_OK, "content://docs/report.txt");
        assertEquals("content://docs/report.txt", ((ReadableMap) save.value).getString("uri"));
        // The user cancels the picker.
        save = host.call("UtilsModule", "createFile", "report.txt", "text/plain");
        HostSystem.result(host.activity(), Activity.RESULT_CANCELED, null);
        // A cancelled picker rejects with the code NO_URI rather than resolving.
        assertEquals("NO_URI", save.code);
    }

    @Test
    public void diagnosticsAppInfoConstantsAndKeepAwake() throws Exception {
        AppHost host = AppHost.start();
        // getServerAddress answers through a callback, whose first argument is the resolved
        // address for "localhost".
        assertEquals("127.0.0.1", host.call("UtilsModule", "getServerAddress", "localhost", null).callbacks.get(0)[0]);
        // When the server cannot be reached, getServerError resolves with a map that carries a
        // message instead of rejecting.
        ReadableMap error = (ReadableMap) host.call("UtilsModule", "getServerError", "https://127.0.0.1:1/").value;
        assertNotNull(error.getString("message"));
        // getApplicationInfo also answers through a callback, with a JSON string as the first
        // argument.
        JSONObject info = new JSONObject((String) host.call("UtilsModule", "getApplicationInfo", (Object) null).callbacks.get(0)[0]);
        assertEquals("3.36.1 Build-3601000", info.getString("appVersionName"));
        assertEquals(host.app.getString(R.string.deeplink_host),
                host.<UtilsModule>module("UtilsModule").getConstants().get("DEEPLINK_HOST"));

        // The service is started first, and the wake lock checked is the latest one created.
        host.call("ServiceManager", "startService");
        host.call("UtilsModule", "setKeepAwake", true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.call("UtilsModule", "setKeepAwake", false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void serverErrorIsNullWhenTheServerConnects() throws Exception {
        AppHost host = AppHost.start();
        // The process-wide default socket factory is saved and put back in the finally block, so
        // later tests do not inherit the replaced trust.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (MtlsLoopbackServer server = new MtlsLoopbackServer(0)) {
            // Trust made now takes in the server through the JVM setting the server just made.
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust.
            trust.init((KeyStore) null);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            AppHost.Result result = host.call("UtilsModule", "getServerError", server.url());
            // When the connection succeeds, the promise resolves with null and no error map.
            assertTrue(result.resolved);
            assertNull(result.value);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
    }

    @Test
    public void recreateUiRecreatesTheActivity() {
        AppHost host = AppHost.start();
        Activity before = host.activity();
        host.call("UtilsModule", "recreateUI");
        // recreateUI leaves a different activity instance as the context's current activity.
        assertNotSame(before, host.context.getCurrentActivity());
    }
}
