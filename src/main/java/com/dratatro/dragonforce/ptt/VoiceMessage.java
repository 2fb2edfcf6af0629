package com.dratatro.dragonforce.ptt;

import java.util.ArrayList;
import java.util.List;

/**
 * One incoming voice transmission — the replayable unit {@link PlaybackBuffer} queues.
 *
 * A message accumulates its PCM chunks and is marked complete when the transmission ends. Indexed access
 * ({@link #chunkAt(int)}) lets the consumer read any chunk by cursor without copying the whole transmission into one
 * array.
 *
 * Thread safety: the producer appends to a message while the consumer reads it, so every member is
 * {@code synchronized}.
 */
public class VoiceMessage {
    /** Who transmitted this message. */
    public final String broadcaster;
    /** The channel it was transmitted on. */
    public final String channel;

    /**
     * Chunk arrays are stored as passed, not copied.
     */
    private final List<short[]> chunks = new ArrayList<>();
    /**
     * A running total, so sampleCount() needs no loop over chunks.
     */
    private int sampleCount = 0;
    private boolean complete = false;

    public VoiceMessage(String broadcaster, String channel) {
        this.broadcaster = broadcaster;
        this.channel = channel;
    }

    /** Append a PCM chunk (producer). */
    public synchronized void append(short[] pcm) {
        chunks.add(pcm);
        sampleCount += pcm.length;
    }

    /** Mark the transmission finished (producer). */
    public synchronized void markComplete() {
        // There is no way to reopen a message; once complete it stays complete.
        complete = true;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized int chunkCount() {
        return chunks.size();
    }

    /** The {@code index}-th chunk (consumer). Caller guards it lies within {@link #chunkCount()}. */
    public synchronized short[] chunkAt(int index) {
        // An index out of range throws IndexOutOfBoundsException from List.get.
        return chunks.get(index);
    }

    /** Total PCM samples across the whole transmission. */
    public synchronized int sampleCount() {
        return sampleCount;
    }

    /** Samples from {@code fromChunk} onward — the still-unplayed tail of the consumer's current message. */
    public synchronized int sampleCountFrom(int fromChunk) {
        int total = 0;
        // A fromChunk at or past chunkCount() returns 0. Example: chunks of 160, 160 and 80
        // samples, from 1 → 240.
        for (int i = fromChunk; i < chunks.size(); i++) {
            total += chunks.get(i).length;
        }
        return total;
    }
}
