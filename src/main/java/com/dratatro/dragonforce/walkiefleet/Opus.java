package com.dratatro.dragonforce.walkiefleet;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

/**
 * Mono Opus codec for the voice stream, one frame of frameSize samples per packet.
 */
public class Opus {
    /** The largest Opus packet, and the longest frame (120 ms at 48 kHz). */
    private static final int MAX_PACKET = 1275;
    private static final int MAX_FRAME = 5760;

    private final int frameSize;
    private final OpusEncoder encoder;
    private final OpusDecoder decoder;
    private final byte[] packet = new byte[MAX_PACKET];
    private final short[] frame = new short[MAX_FRAME];

    public Opus(int sampleRate, int frameSize) throws OpusException {
        this.frameSize = frameSize;
        encoder = new OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        decoder = new OpusDecoder(sampleRate, 1);
    }

    /** Encodes one frame of frameSize samples. */
    public synchronized byte[] encode(short[] pcm) throws OpusException {
        int length = encoder.encode(pcm, 0, frameSize, packet, 0, packet.length);
        return Arrays.copyOf(packet, length);
    }

    /** Decodes one packet into the samples it holds. */
    public synchronized short[] decode(byte[] data) throws OpusException {
        int samples = decoder.decode(data, 0, data.length, frame, 0, MAX_FRAME, false);
        return Arrays.copyOf(frame, samples);
    }
}
