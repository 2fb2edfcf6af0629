/*
 * Entry point to native code; calling test needs the native library already loaded, else
 * UnsatisfiedLinkError.
 */
package com.dratatro.dragonforce.walkiefleet;

public class EncodeOpus {
    private native static String nativeTest();
    private native int nativeStart(int sampleRate, int channel, int mode, int bitRate);

    public static String test()
    {
        return nativeTest();
    }
}
