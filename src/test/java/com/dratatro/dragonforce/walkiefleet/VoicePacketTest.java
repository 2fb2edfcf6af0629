/*
 * Checks the voice packet pieces without the app host: RTP header layout and sequence parsing, the
 * AES round trip and its failure with another call key, sizes near the 1500-byte buffer, and the
 * byte order used when a UUID is turned into a GUID and read back.
 */
package com.dratatro.dragonforce.walkiefleet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.UUID;

/** The voice path's packet pieces: the RTP header, the payload cipher and the GUID byte order. */
public class VoicePacketTest {
    @Test
    public void rtpHeaderFollowsRfc3550() {
        RtpPacket packet = new RtpPacket(111, true, 0x1234, 0x01020304, 0xCAFEBABE, new byte[] {7, 8});
        // 0x80 is RTP version 2 with no padding, extension or CSRCs; 0x80 | 111 sets the marker
        // bit over payload type 111. Sequence, timestamp and SSRC follow big-endian, then the
        // payload.
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) (0x80 | 111), 0x12, 0x34, 1, 2, 3, 4,
                (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 7, 8}, packet.packet);
        assertEquals(0x1234, packet.getSequenceNumber());
        // A received packet: only packet_len bytes of the buffer count.
        byte[] buffer = new byte[64];
        System.arraycopy(packet.packet, 0, buffer, 0, packet.packet_len);
        // Parsing uses packet_len, so the zero bytes after it in the 64-byte buffer are not taken
        // as payload.
        assertArrayEquals(new byte[] {7, 8}, new RtpPacket(buffer, packet.packet_len).getPayload());
        // The sequence field is 16 bits, so 0x10000 reads back as 0.
        assertEquals(0, new RtpPacket(111, false, 0x10000, 0, 1, new byte[0]).getSequenceNumber());
    }

    @Test
    public void aesRoundTripNeedsTheCallKey() throws Exception {
        byte[] key = Utils.GetEncryptionKey(UUID.randomUUID());
        byte[] voice = new byte[120];
        for (int i = 0; i < voice.length; i++) voice[i] = (byte) i;
        byte[] sealed = new AesEncryptor(1500).Encrypt(key, voice);
        // 120 bytes of voice seal to 128 bytes, eight more than the input.
        assertEquals(voice.length + 8, sealed.length);
        assertArrayEquals(voice, new AesEncryptor(1500).Decrypt(key, sealed));
        // With the key from a different UUID, Decrypt returns null instead of throwing.
        assertNull(new AesEncryptor(1500).Decrypt(Utils.GetEncryptionKey(UUID.randomUUID()), sealed));
    }

    /** PKCS5 padding takes up to a block more than the payload; Decrypt reads as much as Encrypt. */
    @Test
    public void aesRoundTripsPayloadsUpToTheBufferSize() throws Exception {
        byte[] key = Utils.GetEncryptionKey(UUID.randomUUID());
        // 1484 bytes pad to 1488, within the 1500-byte buffer; 1500 bytes pad to 1504, past it.
        for (int size : new int[] {1484, 1500}) {
            byte[] voice = new byte[size];
            byte[] sealed = new AesEncryptor(1500).Encrypt(key, voice);
            assertArrayEquals(voice, new AesEncryptor(1500).Decrypt(key, sealed));
        }
    }

    @Test
    public void uuidBytesAreReadBackInGuidOrder() {
        UUID id = UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10");
        byte[] bytes = Protocol.uuidToBytes(id);
        // The first three UUID fields (4, 2 and 2 bytes) come out reversed, and the last 8 bytes
        // keep their order, as in GUID layout; reading from offset 0 gives back the same UUID.
        assertArrayEquals(new byte[] {4, 3, 2, 1, 6, 5, 8, 7, 9, 10, 11, 12, 13, 14, 15, 16}, bytes);
        assertEquals(id, Utils.UuidFromGuidByteArray(bytes, 0));
    }
}
