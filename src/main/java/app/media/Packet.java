/*
 * Declares a packet that exposes its bytes, plus markSent, markAcked, retry and expire operations.
 */
package app.media;

public interface Packet {
    byte[] getData();

    void markSent();

    void markAcked();

    void retry();

    void expire();
}
