/*
 * Turns a movie search row into a playable Prepared by fetching its episode list from a fixed
 * HTTPS endpoint, sending the device id and stored access token. The whole episode array is packed
 * into a base64 data URI, while the first link and the poster are taken from the response. init
 * must run first, and the connection is registered with cancel for the whole request so it can be
 * aborted.
 */
package app.calveza.player;

import android.content.Context;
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

public final class VsCloud {
    private static volatile Context context;

    public static void init(Context value) {
        context = value.getApplicationContext();
    }

    public static MovieSearchApi.Prepared prepare(MovieSearchApi.Row row, int version, MovieSearchApi.Cancel cancel) throws Exception {
        // The volatile field is read once so the whole request uses a single context.
        Context value = context;
        if (value == null) {
            throw new IOException("Vui lòng mở lại nguồn VSMOV");
        }

        // The Access class is found at run time under the app's package name; its static
        // device(Context) returns the id sent as X-Device.
        Class<?> access = Class.forName(value.getPackageName() + ".access.Access");
        String device = (String) access.getMethod("device", Context.class).invoke(null, value);
        String token = value.getSharedPreferences("tv_access", Context.MODE_PRIVATE)
                .getString("token", "");
        // The row id is URL-encoded as the slug and the version is appended as is.
        URL url = new URL("https://api.example/getlink/vsmov-movie.php?slug=" +
                URLEncoder.encode(row.id, "UTF-8") + "&version=" + version);
        HttpURLConnection connection = (HttpURLConnection) BackendFailover.open(url);
        cancel.add(connection);
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx reply is treated as a non-200 error.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("X-Device", device);
            connection.setRequestProperty("X-Access-Token", token);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // 403 maps to the expired-activation message; any other non-200 code is included
                // in the message.
                throw new IOException(code == HttpURLConnection.HTTP_FORBIDDEN ? "Phiên kích hoạt đã hết hạn; vui lòng kiểm tra lại"
                        : "Nguồn VSMOV đang cập nhật (HTTP " + code + ")");
            }

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked on every chunk so cancellation stops a long read.
                    cancel.check();
                    // The cap is tested before writing: 3,995,000 buffered bytes plus an 8192-byte
                    // chunk exceeds 4,000,000 and throws.
                    if (output.size() + count > 4_000_000) {
                        throw new IOException("Danh sách tập quá lớn");
                    }
                    output.write(buffer, 0, count);
                }
            } finally {
                input.close();
            }

            JSONObject response = new JSONObject(output.toString("UTF-8"));
            JSONArray episodes = response.getJSONArray("episodes");
            if (episodes.length() == 0) throw new IOException("Chưa có tập phát được");

            JSONObject summary = episodes.getJSONObject(0);
            MovieSearchApi.Prepared prepared = new MovieSearchApi.Prepared();
            prepared.source = "vs";
            // The first episode's server names the variant: title "X" with server "S1" gives "X
            // [S1]", and a missing server gives "X []".
            prepared.title = response.getString("title") + " [" + summary.optString("server", "") + "]";
            prepared.poster = response.optString("poster", row.poster);
            prepared.first = response.getString("first");
            JSONObject result = new JSONObject().put("episodes", episodes);
            // NO_WRAP keeps the base64 on one line so the data URI contains no line breaks.
            prepared.episodes = "data:application/json;base64," +
                    Base64.encodeToString(result.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            return prepared;
        } finally {
            // Runs on every path, including errors and cancellation, so the connection always
            // leaves cancel and is closed.
            cancel.remove(connection);
            connection.disconnect();
        }
    }
}
