package network;

import app.calveza.utils.EndpointConfig;

import http.HttpClientHolder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The one OkHttpClient for plain requests, built once from the shared builder with the endpoints' timeouts. */
public final class NetworkUtils {
    private static OkHttpClient client;

    private NetworkUtils() {}

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = HttpClientHolder.builder.build().newBuilder()
                    .connectTimeout(EndpointConfig.endpoints.optLong("defaultConnectTimeout"), TimeUnit.MILLISECONDS)
                    .readTimeout(EndpointConfig.endpoints.optLong("defaultReadTimeout"), TimeUnit.MILLISECONDS)
                    .build();
        }
        return client;
    }
}
