/*
 * Tests the audio recorder module's life cycle against the host's cache directory. A recording
 * keeps one working file whose name starts with "recording_" for as long as it runs. Stopping with
 * a name saves it as that name with .m4a, while stopping without a name, or terminating, leaves no
 * working file behind.
 */
package com.dratatro.dragonforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratatro.host.AppHost;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderModuleTest {
    private static final String MODULE = "AudioRecorderModule";

    /**
     * Counts working files, which should be exactly one while a recording runs and none after it
     * ends in any way.
     */
    private static String[] recordings(AppHost host) {
        return host.app.getCacheDir().list((dir, name) -> name.startsWith("recording_"));
    }

    @Test
    public void recordsPausesAndStopsToANamedFile() {
        AppHost host = AppHost.start();
        // The flag is true here and false in the other test; only this test expects
        // AudioRecorderMeter events after running the host.
        assertEquals(true, host.call(MODULE, "startRecording", true).value);
        assertEquals(1, recordings(host).length);
        host.runFor(200);
        assertEquals("AudioRecorderMeter", host.newEvents().get(0).name);
        assertEquals(true, host.call(MODULE, "pauseRecording").value);
        assertEquals(true, host.call(MODULE, "resumeRecording").value);

        // Stopping with "memo" gives the file memo.m4a in the cache directory and type audio/m4a,
        // and removes the working file.
        ReadableMap saved = (ReadableMap) host.call(MODULE, "stopRecording", "memo").value;
        assertEquals("audio/m4a", saved.getString("type"));
        File memo = new File(saved.getString("uri"));
        assertEquals(new File(host.app.getCacheDir(), "memo.m4a"), memo);
        assertTrue(memo.exists());
        assertEquals(0, recordings(host).length);
    }

    @Test
    public void stopWithoutNameRejectsAndTerminateDeletes() {
        AppHost host = AppHost.start();
        host.call(MODULE, "startRecording", false);
        // An empty name rejects with code ERR_STOP, and the working file is deleted all the same.
        AppHost.Result stopped = host.call(MODULE, "stopRecording", "");
        assertEquals("ERR_STOP", stopped.code);
        assertEquals(0, recordings(host).length);

        host.call(MODULE, "startRecording", false);
        assertEquals(true, host.call(MODULE, "terminate").value);
        assertEquals(0, recordings(host).length);
        // With the flag false, no meter event was sent during either recording.
        assertFalse(host.newEvents().stream().anyMatch(e -> e.name.equals("AudioRecorderMeter")));
    }
}
