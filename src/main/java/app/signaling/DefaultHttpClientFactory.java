/*
 * Builds a new OkHttp client on every call, with connect, write and read timeouts all set to
 * requestTimeoutSec and pings every pingIntervalSec.
 */
package app.signaling;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class DefaultHttpClientFactory implements HttpClientFactory {
    @Override
    public OkHttpClient createClient(long requestTimeoutSec, long pingIntervalSec) {
        // OkHttp treats a zero timeout as no timeout and a zero ping interval as pings disabled.
        return new OkHttpClient.Builder()
                .connectTimeout(requestTimeoutSec, TimeUnit.SECONDS)
                .writeTimeout(requestTimeoutSec, TimeUnit.SECONDS)
                .readTimeout(requestTimeoutSec, TimeUnit.SECONDS)
                .pingInterval(pingIntervalSec, TimeUnit.SECONDS)
                .build();
    }
}
