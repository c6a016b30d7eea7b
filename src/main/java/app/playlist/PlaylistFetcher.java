/*
 * Downloads a playlist over HTTP with a shared OkHttp client and retries failed or blank
 * downloads. fetchPlaylist builds a GET request, adds any headers from the playlistConfig JSON and
 * returns the body text. fetchPlaylistWithRetry calls it up to three times. Checked exceptions
 * leave both methods unchecked through sneakyThrow.
 */
package app.playlist;

import app.calveza.utils.AppUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import network.NetworkUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class PlaylistFetcher {
    /**
     * Three fixed threads with a queue of three; once the queue is full, the oldest queued task is
     * discarded for the new one.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(3), new ThreadPoolExecutor.DiscardOldestPolicy());

    public static String fetchPlaylist(String urlStr) {
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(urlStr);
            builder.method("GET", null);
            try {
                JSONObject config = new JSONObject(AppUtils.config.getString("playlistConfig"));
                if (config.has("headers")) {
                    JSONObject headers = config.getJSONObject("headers");
                    Iterator<String> iterator = headers.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        builder.header(key, headers.getString(key));
                    }
                }
            } catch (JSONException e) {
                // Config errors are not fatal: the request goes out without the remaining config
                // headers, though any added before the failing key are kept.
                e.getMessage();
            }

            Request request = builder.build();

            OkHttpClient client = NetworkUtils.getClient();
            // Synchronous; the response is closed on every path.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected response code: " + response.code());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("Response body is null");
                }
                return body.string();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String fetchPlaylistWithRetry(String url) {
        int maxRetries = 3;
        int delayMs = 700;

        Exception lastException = null;
        int attempt = 0;

        while (true) {
            try {
                String response = fetchPlaylist(url);
                // A blank body counts as a failed attempt, just like an exception.
                if (response != null && !response.trim().isEmpty()) {
                    return response;
                }
                lastException = new IOException("Empty response");
            } catch (Exception e) {
                lastException = e;
            }

            // With three attempts and 700 ms pauses, a request that always fails throws after two
            // sleeps, about 1.4 s of waiting.
            if (++attempt >= maxRetries) {
                throw sneakyThrow(lastException);
            }

            try {
                Thread.sleep(delayMs);
            } catch (Exception ignored) {
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as an unchecked type, so no throws clause is needed, and the
        // cast is erased, so the original exception is thrown unchanged.
        throw (T) thrown;
    }
}
