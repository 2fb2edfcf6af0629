/*
 * Encrypts and decrypts byte payloads by building a keystream. AES-CBC encrypts an all-zero buffer
 * under an IV made from one random 4-byte salt repeated four times, and the payload is XORed with
 * that output. Encrypt returns 8 header bytes (the salt, then the salt XORed with the first 4
 * keystream bytes), followed by the masked payload. Decrypt rebuilds the same keystream from the
 * salt, returns null if the check bytes don't unmask to the salt, and otherwise unmasks the rest.
 * Both methods share one instance's cached key, cipher and buffers.
 */
package com.dratatro.dragonforce.walkiefleet;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
    private Cipher cipher;
    private byte[] keyBytes;
    private SecretKeySpec secretKeySpec;
    /**
     * Zero bytes added to each cipher input beyond the payload length; the keystream needs only
     * payload length + 4 bytes, so the output always covers it.
     */
    private int TAIL = 32;
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Never written after allocation, so it stays all zeros and the cipher output is pure
     * keystream.
     */
    private byte[] emptyBuffer;
    private byte[] encodeBuffer;

    public AesEncryptor(int bufferSize) throws Exception{
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        emptyBuffer = new byte[bufferSize + TAIL];
        // PKCS5 padding adds up to one 16-byte block to the output.
        encodeBuffer = new byte[bufferSize + TAIL + 16];
    }

    public byte[] Encrypt(byte[] key, byte[] rawdata) throws Exception
    {
        // The SecretKeySpec is rebuilt only when the key differs byte for byte from the one used
        // last.
        if(!KeyMatch(key)) {
            keyBytes = key;
            secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        }

        // generate initialisation vector
        byte[] salt = Utils.intToByteArray(secureRandom.nextInt());
        // Example: salt bytes a b c d give the IV a b c d a b c d a b c d a b c d; the last copy
        // duplicates the first 8 bytes into the last 8.
        byte[] iv = new byte[16];
        System.arraycopy(salt, 0, iv, 0, 4);
        System.arraycopy(salt, 0, iv, 4, 4);
        System.arraycopy(iv, 0, iv, 8, 8);

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

        // encrypt data
        byte[] encoded = new byte[rawdata.length + 8];
        // copy iv into encoded data
        System.arraycopy(iv, 0, encoded, 0, 4);

        // A 5-byte payload feeds 37 zero bytes and gets 48 back after padding, of which bytes 0 to
        // 8 are used. A payload longer than bufferSize runs past emptyBuffer and the call fails.
        cipher.doFinal(emptyBuffer, 0, TAIL + rawdata.length, encodeBuffer, 0);

        // Header bytes 4 to 7 carry the salt masked with keystream bytes 0 to 3, which Decrypt
        // checks to detect a wrong key or a damaged header.
        for (int i = 0; i < 4; i++) {
            encoded[i + 4] = (byte) (iv[i] ^ encodeBuffer[i]);
        }
        // Payload byte i is masked with keystream byte i + 4, so the output is always 8 bytes
        // longer than the payload.
        for (int i = 0; i < rawdata.length; i++) {
            encoded[i + 8] = (byte) (rawdata[i] ^ encodeBuffer[i + 4]);
        }
        return encoded;
    }

    public byte[] Decrypt(byte[] key, byte[] encoded) throws Exception
    {
        if(!KeyMatch(key)) {
            keyBytes = key;
            secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        }

        // get initialisation vector
        byte[] iv = new byte[4 * 4];
        // Encoded input must hold at least the 8-byte header; shorter arrays make these copies or
        // the allocation below fail.
        System.arraycopy(encoded, 0, iv, 0, 4);
        System.arraycopy(encoded, 0, iv, 4, 4);
        System.arraycopy(iv, 0, iv, 8, 8);

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        // Encrypt mode is needed here too: the keystream must be regenerated exactly as in
        // Encrypt, and XOR with it undoes the mask.
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

        // The same length as in Encrypt: the payload without its 8-byte head.
        cipher.doFinal(emptyBuffer, 0, encoded.length - 8 + TAIL, encodeBuffer, 0);
        // decrypt data
        byte[] rawdata = new byte[encoded.length - 8];
        for (int i = 0; i < 4; i++) {
            // Returns null rather than throwing when the unmasked check bytes differ from the
            // salt, as happens with a key other than the one Encrypt used.
            if ((byte) (encoded[i + 4] ^ encodeBuffer[i]) != iv[i]) return null;
        }
        for (int i = 0; i < rawdata.length; i++) {
            rawdata[i] = (byte) (encoded[i + 8] ^ encodeBuffer[i + 4]);
        }

        return rawdata;
    }

    /**
     * Gives false when no key is cached yet, when the lengths differ, or at the first differing
     * byte.
     */
    private Boolean KeyMatch(byte[] key) {
        if(this.keyBytes == null || key.length != this.keyBytes.length) {
            return false;
        }
        for(int i = 0; i < key.length; i++){
            if(key[i] != this.keyBytes[i]) {
                return false;
            }
        }
        return true;
    }

}
