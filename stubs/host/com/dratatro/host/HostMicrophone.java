// Host-side piece, not part of the app: the microphone behind AudioRecord (see the class comment).
package com.dratatro.host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The host's microphone behind Robolectric's AudioRecord: a 440 Hz tone delivered in real time, so
 * a recording loop reads as it would on a device instead of getting instant silence.
 */
public class HostMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private static final Map<AudioRecord, HostMicrophone> sources = Collections.synchronizedMap(new WeakHashMap<>());
    private final int sampleRate;
    private long position;
    private long startNanos;

    private HostMicrophone(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Robolectric asks for the source on every read, so each recorder keeps its own. */
    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new HostMicrophone(r.getSampleRate())));
    }

    @Override
    public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) {
            buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (position + i) / sampleRate));
        }
        long now = System.nanoTime();
        // After a pause (or at the start) the clock restarts here rather than rushing to catch up.
        if (startNanos + position * 1_000_000_000L / sampleRate < now - 100_000_000L) {
            startNanos = now - position * 1_000_000_000L / sampleRate;
        }
        position += size;
        long waitNanos = startNanos + position * 1_000_000_000L / sampleRate - now;
        try {
            if (waitNanos > 0) Thread.sleep(waitNanos / 1_000_000, (int) (waitNanos % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
