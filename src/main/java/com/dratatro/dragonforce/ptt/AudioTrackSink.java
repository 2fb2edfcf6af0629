package com.dratatro.dragonforce.ptt;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.SystemClock;
import android.util.Log;

import java.util.function.Supplier;

/**
 * {@link PlaybackEngine.AudioSink} backed by an on-demand {@link AudioTrack}.
 *
 * <p>Builds a voice-communication-usage AudioTrack on first use, pins it to
 * the supplied output device, writes 16-bit mono samples as they arrive, and
 * is released once the engine goes idle.</p>
 */
public class AudioTrackSink implements PlaybackEngine.AudioSink {
    private static final String TAG = "AudioTrackSink";
    private static final long DRAIN_TIMEOUT_MS = 500;

    private final int sampleRate;
    private final Supplier<AudioDeviceInfo> outputDevice;

    private AudioTrack track;
    private long framesWritten;

    /**
     * @param sampleRate    PCM sample rate in Hz.
     * @param outputDevice  Lookup for the preferred output device, invoked on
     *                      every {@link #ensureStarted()}.
     */
    public AudioTrackSink(int sampleRate, Supplier<AudioDeviceInfo> outputDevice) {
        this.sampleRate = sampleRate;
        this.outputDevice = outputDevice;
    }

    @Override
    public synchronized void ensureStarted() {
        if (track != null) {
            track.setPreferredDevice(outputDevice.get());
            return;
        }
        try {
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
            track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(encoding)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .build())
                .setBufferSizeInBytes(minBufferSize * 2)
                .build();
            framesWritten = 0;
            track.setPreferredDevice(outputDevice.get());
            track.play();
        } catch (Exception e) {
            // Log and leave the track unset; the next ensureStarted() tries again.
            Log.e(TAG, "AudioTrack init failed; playback unavailable until next message", e);
            track = null;
        }
    }

    @Override
    public synchronized void write(short[] pcm) {
        if (track == null) return;
        int written = track.write(pcm, 0, pcm.length);
        if (written > 0) framesWritten += written;
    }

    @Override
    public synchronized void idle() {
        if (track == null) return;
        // Wait until the playback head reaches the written frames, bounded by
        // DRAIN_TIMEOUT_MS, before releasing the track.
        long deadline = SystemClock.uptimeMillis() + DRAIN_TIMEOUT_MS;
        while ((track.getPlaybackHeadPosition() & 0xFFFFFFFFL) < framesWritten &&
               SystemClock.uptimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        release();
    }

    @Override
    public synchronized void setSpeed(float multiplier) {
        if (track == null) return;
        try {
            PlaybackParams params = track.getPlaybackParams();
            params.setSpeed(multiplier);
            track.setPlaybackParams(params);
        } catch (Exception e) {
            // The speed change may be rejected; keep the current rate.
            Log.w(TAG, "setSpeed(" + multiplier + ") failed; continuing at current speed", e);
        }
    }

    @Override
    public synchronized void release() {
        if (track == null) return;
        try {
            track.stop();
        } catch (IllegalStateException ignored) {
            // Not playing; release anyway.
        }
        track.release();
        track = null;
    }
}
