package com.dratatro.dragonforce.walkiefleet;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The WebSocket signalling client: JSON messages to and from the WalkieFleet server, handed to
 * protocolListener. One connection at a time.
 */
public class Protocol {
    private static final String TAG = "Protocol";
    /** Ping periods without a PING or PONG from the server after which the connection is dropped. */
    private static final int MAX_MISSED_PINGS = 3;

    public static ProtocolListener protocolListener;
    public static volatile SessionState state = SessionState.Disconnected;
    /** Groups and devices from DATAEX, keyed by their IDs and names. */
    public static final Map<String, FleetObject> fleetObjects = Collections.synchronizedMap(new HashMap<>());
    public static boolean isInitialLogin = true;
    /** The PING period in milliseconds, from DEVICE_CONTEXT. */
    public static int PingTimeOut;
    /** Ping periods since the server was last heard; OnMessage resets it. */
    public static volatile int PingTimeOutTicks;

    private static volatile Client client;

    public static void setState(SessionState newState) {
        state = newState;
    }

    /**
     * Starts connecting to "host:port" and returns at once; does nothing while a connection is
     * held or being made.
     */
    public static void connectWebSocket(String serverAddress) {
        Client c = open(serverAddress, false);
        if (c != null) c.connect();
    }

    /**
     * Connects and waits until the socket is open or has failed. A failed attempt is reported only
     * by the result, not through OnClose.
     */
    public static Boolean connectBlockingWebSocket(String serverAddress) {
        Client c = open(serverAddress, true);
        if (c == null) return false;
        try {
            return c.connectBlocking();
        } catch (InterruptedException e) {
            c.close();
            return false;
        }
    }

    /**
     * Null when a connection is held or being made. Sockets are closed outside the lock, because
     * their close callback takes it.
     */
    private static Client open(String serverAddress, boolean blocking) {
        Client old;
        Client c;
        synchronized (Protocol.class) {
            if (!state.canConnect()) return null;
            // The old socket is detached first, so its close is not reported.
            old = client;
            fleetObjects.clear();
            state = SessionState.Connecting;
            c = client = new Client(URI.create("ws://" + serverAddress), blocking);
        }
        if (old != null) old.close();
        return c;
    }

    /**
     * Closes the connection; OnClose follows once it is closed. False when there is none.
     */
    public static Boolean disconnect() {
        Client c;
        synchronized (Protocol.class) {
            c = client;
            if (c == null) return false;
            state = SessionState.Disconnecting;
        }
        c.close();
        return true;
    }

    public static void sendMessage(JSONObject message) {
        Client c = client;
        try {
            if (c == null || !c.isOpen()) throw new IllegalStateException("not connected");
            c.send(message.toString());
        } catch (Exception e) {
            Log.w(TAG, "Message not sent: " + message.optString("MessageID") + ": " + e.getMessage());
        }
    }

    /**
     * The GUID byte order: the first three fields little-endian, the last eight bytes as they stand
     * (the inverse of Utils.UuidFromGuidByteArray).
     */
    public static byte[] uuidToBytes(UUID uuid) {
        long msb = uuid.getMostSignificantBits();
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt((int) (msb >>> 32)).putShort((short) (msb >>> 16)).putShort((short) msb);
        buffer.order(ByteOrder.BIG_ENDIAN).putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }

    /**
     * Runs every PingTimeOut ms and drops the connection once MAX_MISSED_PINGS
     * periods have passed without a PING or PONG from the server.
     */
    public static class PingTask extends TimerTask {
        @Override
        public void run() {
            if (++PingTimeOutTicks > MAX_MISSED_PINGS) {
                Log.w(TAG, "Server silent for " + MAX_MISSED_PINGS + " ping periods, closing");
                Client c = client;
                if (c != null) c.closeConnection(CloseFrame.ABNORMAL_CLOSE, "ping timeout");
            }
        }
    }

    private static class Client extends WebSocketClient {
        private final boolean blocking;

        Client(URI uri, boolean blocking) {
            super(uri);
            this.blocking = blocking;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // A disconnect before the socket was up could not close it; it is closed now.
            if (client != this || state == SessionState.Disconnecting) { close(); return; }
            if (protocolListener != null) protocolListener.OnOpen();
        }

        @Override
        public void onMessage(String text) {
            if (client != this || state == SessionState.Disconnecting || protocolListener == null) return;
            JSONObject message;
            try {
                message = new JSONObject(text);
            } catch (JSONException e) {
                Log.w(TAG, "Not a JSON message: " + text);
                return;
            }
            protocolListener.OnMessage(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(TAG, "closed " + code + " " + reason);
            synchronized (Protocol.class) {
                if (client != this) return;
                client = null;
                state = SessionState.Disconnected;
            }
            if (blocking && code == CloseFrame.NEVER_CONNECTED) return;
            if (protocolListener != null) protocolListener.OnClose();
        }

        @Override
        public void onError(Exception ex) {
            Log.w(TAG, "WebSocket error: " + ex);
        }
    }
}
