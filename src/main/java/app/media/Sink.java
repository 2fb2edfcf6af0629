/*
 * Byte-payload consumer contract with preparation, pushing, queue draining and clearing, pumping
 * and finishing operations.
 */
package app.media;

public interface Sink {
    void prepare();

    void push(byte[] payload);

    void drain();

    void clearQueue();

    void pump();

    void finish();
}
