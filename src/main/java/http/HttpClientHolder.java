package http;

import okhttp3.OkHttpClient;

/** The shared OkHttp builder: App.onCreate creates it, and the app's clients are built from it. */
public final class HttpClientHolder {
    public static OkHttpClient.Builder builder;

    private HttpClientHolder() {}
}
