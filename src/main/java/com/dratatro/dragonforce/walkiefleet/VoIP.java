package com.dratatro.dragonforce.walkiefleet;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.dratatro.dragonforce.ptt.PlaybackEngine;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The voice proxy of a call. While tx it sends the microphone as Opus frames in RTP packets to
 * DestinationIp:DestinationPort; while rx it decodes the RTP it receives into playbackEngine.
 * Payloads are encrypted with the call's key when encryptedVoice is on. WalkieFleet sets the fields
 * from the server's configuration and the call's PTT_CONTROL messages.
 */
public class VoIP {
    private static final String TAG = "VoIP";
    /** A dynamic RTP payload type for Opus. */
    private static final int PAYLOAD_TYPE = 111;
    private static final int MAX_DATAGRAM = 1500;
    private static final int ANNOUNCE_PERIOD_MS = 1000;

    public static String serverAddress;
    public static String DestinationIp;
    public static int DestinationPort;
    public static int SampleRate;
    public static int FrameSize;
    public static int SSRC;
    public static String login;
    public static String password;
    public static Opus Codec;
    public static PlaybackEngine playbackEngine;
    public static volatile boolean encryptedVoice;
    public static volatile byte[] EncryptionKey;
    public static AudioDeviceInfo audioInputDevice;
    public static AudioDeviceInfo audioOutputDevice;
    /** Levels in dB applied to the microphone and to received voice; 0 leaves them unchanged. */
    public static int gainAmplifier;
    public static int volumeAmplifier;

    public static AudioRecord record;
    public static volatile boolean tx;
    public static volatile boolean rx;
    public static volatile int sequenceNumber;
    public static volatile int timestamp;

    /** The call's socket; the send and receive loops run while it is the current one. */
    private static volatile RtpSocket rtpSocket;
    private static Thread sender;
    private static Thread receiver;
    private static Timer announceTimer;

    /**
     * Opens the call's UDP socket and recorder and starts the send and receive loops. Recording
     * starts when the call's PRESSED makes this device the talker.
     */
    public static synchronized void startAudioProxy() {
        stopAudioProxy();
        RtpSocket socket;
        try {
            socket = new RtpSocket(new DatagramSocket(), InetAddress.getByName(DestinationIp), DestinationPort);
        } catch (IOException e) {
            Log.e(TAG, "Voice socket failed", e);
            return;
        }
        int bufferSize = Math.max(FrameSize * 2 * 4,
                AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        rec.setPreferredDevice(audioInputDevice);
        record = rec;
        rtpSocket = socket;
        sender = new Thread(() -> send(socket, rec), "VoIPSend");
        receiver = new Thread(() -> receive(socket), "VoIPReceive");
        sender.start();
        receiver.start();
    }

    public static synchronized void stopAudioProxy() {
        StopAnnounceTimer();
        RtpSocket socket = rtpSocket;
        if (socket == null) return;
        rtpSocket = null;
        socket.close();
        AudioRecord rec = record;
        record = null;
        if (rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) rec.stop();
        try {
            sender.join(1000);
            receiver.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        rec.release();
    }

    /**
     * Sends a header-only RTP packet with this device's SSRC now and every second, so the server
     * learns where to send the call's voice.
     */
    public static synchronized void StartAnnounceTimer() {
        StopAnnounceTimer();
        RtpSocket socket = rtpSocket;
        if (socket == null) return;
        announceTimer = new Timer("VoIPAnnounce", true);
        announceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    socket.send(new RtpPacket(PAYLOAD_TYPE, false, 0, 0, SSRC, new byte[0]));
                } catch (IOException e) {
                    cancel();
                }
            }
        }, 0, ANNOUNCE_PERIOD_MS);
    }

    public static synchronized void StopAnnounceTimer() {
        if (announceTimer == null) return;
        announceTimer.cancel();
        announceTimer = null;
    }

    private static void send(RtpSocket socket, AudioRecord rec) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] frame = new short[FrameSize];
        long frameMs = Math.max(1, FrameSize * 1000L / SampleRate);
        AesEncryptor encryptor = null;
        while (socket == rtpSocket) {
            try {
                if (!tx) {
                    Thread.sleep(frameMs);
                    continue;
                }
                if (rec.read(frame, 0, FrameSize) != FrameSize || !tx) continue;
                amplify(frame, gainAmplifier);
                byte[] payload = Codec.encode(frame);
                if (encryptedVoice) {
                    if (encryptor == null) encryptor = new AesEncryptor(MAX_DATAGRAM);
                    payload = encryptor.Encrypt(EncryptionKey, payload);
                }
                int sequence = sequenceNumber;
                socket.send(new RtpPacket(PAYLOAD_TYPE, sequence == 0, sequence, timestamp, SSRC, payload));
                sequenceNumber = sequence + 1;
                timestamp += FrameSize;
            } catch (Exception e) {
                if (socket != rtpSocket) return;
                Log.w(TAG, "Voice frame not sent: " + e);
            }
        }
    }

    private static void receive(RtpSocket socket) {
        RtpPacket packet = new RtpPacket(new byte[MAX_DATAGRAM], 0);
        AesEncryptor decryptor = null;
        while (socket == rtpSocket) {
            try {
                socket.receive(packet);
                byte[] payload = packet.getPayload();
                if (!rx || payload.length == 0) continue;
                if (encryptedVoice) {
                    if (decryptor == null) decryptor = new AesEncryptor(MAX_DATAGRAM);
                    payload = decryptor.Decrypt(EncryptionKey, payload);
                    // The payload fails the key check: another call's or damaged.
                    if (payload == null) continue;
                }
                short[] pcm = Codec.decode(payload);
                amplify(pcm, volumeAmplifier);
                PlaybackEngine engine = playbackEngine;
                if (engine != null) engine.appendPcm(pcm);
            } catch (Exception e) {
                if (socket != rtpSocket) return;
                Log.w(TAG, "Voice packet dropped: " + e);
            }
        }
    }

    /** Scales the samples by level dB, clipping at full scale. */
    private static void amplify(short[] pcm, int level) {
        if (level == 0) return;
        double factor = Math.pow(10, level / 20.0);
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(pcm[i] * factor)));
        }
    }
}
