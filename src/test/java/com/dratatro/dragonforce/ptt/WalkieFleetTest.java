/*
 * Drives WalkieFleetModule through the app's start against a local WalkieFleetServer that has one
 * account, alice/secret, and one group, Ops, with payload encryption on or off. The module's
 * events are turned into short strings and checked in order: login, wrong password, channel
 * selection, talking, the echoed reply that plays back, a private call, and disconnect. An @After
 * step always closes the shared session before the next test.
 */
package com.dratatro.dragonforce.ptt;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratatro.host.WalkieFleetServer;
import com.dratatro.dragonforce.walkiefleet.Protocol;
import com.dratatro.dragonforce.walkiefleet.SessionState;
import com.dratatro.dragonforce.walkiefleet.VoIP;
import com.dratatro.host.AppHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The WalkieFleet jobs through the app's start, against the loopback server. */
@RunWith(RobolectricTestRunner.class)
public class WalkieFleetTest {
    private AppHost host;
    private WalkieFleetServer server;
    private String address;
    /**
     * Events read past what one events call asked for; the next call returns them first.
     */
    private final List<String> pending = new ArrayList<>();

    /**
     * The host service and audio manager are started before the server so the module can connect
     * at once. Port 0 lets the server take a free port, and encrypt 1 turns payload encryption on.
     */
    private void start(int encrypt) throws Exception {
        host = AppHost.start();
        host.call("ServiceManager", "startService");
        host.call("AudioManagerModule", "start", new JSONObject());
        server = WalkieFleetServer.start(0, new JSONObject("{\"accounts\": {\"alice\": \"secret\"}, \"groups\": [\"Ops\"], \"encrypt\": " + encrypt + "}"));
        // The address passed to connect is the server's IP and port joined by a colon.
        address = server.getAddress().getAddress().getHostAddress() + ":" + server.getPort();
    }

    private Object connect(String password) throws Exception {
        start(0);
        return host.call("WalkieFleetModule", "connect", address, "alice", password).value;
    }

    /** Waits for n more events and gives each as "STATE", "STATE channel" or "STATE channel broadcaster". */
    private List<String> events(int n) {
        // states is the pending list itself, so new events are appended to whatever an earlier
        // call left over.
        List<String> states = pending;
        // Polls in 20 ms steps of host time until n states are in or 8 seconds of wall time pass;
        // on timeout it returns fewer than n, which fails the caller's assertion.
        for (long end = System.currentTimeMillis() + 8000; states.size() < n && System.currentTimeMillis() < end; ) {
            host.runFor(20);
            for (ReactContext.Event e : host.newEvents()) {
                ReadableMap data = (ReadableMap) e.data;
                String state = data.getString("state");
                if (data.hasKey("channel")) state += " " + data.getString("channel");
                if (data.hasKey("broadcaster")) state += " " + data.getString("broadcaster");
                states.add(state);
            }
        }
        // Events past the n asked for stay for the next call.
        List<String> first = new ArrayList<>(states.subList(0, Math.min(n, states.size())));
        // Removes the returned states from pending, leaving only the extras.
        states.subList(0, first.size()).clear();
        return first;
    }

    private void talk() {
        assertEquals(true, host.call("WalkieFleetModule", "setChannel", "Ops").value);
        host.call("WalkieFleetModule", "pttDown");
        // Pressing talk first confirms the open channel, then moves to BROADCASTING.
        assertEquals(asList("OPEN Ops", "BROADCASTING Ops"), events(2));
        host.runFor(1000);
        host.call("WalkieFleetModule", "pttUp");
        // Releasing after one second of host time gives two OPEN Ops states.
        assertEquals(asList("OPEN Ops", "OPEN Ops"), events(2));
    }

    /**
     * The session is static, so each test leaves it closed. A retry that the close's reconnect()
     * scheduled while the first disconnect ran is cancelled by the second.
     */
    @After
    public void disconnect() throws Exception {
        host.call("WalkieFleetModule", "disconnect", "");
        // Waits up to 3 seconds for Protocol.state to reach Disconnected, then runs 300 ms more so
        // a scheduled retry can start before the second disconnect.
        for (long end = System.currentTimeMillis() + 3000; Protocol.state != SessionState.Disconnected
                && System.currentTimeMillis() < end; ) host.runFor(20);
        host.runFor(300);
        host.call("WalkieFleetModule", "disconnect", "");
        // The server is stopped last, after the session is closed.
        server.end();
    }

