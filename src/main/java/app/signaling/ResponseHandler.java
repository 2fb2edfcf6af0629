/*
 * Callback for JSON responses, where onResponse may throw JSONException, plus a separate
 * completion notice.
 */
package app.signaling;

import org.json.JSONException;
import org.json.JSONObject;

public interface ResponseHandler {
    void onComplete();

    void onResponse(JSONObject json) throws JSONException;
}
