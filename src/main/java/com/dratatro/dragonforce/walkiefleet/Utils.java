package com.dratatro.dragonforce.walkiefleet;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Generic utility methods are included in this class.
 * For example, methods for translating \a UUID's to/from Base64 encoded values are included in this class.
 *
 */
public class Utils {

    /**
     * Least significant byte first. For example, 1 gives {1, 0, 0, 0} and 0x01020304 gives {4, 3,
     * 2, 1}.
     */
    public static byte[] intToByteArray(int value) {
        byte[] bytes = new byte[4];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        return bytes;
    }

    /**
     * Needs at least 16 bytes from startIndex. Counted from there, bytes 0-3, 4-5 and 6-7 are each
     * reversed, and bytes 8-15 are kept in order. For example, leading bytes 01 02 03 04 produce a
     * UUID that starts 04030201.
     */
    public static final UUID UuidFromGuidByteArray(byte[] b, int startIndex)
    {
        int i;
        long msl = 0;

        // The first three GUID fields are stored little-endian
        for (i = 3; i >= 0; i--)
        {
            msl = (msl << 8) | (b[startIndex + i] & 0xFF);
        }

        for (i = 5; i >= 4; i--)
        {
            msl = (msl << 8) | (b[startIndex + i] & 0xFF);
        }

        for (i = 7; i >= 6; i--)
        {
            msl = (msl << 8) | (b[startIndex + i] & 0xFF);
        }

        long lsl = 0;
        for (i = 8; i < 16; i++)
        {
            lsl = (lsl << 8) | (b[startIndex + i] & 0xFF);
        }

        return new UUID(msl, lsl);
    }

    public static final UUID UuidFromBase64String(String s)
    {
        return UuidFromGuidByteArray(Base64.decode(s, Base64.DEFAULT), 0);
    }

    /**
     * Returns 32 bytes: the UUID's lowercase hex digits with the dashes removed.
     */
    public static byte[] GetEncryptionKey(UUID id) {
        String key = id.toString();
        key = key.replace("-","");
        return key.getBytes();
    }

}
