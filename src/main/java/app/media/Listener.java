/*
 * Callback that receives an integer event code together with an untyped payload object.
 */
package app.media;

public interface Listener {
    void onEvent(int event, Object obj);
}
