/*
 * Keeps one client session with a push-to-talk voice server and turns its JSON messages into calls
 * on a SessionListener. connect or connectBlocking opens the WebSocket through Protocol, and
 * OnMessage drives the handshake. SERVER_CONFIG is answered with DEVICE_CONFIG,
 * CONFIG_SERVER_RESPONSE_ACK with LOGIN, and the DEVICES INITIALIZE data exchange completes the
 * connection. Session data lives in static fields of Protocol and VoIP, shared with the rest of
 * the program. Protocol.fleetObjects maps both IDs and names to groups and devices, so channel
 * names and message IDs resolve to the same objects. OnClose tears down timers and playback and
 * then schedules reconnect attempts.
 */
package com.dratatro.dragonforce.walkiefleet;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.dratatro.dragonforce.Callback;
import com.dratatro.dragonforce.DFService;
import com.dratatro.dragonforce.audiomanager.AudioManagerService;
import com.dratatro.dragonforce.ptt.AudioTrackSink;
import com.dratatro.dragonforce.ptt.PlaybackBuffer;
import com.dratatro.dragonforce.ptt.PlaybackEngine;
import com.dratatro.dragonforce.ptt.VoiceMessage;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for making a connection to a WalkieFleet server and controlling voice streams
 */
public class WalkieFleet implements ProtocolListener {
    /**
     * Used only to read the device UUID, here and when building DEVICE_CONFIG.
     */
    Context context;
    SessionListener sessionListener;

    /**
     * Name of the selected group, looked up by name in Protocol.fleetObjects; it is kept even
     * while no group of that name is known yet.
     */
    String channel;
    String username;
    String password;
    String serverAddress;
    /**
     * Base64 of the device UUID bytes, computed once in the constructor and compared with the
     * SourceID and TargetID of PTT control messages to tell own transmissions from received ones.
     */
    String DeviceID;
    String UserID;
    /**
     * CallID of the call this device takes part in; the empty string means none, and PTT control
     * messages with any other CallID are ignored by the PRESSED, RELEASED and END cases.
     */
    String ActiveCallId = "";
    /**
     * Pending result callback of connect; completeConnection calls it at most once and then clears
     * it.
     */
    private Callback _connectionCb;
    /**
     * Handle of the scheduled reconnect attempt, or null when none is pending.
     */
    private ScheduledFuture<?> reconnectHandle;

    /**
     * Period of the outgoing PING in milliseconds, independent of the server's ping timeout.
     */
    private static final int PING_INTERVAL = 5 * 1000;
    /**
     * The playback buffer size is the sample rate times this value, computed in long arithmetic;
     * for example 48000 × 180 = 8,640,000.
     */
    private static final int PLAYBACK_BACKLOG_CAP_SECONDS = 180;

    /**
     * Static and single-threaded, so reconnect attempts of every instance run one after another on
     * the same thread.
     */
    private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Static, so a new SetPingTimers call or OnClose from any instance replaces or cancels the one
     * active pair.
     */
    static Timer pingInTimer;
    static Timer pingOutTimer;

    /**
     * Bridges the playback engine to the audio manager and the session listener; the audio
     * manager's playback flag is set before the listener hears of the start or stop.
     */
    private final PlaybackEngine.Listener playbackListener = new PlaybackEngine.Listener() {
        @Override
        public void onMessagePlaybackStarted(VoiceMessage message) {
            DFService.getInstance().mAudioManagerService.setPlaybackActive(true);
            VoiceEvent event = new VoiceEvent(WalkieFleet.this, message.channel, message.broadcaster);
            sessionListener.onIncomingVoiceStarted(event, WalkieFleet.this);
        }
        @Override
        public void onMessagePlaybackStopped(VoiceMessage message) {
            DFService.getInstance().mAudioManagerService.setPlaybackActive(false);
            VoiceEvent event = new VoiceEvent(WalkieFleet.this, message.channel, message.broadcaster);
            sessionListener.onIncomingVoiceStopped(event, WalkieFleet.this);
        }
    };

