/*
 * Extends Playback with an attachable Recorder and Sink, sample-rate and buffer-size queries,
 * masked flags and frame reads.
 */
package app.media;

public interface Stream extends Playback {
    int getSampleRate();

    void setRecorder(Recorder recorder);

    void setSink(Sink sink);

    boolean applyFlag(int mask, boolean b);

    int getBufferSize();

    byte[] readFrame();

    String getName();

    void start();

    void stop();
}
