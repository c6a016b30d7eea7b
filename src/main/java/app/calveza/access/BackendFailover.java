/*
 * Routes API requests under /getlink/ on the primary host to whichever host last passed a health
 * probe. The choice is held in the static selected and checkedAt fields. open() is used for API
 * calls and re-probes at most every 20 seconds. activeWebUrl() only reads the last choice for page
 * URLs. The is* helpers classify hosts and pages for callers.
 */
package app.calveza.access;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/** Sends API requests to a standby host when the primary host fails its health check. */
public final class BackendFailover {
    private static final String PRIMARY = "api-primary.example";
    private static final String STANDBY = "api-standby.example";
    private static final String PRIMARY_APK = "downloads.example";
    /**
     * Volatile because activeWebUrl() reads it without taking the lock that selectHost() holds
     * when writing it.
     */
    private static volatile String selected = PRIMARY;
    /**
     * nanoTime of the last successful selection; 0 means no probe has succeeded yet.
     */
    private static long checkedAt;

    private BackendFailover() {}

    public static boolean isDownloadHost(String host) {
        return isBackendHost(host) || PRIMARY_APK.equalsIgnoreCase(host);
    }

    public static boolean isBackendHost(String host) {
        return PRIMARY.equalsIgnoreCase(host) || STANDBY.equalsIgnoreCase(host);
    }

    public static boolean isHighlightPage(String url) {
        return url != null
            && (url.startsWith("https://" + PRIMARY + "/getlink/highlight-youtube.html")
                || url.startsWith("https://" + STANDBY + "/getlink/highlight-youtube.html"));
    }

    public static String activeWebUrl(String url) {
        String host = selected;
        if (url == null || !url.startsWith("https://" + PRIMARY + "/getlink/") || !STANDBY.equals(host)) return url;
        return "https://" + host + url.substring(("https://" + PRIMARY).length());
    }

    public static URLConnection open(URL url) throws IOException {
        // URLs that are not primary API calls, including standby or download URLs, are opened as
        // given.
        if (!isPrimaryApi(url)) return url.openConnection();
        String host = selectHost();
        // getFile() carries the path and query over to the standby host with the default https
        // port.
        URL target = PRIMARY.equals(host) ? url : new URL("https", host, url.getFile());
        return target.openConnection();
    }

    /**
     * Requires the exact primary host over https on the default port, with no user info and a
     * /getlink/ path; anything else bypasses failover.
     */
    private static boolean isPrimaryApi(URL url) {
        return PRIMARY.equalsIgnoreCase(url.getHost())
            && "https".equalsIgnoreCase(url.getProtocol())
            && (url.getPort() == -1 || url.getPort() == 443)
            && url.getUserInfo() == null
            && url.getPath().startsWith("/getlink/");
    }

    // The health result is reused for 20 seconds; when both hosts fail, nothing is cached.
    private static synchronized String selectHost() {
        long now = System.nanoTime();
        // 20_000_000_000 ns is 20 s; a checkedAt of 0 forces a probe on the first call.
        if (checkedAt == 0L || now - checkedAt >= 20_000_000_000L) {
            if (healthy(PRIMARY)) selected = PRIMARY;
            else if (healthy(STANDBY)) selected = STANDBY;
            else return PRIMARY;
            checkedAt = System.nanoTime();
        }
        return selected;
    }

    /**
     * Probes /health with 1.8 s timeouts and no redirects. It needs status 200 and a JSON body of
     * at most 2048 bytes whose service and runtime fields match the expected values. Any exception
     * counts as unhealthy.
     */
    private static boolean healthy(String host) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https", host, "/health").openConnection();
            connection.setConnectTimeout(1800);
            connection.setReadTimeout(1800);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200) return false;
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[512];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    // Checked before writing, so a body that would grow past 2048 bytes is
                    // rejected without buffering it.
                    if (buffer.size() + read > 2048) return false;
                    buffer.write(chunk, 0, read);
                }
                JSONObject body = new JSONObject(buffer.toString("UTF-8"));
                return "calveza-free-test".equals(body.optString("service"))
                    && "workers-native".equals(body.optString("runtime"));
            }
        } catch (Exception error) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
