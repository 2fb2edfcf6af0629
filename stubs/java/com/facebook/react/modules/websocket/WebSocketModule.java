// Stand-in for React Native's WebSocketModule: keeps the custom client builder it is given and
// applies it to each WebSocket client it builds.
package com.facebook.react.modules.websocket;

import com.facebook.react.modules.network.CustomClientBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class WebSocketModule {
    private static CustomClientBuilder sCustomClientBuilder;

    public static void setCustomClientBuilder(CustomClientBuilder customClientBuilder) {
        sCustomClientBuilder = customClientBuilder;
    }

    /** The client a WebSocket connection would use. */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MINUTES);
        if (sCustomClientBuilder != null) {
            sCustomClientBuilder.apply(builder);
        }
        return builder.build();
    }
}
