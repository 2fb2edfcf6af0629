/*
 * Declares an open/close lifecycle, flushing, and reading frames as short samples or raw bytes.
 */
package app.media;

public interface FrameSource {
    void open();

    void close();

    short[] readSamples();

    void flush();

    byte[] readBytes();
}
