/*
 * Extends FrameSource with packet sending over a settable Transport, listener dispatch, byte
 * enqueueing and start/stop control.
 */
package app.media;

public interface Channel extends FrameSource {
    void setTransport(Transport transport);

    void sendPacket(Packet packet);

    void dispatch(Listener listener, Object obj);

    void enqueue(byte[] dst, int offset, boolean start);

    void start();

    void stop();
}
