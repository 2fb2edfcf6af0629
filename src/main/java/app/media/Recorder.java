/*
 * Declares a boolean-returning configure taking sample rate, channel count and three flags, plus
 * start and stop.
 */
package app.media;

public interface Recorder {
    boolean configure(int sampleRate, int channelCount, boolean b, boolean lock, boolean permission);

    void start();

    void stop();
}
