/*
 * Fetches movie search results and details from the backend's extra endpoints. init must run first
 * so request has an application context. request opens the connection through BackendFailover,
 * sends a device id and a stored access token, reads at most 4,000,000 bytes, and parses the body
 * as a JSON object; search and prepare validate input and map that JSON to MovieSearchApi types.
 * The Cancel object tracks the open connection so another thread can abort it.
 */
package app.calveza.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.calveza.access.BackendFailover;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExtraCloud {
    /**
     * Volatile so the value from init is seen by worker threads running request.
     */
    private static volatile Context context;

    public static void init(Context value) {
        context = value.getApplicationContext();
    }

    private static JSONObject request(String path, String query, MovieSearchApi.Cancel cancel) throws Exception {
        Context application = context;
        if (application == null)
            throw new IOException("Vui lòng mở lại mục phim");
        String packageName = application.getPackageName();
        // Access is loaded by name under the running package, and its static device(Context) is
        // invoked reflectively.
        Class<?> type = Class.forName(packageName + ".access.Access");
        String device = (String) type.getMethod("device", Context.class).invoke(null, application);
        SharedPreferences store = application.getSharedPreferences("tv_access", Context.MODE_PRIVATE);
        // An empty token is sent when none has been stored.
        String token = store.getString("token", "");

        String origin = "https://api-backend.example";
        HttpURLConnection connection = (HttpURLConnection) BackendFailover.open(new URL(origin + "/getlink/extra-"
                + path + ".php?" + query));
        // Registered before any network call and removed in the finally, so Cancel can reach the
        // connection while it blocks.
        cancel.add(connection);
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(35000);
            // Redirects are not followed, so a 3xx status fails below as non-OK.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("X-Device", device);
            connection.setRequestProperty("X-Access-Token", token);
            int status = connection.getResponseCode();
            // 403 gets its own message; every other status other than 200 reports its number.
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException(status == HttpURLConnection.HTTP_FORBIDDEN ? "Phiên kích hoạt không hợp lệ"
                        : "Nguồn phim đang cập nhật (HTTP " + status + ")");

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    cancel.check();
                    // The cap is checked before writing, so the buffer never grows past 4,000,000
                    // bytes; cancellation is checked after each read.
                    if (bytes.size() + read > 4000000)
                        throw new IOException("Danh sách quá lớn");
                    bytes.write(buffer, 0, read);
                }
            } finally {
                input.close();
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            cancel.remove(connection);
            connection.disconnect();
        }
    }

    public static MovieSearchApi.Page search(String source, String query, int page, MovieSearchApi.Cancel cancel)
            throws Exception {
        // matches requires the whole source to be one of the three providers; the query must be
        // non-blank and at most 100 chars, and page 1 to 1000.
        if (!source.matches("hihi|np|cobe") || query.trim().isEmpty() || query.length() > 100
                || page < 1 || page > 1000)
            throw new IOException("Tìm kiếm không hợp lệ");
        JSONObject data = request("search", "provider=" + source + "&q="
                        + URLEncoder.encode(query, "UTF-8") + "&page=" + page, cancel);
        JSONArray items = data.getJSONArray("items");
        MovieSearchApi.Page result = new MovieSearchApi.Page();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String id = item.optString("slug", "");
            // Slugs must be 1 to 240 word characters or hyphens, else the item is skipped; the
            // name falls back to the slug.
            if (!id.matches("[\\w-]{1,240}")) continue;
            result.rows.add(new MovieSearchApi.Row(source, id, item.optString("name", id),
                    item.optString("poster", ""), item.optString("lang", ""),
                    item.optString("year", ""), item));
        }
        result.more = data.optBoolean("more", false);
        return result;
    }

    public static MovieSearchApi.Prepared prepare(MovieSearchApi.Row row, int part, MovieSearchApi.Cancel cancel)
            throws Exception {
        JSONObject data = request("movie", "provider=" + row.source + "&slug="
                + URLEncoder.encode(row.id, "UTF-8"), cancel);
        JSONArray episodes = data.getJSONArray("episodes");
        // An empty episodes array fails here, and a missing title or first throws from getString.
        if (episodes.length() == 0) throw new IOException("Chưa có tập");
        MovieSearchApi.Prepared prepared = new MovieSearchApi.Prepared();
        prepared.source = row.source;
        prepared.title = data.getString("title");
        prepared.poster = data.optString("poster", row.poster);
        prepared.first = data.getString("first");
        // The episodes, source and id are packed into a base64 JSON data URI without line breaks;
        // the poster falls back to the row's.
        JSONObject payload = new JSONObject().put("episodes", episodes)
                .put("movie_source", row.source).put("movie_id", row.id);
        prepared.episodes = "data:application/json;base64,"
                + Base64.encodeToString(payload.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        return prepared;
    }
}