    @Test
    public void connectLogsIn() throws Exception {
        assertEquals(true, connect("secret"));
        assertEquals(asList("CONNECTING", "CONNECTED"), events(2));
    }

    @Test
    public void wrongPasswordIsUnauthorized() throws Exception {
        assertEquals(false, connect("wrong"));
        // A rejected login answers false, reports UNAUTHORIZED and then DISCONNECTED.
        assertEquals(asList("CONNECTING", "UNAUTHORIZED", "DISCONNECTED"), events(3));
    }

    @Test
    public void setChannelOpensAListedGroupOnly() throws Exception {
        connect("secret");
        events(2);
        host.call("WalkieFleetModule", "setChannel", "Nowhere");
        host.call("WalkieFleetModule", "setChannel", "Ops");
        // "Nowhere" is not one of the server's groups, so it gives ERROR before "Ops" opens.
        assertEquals(asList("ERROR Nowhere", "OPEN Ops"), events(2));
    }

    @Test
    public void talkBroadcastsThenOpens() throws Exception {
        connect("secret");
        events(2);
        talk();
    }

    @Test
    public void encryptedEchoPlaysBusyThenOpen() throws Exception {
        start(1);
        assertEquals(true, host.call("WalkieFleetModule", "connect", address, "alice", "secret").value);
        events(2);
        talk();
        // With encryption on, the server's echo of the talk comes back as a BUSY from "Echo"
        // followed by OPEN.
        assertEquals(asList("BUSY Ops Echo", "OPEN Ops"), events(2));
        // The host's microphone is a 440 Hz tone: about 880 zero crossings a second come back only
        // when the payloads were decrypted and decoded.
        double crossings = crossingsPerSecond();
        // A 440 Hz tone crosses zero twice per cycle, which gives about 880 per second; the
        // 800..960 band allows for the codec and chunk edges.
        assertTrue("crossings per second " + crossings, crossings > 800 && crossings < 960);
    }

    /** Of the echo, which the playback engine keeps for a replay. */
    private static double crossingsPerSecond() throws Exception {
        // Reads the private buffer field of the playback engine and its list of kept messages
        // through reflection.
        Field buffer = PlaybackEngine.class.getDeclaredField("buffer");
        Field messages = PlaybackBuffer.class.getDeclaredField("messages");
        buffer.setAccessible(true);
        messages.setAccessible(true);
        List<?> kept = (List<?>) messages.get(buffer.get(VoIP.playbackEngine));
        // The last kept message is the echo that was just played.
        VoiceMessage echo = (VoiceMessage) kept.get(kept.size() - 1);
        int crossings = 0;
        short previous = 0;
        for (int i = 0; i < echo.chunkCount(); i++) {
            for (short sample : echo.chunkAt(i)) {
                // A sign change between neighbouring samples counts as one crossing; previous
                // starts at 0, so a negative first sample counts as well.
                if ((sample < 0) != (previous < 0)) crossings++;
                previous = sample;
            }
        }
        // Scales the count to one second: crossings times samples per second divided by the
        // message's total samples. For example, 880 crossings in SampleRate samples gives 880.
        return crossings * (double) VoIP.SampleRate / echo.sampleCount();
    }

    /** The server's echo as a private call to this device: its voice plays. */
    @Test
    public void privateCallToThisDevicePlays() throws Exception {
        start(1);
        // With privateEcho set, the server sends its echo as a private call, so the states name
        // the user "alice" instead of the group.
        server.privateEcho = true;
        host.call("WalkieFleetModule", "connect", address, "alice", "secret");
        events(2);
        talk();
        assertEquals(asList("BUSY alice Echo", "OPEN alice"), events(2));
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        connect("secret");
        events(2);
        // disconnect answers true, and exactly one DISCONNECTED state follows.
        assertEquals(true, host.call("WalkieFleetModule", "disconnect", "").value);
        assertEquals(asList("DISCONNECTED"), events(1));
    }
}