    /**
     * Neither constructor step opens a connection; connect or connectBlocking must follow.
     */
    public WalkieFleet(Context context, SessionListener sessionListener) {

        this.context = context;
        this.sessionListener = sessionListener;
        // The device UUID is turned into bytes and Base64 without line breaks, the same encoding
        // used for the ID field of DEVICE_CONFIG, so string comparisons with server IDs match.
        DeviceID = Base64.encodeToString(Protocol.uuidToBytes(Device.GetDeviceID(context)), Base64.NO_WRAP);
    }

    protected void onCreate() {
        Protocol.isInitialLogin = true;
    }

    /**
     * cancel(false) lets an attempt that is already running finish; nulling the handle marks that
     * nothing is pending.
     */
    private void clearReconnect() {
        if (reconnectHandle == null) return;
        reconnectHandle.cancel(false);
        reconnectHandle = null;
    }

    /**
     * Ends a connection attempt: the pending callback gets the result once, a failure disconnects
     * the socket, and any pending reconnect is cancelled either way. On success the stored channel
     * is selected again, because its group ID is only known once the data exchange has filled
     * Protocol.fleetObjects.
     */
    private void completeConnection(Boolean result) {
        if (_connectionCb != null) {
            _connectionCb.call(result);
            _connectionCb = null;
        }

        if (!result) disconnect();
        clearReconnect();

        if (result && channel != null) {
            setChannel(channel);
        }
    }

    /**
     * Returns at once with true when already connected; otherwise the result arrives later through
     * completeConnection.
     */
    public void connect(String serverAddress, String username, String password, Callback callback) {

        if (Protocol.state == SessionState.Connected) {
            if (callback != null) callback.call(true);
            return;
        }

        clearReconnect();

        // A null callback keeps any callback still pending from an earlier connect.
        if (callback != null) {
            _connectionCb = callback;
        }
        this.serverAddress = serverAddress;
        this.username = username;
        this.password = password;

        Protocol.protocolListener = this;
        VoIP.DestinationIp = serverAddress.split(":")[0];
        VoIP.serverAddress = serverAddress;

        // Read before the socket call, so onConnectStarted depends on the state from before this
        // attempt.
        Boolean canConnect = Protocol.state.canConnect();
        Protocol.connectWebSocket(serverAddress);

        if (canConnect) {
            sessionListener.onConnectStarted();
        }
    }

    /**
     * Same setup as connect but without a callback; the caller gets the socket result directly.
     * reconnect relies on this from the executor thread.
     */
    public Boolean connectBlocking(String serverAddress, String username, String password) {

        if (Protocol.state == SessionState.Connected) {
            clearReconnect();
            return true;
        }

        clearReconnect();

        this.serverAddress = serverAddress;
        this.username = username;
        this.password = password;

        Protocol.protocolListener = this;
        VoIP.DestinationIp = serverAddress.split(":")[0];
        VoIP.serverAddress = serverAddress;

        sessionListener.onConnectStarted();

        return Protocol.connectBlockingWebSocket(serverAddress);
    }

    /**
     * The listener can veto each attempt. Every attempt waits 5 seconds, and a failed one calls
     * reconnect again, so attempts repeat every 5 seconds until one succeeds, the listener
     * refuses, or the handle is cancelled.
     */
    public void reconnect() {
        if (!sessionListener.onSessionWillReconnect()) return;
        reconnectHandle = executor.schedule(() -> {
            if (connectBlocking(serverAddress, username, password)) return;
            reconnect();
        }, 5, TimeUnit.SECONDS);
    }

    public Boolean disconnect() {
        // Unlike clearReconnect, this interrupts a running attempt and keeps the handle.
        if (reconnectHandle != null) reconnectHandle.cancel(true);
        return Protocol.disconnect();
    }

    //==============================================================================================
    //Server Events

