/*
 * Recognises and rewrites backend highlight and karaoke URLs. uri admits only https URLs on a
 * backend host without user info or an explicit port, and every public method catches its
 * exceptions and returns "", false or the input unchanged. source and id derive identities from
 * the path and query, and renew copies fresh signing parameters into an older URL.
 */
package app.calveza.player;

import app.calveza.access.BackendFailover;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HighlightIdentity {
    private static URI uri(String value) throws Exception {
        URI uri = new URI(value);
        // getPort() is -1 only when no port is written, so even an explicit 443 is rejected.
        if (!"https".equals(uri.getScheme()) || !BackendFailover.isBackendHost(uri.getHost())
                || uri.getRawUserInfo() != null || uri.getPort() != -1)
            throw new Exception();
        return uri;
    }

    /**
     * Keys and values are URL-decoded, so '+' becomes a space; a part without '=' maps to "". A
     * repeated key keeps its first position but its last value.
     */
    private static LinkedHashMap<String, String> query(URI uri) throws Exception {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (uri.getRawQuery() == null) return result;
        for (String part : uri.getRawQuery().split("&")) {
            String[] pair = part.split("=", 2);
            result.put(URLDecoder.decode(pair[0], "UTF-8"),
                    pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return result;
    }

    /**
     * Only the two listed id values map to a source; any other id, or a rejected URL, gives "".
     */
    public static String source(String value) {
        try {
            String id = query(uri(value)).get("id");
            if ("karaoke-test".equals(id)) return "karaoke";
            if ("highlight-test".equals(id)) return "highlight";
        } catch (Exception ignored) {
        }
        return "";
    }

    public static boolean isPlaylist(String value) {
        try {
            return "/getlink/iptv-download.php".equals(uri(value).getPath()) && !source(value).isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only the three highlight paths yield an id, and an 11-character yt value wins over provider
     * and event. Example: a highlight-play.m3u8 URL with provider=bdp&event=abc and no karaoke id
     * gives "highlight|bdp:abc".
     */
    public static String id(String value) {
        try {
            URI uri = uri(value);
            if (!Arrays.asList("/getlink/highlight-youtube.html", "/getlink/highlight-play.mp4",
                    "/getlink/highlight-play.m3u8").contains(uri.getPath()))
                return "";
            Map<String, String> items = query(uri);
            String source = "karaoke-test".equals(items.get("id")) ? "karaoke" : "highlight";
            String youtube = items.get("yt");
            if (youtube != null && youtube.matches("[A-Za-z0-9_-]{11}"))
                return source + "|yt:" + youtube;

            String provider = items.get("provider");
            String event = items.get("event");
            if (Arrays.asList("yt", "bdp", "24h").contains(provider)
                    && event != null && event.matches("[A-Za-z0-9_-]{1,40}"))
                return source + "|" + provider + ":" + event;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Copies the five signing parameters from a fresh playlist URL into the current one and keeps
     * its host and the other parameters in their original order. If any of the five is missing,
     * or anything fails, current is returned unchanged.
     */
    public static String renew(String current, String newPlaylist) {
        try {
            // Renewal needs a recognisable current id and a download-playlist URL carrying a known
            // id.
            if (id(current).isEmpty() || !isPlaylist(newPlaylist)) return current;
            URI currentUri = uri(current);
            Map<String, String> items = query(currentUri);
            Map<String, String> fresh = query(uri(newPlaylist));
            // Keys already present keep their positions; absent ones are appended in this order.
            for (String key : new String[]{"id", "device", "credential", "exp", "sig"}) {
                if (!fresh.containsKey(key)) return current;
                items.put(key, fresh.get(key));
            }
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> item : items.entrySet()) {
                if (builder.length() > 0) builder.append('&');
                builder.append(URLEncoder.encode(item.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(item.getValue(), "UTF-8"));
            }
            // The query is re-encoded with URLEncoder, so spaces become '+'; scheme, host and path
            // come from current.
            return "https://" + currentUri.getHost() + currentUri.getRawPath() + "?" + builder;
        } catch (Exception ignored) {
        }
        return current;
    }
}
