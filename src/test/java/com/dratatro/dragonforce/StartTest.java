/*
 * Checks the app's start through AppHost: the modules it registers and their order, a config round
 * trip through UtilsModule, the seeding of a server list from the managed default address, and
 * which source decides whether mTLS certificate selection is allowed.
 */
package com.dratatro.dragonforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dratatro.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersEveryModuleAndCallsThem() {
        AppHost host = AppHost.start();
        // The lists are compared with equals, so adding, dropping or reordering a module fails
        // this assertion.
        assertEquals(Arrays.asList("AudioManagerModule", "BatteryModule", "BluetoothModule", "ServiceManager",
                "DeviceLocationModule", "DatabaseModule", "NotifyModule", "UtilsModule", "ZelloModule",
                "WalkieFleetModule", "ImageMetadataModule", "AudioRecorderModule", "TimerModule",
                "NetworkSecurityModule"), host.moduleNames());
        // saveConfig answers true, and getConfig on the same host must then give back the stored
        // "x".
        assertEquals(true, host.call("UtilsModule", "saveConfig", "server", "x").value);
        assertEquals("x", host.call("UtilsModule", "getConfig", "server").value);
    }

    @Test
    public void aSelectedServerWithoutAListGetsTheManagedDefaultAddress() throws Exception {
        AppHost host = AppHost.start();
        Bundle restrictions = new Bundle();
        restrictions.putString(ManagedConfig.DEFAULT_SERVER, "https://fleet.localhost:8443");
        // The managed default address is set before the seeding step runs, because that step reads
        // it.
        new ShadowRestrictionsManager().setApplicationRestrictions(restrictions);
        SharedPreferences dfconfig = host.app.getSharedPreferences("dfconfig", Context.MODE_PRIVATE);
        // commit writes synchronously, so the seeding step sees a selected server "picked" with
        // the "servers" list removed, which is the case under test.
        dfconfig.edit().putString("server", "picked").remove("servers").commit();
        // The start's seeding step, as on a start that finds these prefs.
        ReflectionHelpers.callInstanceMethod(host.app, "checkForDefaultServer");
        // Seeding must keep the selected name, and it adds an entry under that name whose address
        // is the managed default.
        assertEquals("picked", dfconfig.getString("server", null));
        assertEquals("https://fleet.localhost:8443",
                new JSONObject(dfconfig.getString("servers", null)).getJSONObject("picked").getString("address"));
    }

    @Test
    public void certSelectionFollowsRestrictionElseResource() {
        Context context = RuntimeEnvironment.getApplication();
        // No restriction: the resource value (true) applies.
        assertTrue(ManagedConfig.mtlsAllowCertSelection(context));
        Bundle restrictions = new Bundle();
        restrictions.putBoolean(ManagedConfig.MTLS_ALLOW_CERT_SELECTION, false);
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        // Once the restriction is present, its false value wins over the resource's true.
        assertFalse(ManagedConfig.mtlsAllowCertSelection(context));
    }
}
