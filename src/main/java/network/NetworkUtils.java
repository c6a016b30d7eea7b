package network;

import app.calveza.utils.EndpointConfig;

import http.HttpClientHolder;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import kotlinx.coroutines.Deferred;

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

    /** A future of the deferred's result: completed, failed or cancelled as the deferred ends. */
    public static <T> ListenableFuture<T> toFuture(Deferred<T> deferred) {
        SettableFuture<T> future = SettableFuture.create();
        deferred.invokeOnCompletion(cause -> {
            if (cause instanceof CancellationException) future.cancel(false);
            else if (cause != null) future.setException(cause);
            else future.set(deferred.getCompleted());
            return Unit.INSTANCE;
        });
        return future;
    }
}
