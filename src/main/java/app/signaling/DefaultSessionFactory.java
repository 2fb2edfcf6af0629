/*
 * Each call constructs a fresh ControlSession whose arguments are all null except the integer 3.
 */
package app.signaling;

public final class DefaultSessionFactory implements SessionFactory {
    @Override
    public SignalingSession createSession() {
        return new ControlSession(null, null, 3, null);
    }
}
