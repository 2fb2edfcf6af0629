/*
 * Single-method contract that builds an Android Handler around a given Handler.Callback.
 */
package app.media;

import android.os.Handler;

public interface HandlerFactory {
    Handler createHandler(Handler.Callback callback);
}
