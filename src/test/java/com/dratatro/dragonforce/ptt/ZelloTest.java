/*
 * Drives ZelloModule through the app's start: connecting to the "Echo" channel, credential
 * failure, talking through the module or through hardware-key broadcasts, replay of the last
 * message, and disconnect. Each action advances host time, and the events are read as short state
 * strings in order. The last event's map is kept so tests can read its other fields.
 */
package com.dratatro.dragonforce.ptt;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dratatro.host.AppHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Zello jobs through the app's start, against the SDK stand-in's echo channel. */
@RunWith(RobolectricTestRunner.class)
public class ZelloTest {
    private AppHost host;
    /**
     * The data map of the most recent event seen by events, used to check fields such as users and
     * code.
     */
    private ReadableMap last;

    private Object connect(String user) {
        host = AppHost.start();
        host.call("ServiceManager", "startService");
        // The answer to connect is taken from the call itself; the 100 ms run afterwards only lets
        // the connect events arrive.
        Object result = host.call("ZelloModule", "connect", "zello.example", "issuer", user, "pw", "Echo").value;
        host.runFor(100);
        return result;
    }

    /** Waits for n more events and gives each as "STATE" or "STATE broadcaster". */
    private List<String> events(int n) {
        List<String> states = new ArrayList<>();
        // Polls for up to 5 seconds of wall time; every event in the last drained batch is kept,
        // so the list can be longer than n and the caller's exact comparison fails on extras.
        for (long end = System.currentTimeMillis() + 5000; states.size() < n && System.currentTimeMillis() < end; ) {
            host.runFor(20);
            for (ReactContext.Event e : host.newEvents()) {
                ReadableMap data = last = (ReadableMap) e.data;
                states.add(data.getString("state") + (data.hasKey("broadcaster") ? " " + data.getString("broadcaster") : ""));
            }
        }
        return states;
    }

    private void broadcast(String action, int ptt) {
        // The key event is a broadcast intent whose "ptt" extra gives the key state; 50 ms of host
        // time lets the receiver handle it.
        host.app.sendBroadcast(new Intent(action).putExtra("ptt", ptt));
        host.runFor(50);
    }

    private void talk() {
        host.call("ZelloModule", "pttDown");
        assertEquals(asList("STARTING", "BROADCASTING"), events(2));
        host.runFor(400);
        host.call("ZelloModule", "pttUp");
        // On release the channel reopens, the echo plays as a BUSY from "echo", and it opens
        // again.
        assertEquals(asList("OPEN", "BUSY echo", "OPEN"), events(3));
    }

    @Test
    public void connectOpensTheChannelWithOneUser() {
        assertEquals(true, connect("alice"));
        assertEquals(asList("CONNECTING", "CONNECTED", "OPEN"), events(3));
        // After connecting, the open channel reports one user.
        assertEquals(1, last.getInt("users"));
    }

    @Test
    public void emptyUserNameIsUnauthorized() {
        assertEquals(false, connect(""));
        assertEquals(asList("CONNECTING", "UNAUTHORIZED"), events(2));
        // An empty user name fails the connect with false, and the UNAUTHORIZED event carries the
        // code BAD_CREDENTIALS.
        assertEquals("BAD_CREDENTIALS", last.getString("code"));
    }

    @Test
    public void talkingPlaysTheEchoBack() {
        connect("alice");
        events(3);
        talk();
    }

    @Test
    public void hardwareKeysTalk() {
        connect("alice");
        events(3);
        broadcast(PTTAction.PTT_EVENT.getAction(), 1);
        // A second key-down while already pressed must not start a second broadcast: only one
        // STARTING/BROADCASTING pair follows.
        broadcast(PTTAction.PTT_EVENT.getAction(), 1);
        host.runFor(300);
        assertEquals(asList("STARTING", "BROADCASTING"), events(2));
        broadcast(PTTAction.PTT_EVENT.getAction(), 0);
        assertEquals(asList("OPEN", "BUSY echo", "OPEN"), events(3));
        // The SONIM key-down and key-up actions start and stop talking without using the ptt
        // extra.
        broadcast(PTTAction.SONIM_KEY_DOWN.getAction(), 0);
        assertEquals(asList("STARTING", "BROADCASTING"), events(2));
        broadcast(PTTAction.SONIM_KEY_UP.getAction(), 0);
        assertEquals(asList("OPEN", "BUSY echo", "OPEN"), events(3));
    }

    @Test
    public void sepuraAReplaysTheLastMessage() {
        connect("alice");
        events(3);
        talk();
        broadcast(PTTAction.SEPURA_A_UP.getAction(), 0);
        // SEPURA_A_UP after a talk plays the last message again, giving BUSY echo then OPEN.
        assertEquals(asList("BUSY echo", "OPEN"), events(2));
    }

    @Test
    public void talkBeforeConnectDoesNothing() {
        host = AppHost.start();
        host.call("ServiceManager", "startService");
        host.call("ZelloModule", "pttDown");
        host.call("ZelloModule", "pttUp");
        // pttDown and pttUp without a session produce no events.
        assertEquals(asList(), host.newEvents());
    }

    @Test
    public void disconnectEndsTheSessionAndTheKeys() {
        connect("alice");
        events(3);
        host.call("ZelloModule", "disconnect");
        assertEquals(asList("DISCONNECTED"), events(1));
        broadcast(PTTAction.SONIM_KEY_DOWN.getAction(), 0);
        host.runFor(500);
        // After disconnect, a hardware key-down is ignored for the next 500 ms.
        assertEquals(asList(), host.newEvents());
    }
}
