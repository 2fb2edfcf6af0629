/*
 * Produces SignalingSession instances; DefaultSessionFactory returns a new ControlSession on each
 * call.
 */
package app.signaling;

public interface SessionFactory {
    SignalingSession createSession();
}
