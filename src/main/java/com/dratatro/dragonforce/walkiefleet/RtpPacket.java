package com.dratatro.dragonforce.walkiefleet;

/**
 * An RTP packet (RFC 3550) in a byte buffer: a 12-byte header (version 2, no padding, extension or
 * CSRCs) followed by the payload. packet_len is the number of bytes in use.
 */
public class RtpPacket {
    public static final int HEADER_LENGTH = 12;

    public byte[] packet;
    public int packet_len;

    /**
     * Wraps a buffer holding packet_len bytes, such as one that RtpSocket.receive fills.
     */
    public RtpPacket(byte[] buffer, int packet_len) {
        this.packet = buffer;
        this.packet_len = packet_len;
    }

    /**
     * A new packet with the given header fields and payload.
     */
    public RtpPacket(int payloadType, boolean marker, int sequenceNumber, int timestamp, int ssrc, byte[] payload) {
        this(new byte[HEADER_LENGTH + payload.length], HEADER_LENGTH + payload.length);
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((marker ? 0x80 : 0) | (payloadType & 0x7F));
        packet[2] = (byte) (sequenceNumber >> 8);
        packet[3] = (byte) sequenceNumber;
        putInt(4, timestamp);
        putInt(8, ssrc);
        System.arraycopy(payload, 0, packet, HEADER_LENGTH, payload.length);
    }

    public int getSequenceNumber() {
        return ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
    }

    /**
     * The bytes after the header and any CSRC list, up to packet_len.
     */
    public byte[] getPayload() {
        int offset = HEADER_LENGTH + 4 * (packet[0] & 0x0F);
        byte[] payload = new byte[Math.max(0, packet_len - offset)];
        System.arraycopy(packet, offset, payload, 0, payload.length);
        return payload;
    }

    private void putInt(int offset, int value) {
        packet[offset] = (byte) (value >> 24);
        packet[offset + 1] = (byte) (value >> 16);
        packet[offset + 2] = (byte) (value >> 8);
        packet[offset + 3] = (byte) value;
    }
}
