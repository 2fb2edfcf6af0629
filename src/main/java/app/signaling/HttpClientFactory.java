/*
 * Builds an OkHttpClient from a request timeout and a ping interval, both given in seconds.
 */
package app.signaling;

import okhttp3.OkHttpClient;

public interface HttpClientFactory {
    OkHttpClient createClient(long requestTimeoutSec, long pingIntervalSec);
}
