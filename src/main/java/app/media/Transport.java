/*
 * Delivers objects to listeners; configure takes a parameter, sample rate, channel count and
 * codec, returning a boolean.
 */
package app.media;

public interface Transport {
    void deliver(Listener listener, Object obj);

    boolean configure(int param, int sampleRate, int channelCount, int codec);

    int getState();

    void start();

    void stop();
}
