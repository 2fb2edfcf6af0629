/*
 * Declares output control: setting volume, writing short sample arrays, pausing, resuming,
 * resetting and releasing.
 */
package app.media;

public interface Playback {
    void setVolume(int volume);

    void write(short[] samples);

    void pause();

    void resume();

    void reset();

    void release();
}
