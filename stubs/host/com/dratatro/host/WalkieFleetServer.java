// Host-side piece, not part of the app: the loopback WalkieFleet server (see the class comment).
package com.dratatro.host;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the WalkieFleet server, which can't be had: a small working replacement on loopback,
 * started by the host (the console and the tests), never by the app. It speaks the handshake that
 * WalkieFleet reads: SERVER_CONFIG, DEVICE_CONFIG, CONFIG_SERVER_RESPONSE_ACK (with Encrypt) or
 * NACK, LOGIN, LOGIN_RESPONSE (INVALID_PASSWORD for a wrong password), DEVICE_CONTEXT, DATAEX
 * groups and devices, PING/PONG, PTT_SELECT_GROUP, and PTT_REQUEST answered by PTT_CONTROL
 * ENTER/BEGIN/PRESSED/RELEASED/END with a CallID (PTT_RESPONSE 1 when the group is busy or
 * unknown). RTP from the talker goes to the other members of the group on the addresses their
 * packets and announces came from; a talker alone in the group gets the call echoed back from the
 * "Echo" device once it ends; with privateEcho on, that echo comes as a private call to the talker's
 * device (PTT_CONTROL PRIVATE_ENTER/BEGIN/PRESSED/RELEASED/END, TargetID the device). The WebSocket
 * port, the accounts, the groups, Encrypt and privateEcho are settings.
 */
public class WalkieFleetServer extends WebSocketServer {
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_SIZE = 320;
    private static final int PING_TIMEOUT_MS = 10000;
    private static final int ENTER = 0x0a, BEGIN = 0x04, PRESSED = 0x05, RELEASED = 0x06, END = 0x07;
    /** The private codes of ENTER, BEGIN, PRESSED, RELEASED and END. */
    private static final Map<Integer, Integer> PRIVATE = Map.of(ENTER, 0x09, BEGIN, 0x00, PRESSED, 0x01, RELEASED, 0x02, END, 0x03);
    private static final int DEVICES = 10, GROUPS = 12;
    private static final int INITIALIZE = 0, ADD = 1, REMOVE = 2;
    private static final SecureRandom random = new SecureRandom();

    private final Map<String, String> accounts;
    private final int encrypt;
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<WebSocket, Member> members = new ConcurrentHashMap<>();
    private final Member echoDevice = new Member(null);
    private final DatagramSocket udp;
    /** The echo comes as a private call from Echo to the talker's device. */
    public volatile boolean privateEcho;
    private final CountDownLatch started = new CountDownLatch(1);

    private static class Member {
        final WebSocket ws;
        String login, password, deviceId, userId;
        int ssrc;
        boolean loggedIn;
        Group group;
        Call call;
        SocketAddress voiceAddress;
        boolean heard;

        Member(WebSocket ws) {
            this.ws = ws;
        }
    }

    private static class Group {
        final String id = newId(), name;
        Call call;

        Group(String name) {
            this.name = name;
        }
    }

    private static class Call {
        final Group group;
        final Member talker;
        final String id;
        final List<Member> recipients;
        final List<byte[]> echo = new ArrayList<>();
        int packets;

        Call(Group group, Member talker, String id, List<Member> recipients) {
            this.group = group;
            this.talker = talker;
            this.id = id;
            this.recipients = recipients;
        }
    }

