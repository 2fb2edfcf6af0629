package com.dratatro.dragonforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.dratatro.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersEveryModuleAndCallsThem() {
        AppHost host = AppHost.start();
        assertEquals(Arrays.asList("AudioManagerModule", "BatteryModule", "BluetoothModule", "ServiceManager",
                "DeviceLocationModule", "DatabaseModule", "NotifyModule", "UtilsModule", "ZelloModule",
                "WalkieFleetModule", "ImageMetadataModule", "AudioRecorderModule", "TimerModule",
                "NetworkSecurityModule"), host.moduleNames());
        assertEquals(true, host.call("UtilsModule", "saveConfig", "server", "x").value);
        assertEquals("x", host.call("UtilsModule", "getConfig", "server").value);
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
        assertFalse(ManagedConfig.mtlsAllowCertSelection(context));
    }
}