    @Override
    public void OnMessage(JSONObject message) {
        // Every case returns except CONFIG_SERVER_RESPONSE_ACK, which breaks out of the switch and
        // reaches the LOGIN step below. Any exception, such as a missing key, goes to onError and
        // skips the rest of the handling.
        try {
            String stringMessageID = message.getString("MessageID");
            MessageType messageID = MessageType.get(stringMessageID);
            Log.d("WalkieFleetOnMessage", message.toString(2));

            // MessageType.get yields null for IDs it does not know; such messages are only logged.
            if (messageID == null) {
                Log.w("WalkieFleetOnMessage", "Unhandled MessageID \"" + stringMessageID + "\"");
                return;
            }

            switch (messageID) {
                case LOGIN_RESPONSE:
                    LoginResponseCode loginCode = LoginResponseCode.get(message.getInt("Response"));

                    if (loginCode == LoginResponseCode.OK) {
                        // The state is set before onConnectSucceeded, so a connect call made from
                        // that listener returns true at once.
                        Protocol.setState(SessionState.Connected);
                        UserID = message.getString("UserID");
                        sessionListener.onConnectSucceeded();
                    } else {
                        LoginError error = new LoginError(loginCode);
                        sessionListener.onConnectFailed(error);
                        // Calls the pending callback with false and closes the socket.
                        completeConnection(false);
                    }
                    return;

                case SERVER_CONFIG:
                    // Server audio settings are copied into the shared VoIP fields, and a new SSRC
                    // and Opus codec are made for each SERVER_CONFIG.
                    VoIP.DestinationPort = message.getInt("VoipPort");
                    VoIP.SampleRate = message.getInt("AudioSampleRate");
                    VoIP.FrameSize = message.getInt("AudioFrameSize");
                    VoIP.SSRC = Random.nextRandomPositiveInt();
                    VoIP.login = username;
                    VoIP.password = password;
                    VoIP.Codec = new Opus(VoIP.SampleRate, VoIP.FrameSize);

                    // The old engine is shut down before it is replaced, so only one engine plays
                    // at a time.
                    if (VoIP.playbackEngine != null) VoIP.playbackEngine.shutdown();
                    VoIP.playbackEngine = new PlaybackEngine(
                            new PlaybackBuffer((long) VoIP.SampleRate * PLAYBACK_BACKLOG_CAP_SECONDS),
                            new AudioTrackSink(VoIP.SampleRate,() -> DFService.getInstance().mAudioManagerService.getPlaybackPreferredDevice()),
                            playbackListener);

                    // The reply carries the SSRC and credentials; the ACK and NACK answers to it
                    // are handled in the next two cases.
                    JSONObject deviceConfig = new JSONObject();
                    deviceConfig.put("MessageID", "DEVICE_CONFIG");
                    deviceConfig.put("Ssrc", VoIP.SSRC);
                    deviceConfig.put("AppName", "APIClientAndroid");
                    deviceConfig.put("VersionName", "5.7.1");
                    deviceConfig.put("VersionCode", 1);
                    deviceConfig.put("VoiceOverTcp", "False");
                    deviceConfig.put("AudioCodec", 0);
                    deviceConfig.put("Password", VoIP.password);

                    JSONObject deviceData = new JSONObject();
                    // A fresh random session ID is sent for each SERVER_CONFIG.
                    deviceData.put("SessionID", Base64.encodeToString(Protocol.uuidToBytes(UUID.randomUUID()), Base64.NO_WRAP));
                    deviceData.put("ID", Base64.encodeToString(Protocol.uuidToBytes(Device.GetDeviceID(context)), Base64.NO_WRAP));
                    deviceData.put("StatusID", Base64.encodeToString(Protocol.uuidToBytes(new UUID(0, 0)), Base64.NO_WRAP));
                    deviceData.put("DeviceDescription", "MANUFACTURER=" + Build.MANUFACTURER + "; MODEL=" + Build.MODEL + "; SERIAL=" + Build.SERIAL + "; OSVERSION=" + Build.VERSION.RELEASE);
                    deviceData.put("Login", VoIP.login);
                    deviceData.put("AvatarHash", "");

                    deviceConfig.put("DeviceData", deviceData);
                    Protocol.sendMessage(deviceConfig);
                    return;

                case CONFIG_SERVER_RESPONSE_ACK:
                    // An Encrypt value of 1 turns voice encryption on; any other value turns it
                    // off.
                    VoIP.encryptedVoice = message.getInt("Encrypt") == 1;
                    break;

                case CONFIG_SERVER_RESPONSE_NACK:
                    String reason = message.getString("Reason");
                    // A null or OK response code gives a ServerError with the text reason, and any
                    // other code a LoginError.
                    LoginResponseCode responseCode = LoginResponseCode.get(message.getInt("ResponseCode"));

                    ConnectError error;
                    if (responseCode == null || responseCode == LoginResponseCode.OK) {
                        error = new ServerError(reason);
                    } else {
                        error = new LoginError(responseCode);
                    }

                    sessionListener.onConnectFailed(error);
                    completeConnection(false);
                    return;

                case DEVICE_CONTEXT:
                    // Restarts both ping timers with the server's timeout and clears the tick
                    // count.
                    SetPingTimers(message.getInt("PingTimeout"));
                    Protocol.PingTimeOutTicks = 0;
                    return;

                case DATAEX:
                    // The raw ints are kept for the warning. DataObjects is read before the null
                    // check, so a missing array throws even for an unhandled type.
                    int dType = message.getInt("DataType");
                    DataXType dataType = DataXType.get(dType);

                    int oType = message.getInt("Operation");
                    DataXOperation operation = DataXOperation.get(oType);

                    JSONArray dataObjects = message.getJSONArray("DataObjects");

                    if (dataType == null || operation == null) {
                        Log.w("DataXType", "Unhandled DATAEX DataType=" + dType + " Operation=" + oType);
                        return;
                    } else {
                        Log.i("DataXType", dataType.name());
                    }

                    // Only GROUPS and DEVICES are handled; every other data type is dropped.
                    switch (dataType) {
                        case GROUPS:
                            ProcessDataxGroups(dataObjects, operation);
                            break;

                        case DEVICES:
                            ProcessDataxDevices(dataObjects, operation);
                            // The initial device list is the step that completes a connection
                            // attempt with success.
                            if (operation == DataXOperation.INITIALIZE) {
                                completeConnection(true);
                            }
                            break;

                        default:
                            break;
                    }
                    return;

                case PING:
                case PONG:
                    // Both reset Protocol.PingTimeOutTicks to zero, as DEVICE_CONTEXT and OnClose
                    // also do.
                    Protocol.PingTimeOutTicks = 0;
                    return;

                case PTT_CONTROL:
                    ProcessPTTControl(message);
                    return;

                case PTT_RESPONSE:
                    // Only a Response of 1 is reported; any other value is ignored.
                    if(message.getInt("Response") == 1) { //Error
                        sessionListener.onOutgoingVoiceError();
                    }
                    return;

                default:
                    return;
            }
        } catch (Exception e) {
            Log.d("OnMessage", e.toString());
            e.printStackTrace();
            sessionListener.onError(e, this);
            return;
        }

        // Only reached after CONFIG_SERVER_RESPONSE_ACK
        try {
            // LOGIN carries only its MessageID, and a failure to send it is ignored.
            JSONObject login = new JSONObject();
            login.put("MessageID", "LOGIN");
            Protocol.sendMessage(login);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void OnClose() {
        // Teardown runs in a fixed order: timers are cancelled and nulled, the tick count cleared,
        // and the playback engine shut down and nulled, so the PTT handlers skip playback until
        // the next SERVER_CONFIG. Then the listener is told, and a reconnect is scheduled if the
        // listener allows it.
        Log.d("WalkieFleet", "OnClose");

        if (pingInTimer != null) {
            pingInTimer.cancel();
            pingInTimer.purge();
            pingInTimer = null;
        }

        Protocol.PingTimeOutTicks = 0;

        if (pingOutTimer != null) {
            pingOutTimer.cancel();
            pingOutTimer.purge();
            pingOutTimer = null;
        }

        if (VoIP.playbackEngine != null) {
            VoIP.playbackEngine.shutdown();
            VoIP.playbackEngine = null;
        }

        sessionListener.onDisconnected();

        reconnect();
    }

    @Override
    public void OnOpen() {
        // Only logs; the handshake goes on when server messages arrive.
        Log.d("WalkieFleet", "OnOpen");
    }

    //==============================================================================================

    public void setChannel(String channel) {
        // The name is stored even when unknown, so ProcessDataxGroups and completeConnection can
        // select it again once the group arrives. The status is ERROR while the group is unknown
        // and OPEN otherwise, even if building the message fails.
        this.channel = channel;
        FleetObject obj = Protocol.fleetObjects.get(channel);

        ChannelStatus status = obj == null ? ChannelStatus.ERROR : ChannelStatus.OPEN;

        if (obj != null) {
            try {
                JSONObject message = new JSONObject();
                message.put("MessageID", "PTT_SELECT_GROUP");
                message.put("GroupID", obj.id);
                Protocol.sendMessage(message);
            } catch (JSONException ex) {
                sessionListener.onError(ex, this);
            }
        }

        ChannelEvent event = new ChannelEvent(channel, status);
        sessionListener.onChannelStatusUpdate(event, this);
    }

    public void startVoiceMessage() {
        // Any replay is cancelled before the request is sent.
        if (VoIP.playbackEngine != null) VoIP.playbackEngine.cancelReplay();

        FleetObject obj = Protocol.fleetObjects.get(channel);
        // Without a known selected group nothing is sent and no error is reported.
        if (obj == null) return;

        try {
            JSONObject message = new JSONObject();
            message.put("MessageID", "PTT_REQUEST");
            message.put("Destination", obj.id);
            message.put("Type", 2);
            Protocol.sendMessage(message);
        } catch (JSONException ex) {
            sessionListener.onError(ex, this);
        }
    }

    public void replayLastMessage() {
        if (VoIP.playbackEngine != null) VoIP.playbackEngine.replayLastMessage();
    }

    /**
     * Same request as startVoiceMessage but with Type 3 instead of 2, and without cancelling
     * replay.
     */
    public void stopVoiceMessage() {
        FleetObject obj = Protocol.fleetObjects.get(channel);
        if (obj == null) return;

        try {
            JSONObject message = new JSONObject();
            message.put("MessageID", "PTT_REQUEST");
            message.put("Destination", obj.id);
            message.put("Type", 3);
            Protocol.sendMessage(message);
        } catch (JSONException ex) {
            sessionListener.onError(ex, this);
        }
    }

    private void ProcessPTTControl(JSONObject message) throws JSONException {

        // SourceName and TargetName are read and discarded, but getString still throws
        // JSONException if either is missing, which ends the handling in OnMessage's catch.
        int iAction = message.getInt("Control");
        String SourceID = message.getString("SourceID");
        message.getString("SourceName");
        String DestinationId = message.getString("TargetID");
        message.getString("TargetName");
        String CallID = message.getString("CallID");

        // Both IDs are resolved through Protocol.fleetObjects, filled by the DATAEX handlers.
        String channelName = Protocol.fleetObjects.get(DestinationId).remoteId;
        String deviceName = Protocol.fleetObjects.get(SourceID).remoteId;

        PTTControl type = PTTControl.get(iAction);

        OutgoingVoiceEvent outgoingVoiceEvent;

        Log.i("ProcessPTTControl", type.name());

        // Both ENTER cases derive the voice key from the CallID, decoded from Base64 to a UUID.
        if (type == PTTControl.VOICE_PRIVATE_ENTER || type == PTTControl.VOICE_GROUP_ENTER) {
            VoIP.EncryptionKey = Utils.GetEncryptionKey(Utils.UuidFromBase64String(CallID));
        }

        switch (type) {
            case VOICE_GROUP_ENTER:
                // A group call is adopted only when it targets the selected channel.
                if (channelName.equals(channel)) ActiveCallId = CallID;
                break;
            case VOICE_PRIVATE_ENTER:
                // A private call's target is a device, so the call is this device's when it is
                // the target.
                if (DestinationId.equals(DeviceID)) ActiveCallId = CallID;
                break;
            case VOICE_GROUP_BEGIN:

                // Audio routing and amplifier settings are taken at call begin, and only for the
                // selected channel.
                if (channelName.equals(channel)) {
                    AudioManagerService mAudioManagerService = DFService.getInstance().mAudioManagerService;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On Android 12+, use system default devices
                        VoIP.audioInputDevice = null;
                        VoIP.audioOutputDevice = null;
                    } else {
                        VoIP.audioInputDevice = mAudioManagerService.getInputDevice();
                        VoIP.audioOutputDevice = mAudioManagerService.getOutputDevice();
                    }

                    VoIP.gainAmplifier = mAudioManagerService.getConfiguration().getGainAmplifier();
                    VoIP.volumeAmplifier = mAudioManagerService.getConfiguration().getVolumeAmplifier();

                    mAudioManagerService.setInCall(true);
                    VoIP.startAudioProxy();
                }

                break;
            case VOICE_PRIVATE_BEGIN:
                // The reply goes back to the source for every private begin, whether or not the
                // call is the active one.
                JSONObject response = new JSONObject();
                response.put("MessageID", "PTT_RESPONSE");
                response.put("Destination", SourceID);
                response.put("Response", 0);
                response.put("Type", 0);
                Protocol.sendMessage(response);
                // Its voice comes through the proxy, as a group call's does; paired with
                // setInCall(false) in the END case.
                if (ActiveCallId.equals(CallID)) {
                    DFService.getInstance().mAudioManagerService.setInCall(true);
                    VoIP.startAudioProxy();
                }
                break;
            case VOICE_GROUP_PRESSED:
            case VOICE_PRIVATE_PRESSED:
                // Only the active call counts: a press by this device starts transmitting, and any
                // other source starts receiving.
                if (ActiveCallId.equals(CallID)) {
                    if (SourceID.equals(DeviceID)) {
                        outgoingVoiceEvent = new OutgoingVoiceEvent(this, channelName, deviceName, VoiceState.ACTIVE);
                        sessionListener.onOutgoingVoiceStateChanged(outgoingVoiceEvent, this);

                        // The listener hears ACTIVE before recording starts.
                        VoIP.record.startRecording();
                        VoIP.tx = true;
                    } else { // RX
                        if (VoIP.playbackEngine != null) {
                            VoIP.playbackEngine.beginMessage(deviceName, channelName);
                        }
                        // Received audio opens a playback message tagged with the speaker and
                        // channel, and the announce timer starts with it.
                        VoIP.StartAnnounceTimer();
                        VoIP.rx = true;
                    }
                }
                break;
            case VOICE_GROUP_RELEASED:
            case VOICE_PRIVATE_RELEASED:
                if (ActiveCallId.equals(CallID)) {
                    // The announce timer stops only for a release of the active call.
                    VoIP.StopAnnounceTimer();

                    // Playback is closed only if this press was received, and recording stopped
                    // only if it was sent. Resetting sequence number and timestamp makes the next
                    // press start at zero.
                    if (VoIP.rx && VoIP.playbackEngine != null) {
                        VoIP.playbackEngine.endMessage();
                    }

                    if (VoIP.tx) {
                        VoIP.record.stop();
                        outgoingVoiceEvent = new OutgoingVoiceEvent(this, channelName, deviceName, VoiceState.STOPPED);
                        sessionListener.onOutgoingVoiceStateChanged(outgoingVoiceEvent, this);
                    }

                    VoIP.tx = false;
                    VoIP.rx = false;
                    VoIP.sequenceNumber = 0;
                    VoIP.timestamp = 0;
                }
                break;
            case VOICE_GROUP_END:
            case VOICE_PRIVATE_END:
                if (ActiveCallId.equals(CallID)) {
                    // Clearing ActiveCallId first makes later messages with this CallID ignored.
                    // STOPPED is reported only when this device was the source on the selected
                    // channel.
                    ActiveCallId = "";
                    VoIP.stopAudioProxy();
                    AudioManagerService mAudioManagerService = DFService.getInstance().mAudioManagerService;

                    mAudioManagerService.setInCall(false);
                    if (SourceID.equals(DeviceID) && channelName.equals(channel)) {
                        outgoingVoiceEvent = new OutgoingVoiceEvent(this, channelName, deviceName, VoiceState.STOPPED);
                        sessionListener.onOutgoingVoiceStateChanged(outgoingVoiceEvent, this);
                    }
                }
                break;
        }
    }

    /**
     * Any exception stops processing the rest of the array without notice. The group Name is read
     * before the switch because REMOVE uses it as the key.
     */
    private void ProcessDataxGroups(JSONArray objects, DataXOperation operation) {
        try {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject o = objects.getJSONObject(i);

                String id;
                String name;
                String remote;

                String remoteId = o.getString("Name");
                GroupObject obj;

                switch (operation) {
                    case INITIALIZE:
                    case ADD:
                        id = o.getString("ID");
                        name = o.getString("Name");
                        remote = "";

                        // Groups are stored under both ID and name so setChannel can look them up
                        // by name; REMOVE deletes both entries.
                        obj = new GroupObject(id, name, remote);
                        // For example, ID "g1" and name "Ops" give the keys "g1" and "Ops"; a
                        // REMOVE with Name "Ops" drops "Ops", then "g1" through the removed
                        // object's id.
                        Protocol.fleetObjects.put(id, obj);
                        Protocol.fleetObjects.put(name, obj);

                        // Reselects the stored channel when its group arrives, sending
                        // PTT_SELECT_GROUP and an OPEN status.
                        if (name.equals(channel)) {
                            setChannel(channel);
                        }

                        break;
                    case REMOVE:
                        FleetObject removed = Protocol.fleetObjects.remove(remoteId);
                        if (removed != null) Protocol.fleetObjects.remove(removed.id);
                        break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Users are keyed by login and by UserID; REMOVE drops only the UserID entry. As with groups,
     * an exception ends the loop silently.
     */
    private void ProcessDataxUsers(JSONArray objects, DataXOperation operation) {
        try {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject o = objects.getJSONObject(i);

                String id;
                String name;
                String remote;

                id = o.getString("ID");
                remote = o.getString("UserID");
                name = o.getString("Login");

                UserObject obj;

                switch (operation) {
                    case INITIALIZE:
                    case ADD:
                        obj = new UserObject(id, name, remote);
                        Protocol.fleetObjects.put(name, obj);
                        Protocol.fleetObjects.put(remote, obj);
                        break;

                    case REMOVE:
                        Protocol.fleetObjects.remove(remote);
                        break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * All three fields are read before the switch, so a REMOVE entry also needs Login and UserID.
     * CHANGE has no break and falls into the ADD branch.
     */
    private void ProcessDataxDevices(JSONArray objects, DataXOperation operation) {
        try {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject o = objects.getJSONObject(i);

                String id;
                String name;
                String remote;

                id = o.getString("ID");
                name = o.getString("Login");
                remote = o.getString("UserID");

                DeviceObject obj;

                switch (operation) {
                    case CHANGE:
                        // A changed device replaces its entries, the old login's too: the old
                        // login goes here, and the new entries are put as for an ADD.
                        FleetObject old = Protocol.fleetObjects.get(id);
                        if (old != null) Protocol.fleetObjects.remove(old.remoteId);
                    case INITIALIZE:
                    case ADD:
                        obj = new DeviceObject(o.getString("ID"), name, remote);
                        // Devices are stored under ID, login and UserID; REMOVE deletes all three.
                        Protocol.fleetObjects.put(id, obj);
                        Protocol.fleetObjects.put(name, obj);
                        Protocol.fleetObjects.put(remote, obj);
                        break;

                    case REMOVE:
                        Protocol.fleetObjects.remove(id);
                        Protocol.fleetObjects.remove(name);
                        Protocol.fleetObjects.remove(remote);
                        break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each call cancels the previous pair of timers before making new ones, so repeated
     * DEVICE_CONTEXT messages never stack timers.
     */
    private void SetPingTimers(int pingTimeout) {
        if (pingInTimer != null) {
            pingInTimer.cancel();
            pingInTimer.purge();
        }

        Protocol.PingTimeOutTicks = 0;
        // The timeout is stored in Protocol as well as used for the schedule below.
        Protocol.PingTimeOut = pingTimeout;

        pingInTimer = new Timer();
        // pingTimeout is read as milliseconds and is both the first delay and the period;
        // java.util.Timer rejects a value of zero or less with IllegalArgumentException, which
        // OnMessage reports through onError.
        pingInTimer.scheduleAtFixedRate(new Protocol.PingTask(), Protocol.PingTimeOut, Protocol.PingTimeOut);

        if (pingOutTimer != null) {
            pingOutTimer.cancel();
            pingOutTimer.purge();
        }
        pingOutTimer = new Timer();

        // Sends PING every 5000 ms, the first after 5000 ms; send failures are ignored, so the
        // timer keeps running.
        pingOutTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            JSONObject timerPingMessage = new JSONObject();
                            timerPingMessage.put("MessageID", "PING");
                            Protocol.sendMessage(timerPingMessage);
                        } catch (Exception ignored) {
                        }
                    }
                },
                PING_INTERVAL,
                PING_INTERVAL);
    }
}