    /**
     * @param port     the WebSocket port on loopback; 0 picks a free one (see getPort)
     * @param accounts login to password
     * @param encrypt  the Encrypt value of CONFIG_SERVER_RESPONSE_ACK (1 encrypts voice)
     */
    public WalkieFleetServer(int port, Map<String, String> accounts, List<String> groupNames, int encrypt) throws IOException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.accounts = accounts;
        this.encrypt = encrypt;
        for (String name : groupNames) {
            Group group = new Group(name);
            groups.put(group.id, group);
        }
        echoDevice.login = "Echo";
        echoDevice.deviceId = newId();
        echoDevice.userId = newId();
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        setReuseAddr(true);
    }

    /**
     * Starts a server on the port from settings such as
     * {"accounts": {"alice": "secret"}, "groups": ["Ops"], "encrypt": 1, "privateEcho": false}.
     */
    public static WalkieFleetServer start(int port, JSONObject settings) throws Exception {
        Map<String, String> accounts = new LinkedHashMap<>();
        JSONObject accountList = settings.optJSONObject("accounts");
        if (accountList != null) {
            for (java.util.Iterator<String> logins = accountList.keys(); logins.hasNext(); ) {
                String login = logins.next();
                accounts.put(login, accountList.getString(login));
            }
        }
        List<String> groupNames = new ArrayList<>();
        JSONArray groupList = settings.optJSONArray("groups");
        for (int i = 0; groupList != null && i < groupList.length(); i++) groupNames.add(groupList.getString(i));
        WalkieFleetServer server = new WalkieFleetServer(port, accounts, groupNames, settings.optInt("encrypt"));
        server.privateEcho = settings.optBoolean("privateEcho");
        return server.begin();
    }

    /** Starts serving and waits until the port is bound. */
    public WalkieFleetServer begin() throws InterruptedException {
        start();
        started.await();
        return this;
    }

    public void end() throws InterruptedException {
        stop(1000);
        udp.close();
    }

    @Override
    public void onStart() {
        Thread voice = new Thread(this::receiveVoice, "WalkieFleetServerVoice");
        voice.setDaemon(true);
        voice.start();
        log("listening on " + getAddress().getHostString() + ":" + getPort() + ", voice on UDP " + udp.getLocalPort()
                + ", Encrypt " + encrypt);
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        members.put(ws, new Member(ws));
        send(ws, message("SERVER_CONFIG", "VoipPort", udp.getLocalPort(),
                "AudioSampleRate", SAMPLE_RATE, "AudioFrameSize", FRAME_SIZE));
    }

    @Override
    public synchronized void onMessage(WebSocket ws, String text) {
        Member member = members.get(ws);
        try {
            JSONObject in = new JSONObject(text);
            switch (in.getString("MessageID")) {
                case "DEVICE_CONFIG":
                    deviceConfig(member, in);
                    break;
                case "LOGIN":
                    login(member);
                    break;
                case "PING":
                    send(ws, message("PONG"));
                    break;
                case "PTT_SELECT_GROUP":
                    if (member.loggedIn) member.group = groups.get(in.getString("GroupID"));
                    break;
                case "PTT_REQUEST":
                    Group group = groups.get(in.getString("Destination"));
                    int type = in.getInt("Type");
                    if (type == 2) press(member, group);
                    if (type == 3) release(member, group);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            log("bad message " + text + ": " + e.getMessage());
        }
    }

    @Override
    public synchronized void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Member member = members.remove(ws);
        if (member == null || !member.loggedIn) return;
        log(member.login + " left");
        if (member.call != null) release(member, member.call.group);
        for (Member other : loggedIn()) send(other.ws, devices(REMOVE, List.of(member)));
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        log("error: " + ex);
    }

    private void deviceConfig(Member member, JSONObject in) {
        try {
            JSONObject data = in.getJSONObject("DeviceData");
            member.ssrc = in.getInt("Ssrc");
            member.password = in.getString("Password");
            member.deviceId = data.getString("ID");
            member.login = data.getString("Login");
        } catch (JSONException e) {
            send(member.ws, message("CONFIG_SERVER_RESPONSE_NACK", "Reason", e.getMessage(), "ResponseCode", 0));
            return;
        }
        send(member.ws, message("CONFIG_SERVER_RESPONSE_ACK", "Encrypt", encrypt));
    }

    private void login(Member member) {
        if (member.login == null || !member.password.equals(accounts.get(member.login))) {
            log("login refused for " + member.login);
            send(member.ws, message("LOGIN_RESPONSE", "Response", 2));
            return;
        }
        member.userId = id(UUID.nameUUIDFromBytes(member.login.getBytes(StandardCharsets.UTF_8)));
        List<Member> others = loggedIn();
        member.loggedIn = true;
        log(member.login + " logged in");
        send(member.ws, message("LOGIN_RESPONSE", "Response", 0, "UserID", member.userId));
        send(member.ws, message("DEVICE_CONTEXT", "PingTimeout", PING_TIMEOUT_MS));
        JSONArray groupList = new JSONArray();
        for (Group group : groups.values()) groupList.put(new JSONObject(Map.of("ID", group.id, "Name", group.name)));
        send(member.ws, dataex(GROUPS, INITIALIZE, groupList));
        List<Member> devices = new ArrayList<>(others);
        devices.add(echoDevice);
        devices.add(member);
        send(member.ws, devices(INITIALIZE, devices));
        for (Member other : others) send(other.ws, devices(ADD, List.of(member)));
    }

    private void press(Member member, Group group) {
        if (!member.loggedIn || group == null || group.call != null) {
            send(member.ws, message("PTT_RESPONSE", "Response", 1));
            return;
        }
        List<Member> recipients = new ArrayList<>();
        recipients.add(member);
        for (Member other : loggedIn()) if (other != member && other.group == group) recipients.add(other);
        member.call = group.call = new Call(group, member, newId(), recipients);
        control(group.call, ENTER, BEGIN, PRESSED);
    }

    private void release(Member member, Group group) {
        Call call = member.call;
        if (call == null || call.group != group) return;
        control(call, RELEASED, END);
        member.call = group.call = null;
        log("call by " + member.login + " on " + group.name + ": " + call.packets + " RTP packets, "
                + (call.recipients.size() > 1 ? "relayed" : "echoed"));
        if (call.recipients.size() == 1 && !call.echo.isEmpty()) new Thread(() -> echo(call), "WalkieFleetServerEcho").start();
    }

    /**
     * Plays a lone talker's call back to it from the Echo device, under the same CallID (and so the
     * same key), once its voice socket has announced itself.
     */
    private void echo(Call original) {
        Member to = original.talker;
        Call call;
        try {
            Thread.sleep(300);
            synchronized (this) {
                if (original.group.call != null || !members.containsKey(to.ws)) return;
                call = original.group.call = new Call(original.group, echoDevice, original.id, List.of(to));
                to.heard = false;
                control(call, ENTER, BEGIN, PRESSED);
                long deadline = System.currentTimeMillis() + 3000;
                while (!to.heard && System.currentTimeMillis() < deadline) wait(100);
            }
            for (byte[] packet : original.echo) {
                udp.send(new DatagramPacket(packet, packet.length, to.voiceAddress));
                Thread.sleep(FRAME_SIZE * 1000L / SAMPLE_RATE);
            }
            Thread.sleep(200);
        } catch (InterruptedException | IOException e) {
            log("echo cut: " + e);
            return;
        }
        synchronized (this) {
            if (original.group.call != call) return;
            original.group.call = null;
            if (members.containsKey(to.ws)) control(call, RELEASED, END);
        }
    }

    private void receiveVoice() {
        byte[] buffer = new byte[1500];
        while (!udp.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(datagram);
                if (datagram.getLength() < 12) continue;
                int ssrc = ByteBuffer.wrap(buffer, 8, 4).getInt();
                synchronized (this) {
                    Member member = null;
                    for (Member m : loggedIn()) if (m.ssrc == ssrc) member = m;
                    if (member == null) continue;
                    member.voiceAddress = datagram.getSocketAddress();
                    member.heard = true;
                    notifyAll();
                    Call call = member.call;
                    // A bare header is an announce; only a talker's packets carry voice.
                    if (call == null || datagram.getLength() == 12) continue;
                    call.packets++;
                    byte[] packet = Arrays.copyOf(buffer, datagram.getLength());
                    if (call.recipients.size() == 1) call.echo.add(packet);
                    for (Member other : call.recipients) {
                        if (other == member || other.voiceAddress == null) continue;
                        udp.send(new DatagramPacket(packet, packet.length, other.voiceAddress));
                    }
                }
            } catch (IOException e) {
                if (!udp.isClosed()) log("voice: " + e);
            }
        }
    }

    private void control(Call call, int... controls) {
        Member device = privateEcho && call.talker == echoDevice ? call.recipients.get(0) : null;
        for (int control : controls) {
            JSONObject out = message("PTT_CONTROL", "Control", device != null ? PRIVATE.get(control) : control,
                    "SourceID", call.talker.deviceId, "SourceName", call.talker.login,
                    "TargetID", device != null ? device.deviceId : call.group.id,
                    "TargetName", device != null ? device.login : call.group.name, "CallID", call.id);
            for (Member member : call.recipients) send(member.ws, out);
        }
    }

    private List<Member> loggedIn() {
        List<Member> list = new ArrayList<>();
        for (Member member : members.values()) if (member.loggedIn) list.add(member);
        return list;
    }

    private JSONObject devices(int operation, List<Member> devices) {
        JSONArray list = new JSONArray();
        for (Member device : devices) {
            list.put(new JSONObject(Map.of("ID", device.deviceId, "Login", device.login, "UserID", device.userId)));
        }
        return dataex(DEVICES, operation, list);
    }

    private JSONObject dataex(int type, int operation, JSONArray objects) {
        return message("DATAEX", "DataType", type, "Operation", operation, "DataObjects", objects);
    }

    /** A message with its MessageID and the given keys and values. */
    private static JSONObject message(String id, Object... pairs) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("MessageID", id);
        for (int i = 0; i < pairs.length; i += 2) fields.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(fields);
    }

    private static void send(WebSocket ws, JSONObject message) {
        if (ws != null && ws.isOpen()) ws.send(message.toString());
    }

    private static String newId() {
        return id(new UUID(random.nextLong(), random.nextLong()));
    }

    private static String id(UUID uuid) {
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
    }

    private static void log(String line) {
        System.out.println("WalkieFleetServer: " + line);
    }
}
