/*
 * Stand-in for the backend's YouTube endpoints on the backend hosts, working on the video list
 * stubs/data/youtube/videos.m3u (#EXTINF:<seconds>[ tvg-logo="..."],<title> then the page URL):
 *  - GET /getlink/youtube-search?id&device&credential&exp&sig&provider=yt&event=search&q=Q answers
 *    {"rows":[{page,title,poster,id}]}: the videos longer than 3 minutes whose title holds Q (any case);
 *  - GET /getlink/iptv-download.php?...&youtube=1 (passed on by HighlightStub) answers the list as M3U;
 *  - GET /getlink/highlight-youtube.html?yt=<11 chars>... answers the page that embeds the video, logs
 *    CALVEZA_YT_PLAYING when it plays and defines window.calvezaSeek(seconds).
 * Backend page URLs in the answers are signed with the request's id, device, credential, exp and sig;
 * a request without them is refused (403). Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class YoutubeStub {
    private YoutubeStub() {
    }

    /** Registers the paths on the started servers (with HighlightStub, which passes youtube=1 on); idempotent. */
    public static synchronized void register() {
        HighlightStub.register();
        StubServer.route("/getlink/youtube-search", YoutubeStub::search);
        StubServer.route("/getlink/highlight-youtube.html", YoutubeStub::page);
    }

    /** "&id=..&device=..&credential=..&exp=..&sig=.." from the request, or null when one is missing. */
    static String signature(Map<String, String> query) throws IOException {
        StringBuilder signature = new StringBuilder();
        for (String key : new String[] {"id", "device", "credential", "exp", "sig"}) {
            String value = query.get(key);
            if (value == null || value.isEmpty()) return null;
            signature.append('&').append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return signature.toString();
    }

    /** The videos of the list: {seconds, logo, title, page} each. */
    private static String[][] videos() throws IOException {
        String[] lines = new String(Files.readAllBytes(new File(StubServer.dir(), "data/youtube/videos.m3u").toPath()),
                StandardCharsets.UTF_8).split("\r?\n");
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i + 1 < lines.length; i++) {
            if (!lines[i].startsWith("#EXTINF:")) continue;
            String info = lines[i].substring(8), head = info.substring(0, info.indexOf(','));
            int logo = head.indexOf("tvg-logo=\"");
            out.add(new String[] {head.split(" ")[0], logo < 0 ? "" : head.substring(logo + 10, head.indexOf('"', logo + 10)),
                    info.substring(info.indexOf(',') + 1), lines[i + 1]});
        }
        return out.toArray(new String[0][]);
    }

    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String signature = signature(query), q = query.get("q");
        if (signature == null || q == null) {
            StubServer.reply(exchange, 403, "text/plain", "missing parameters");
            return;
        }
        JSONArray rows = new JSONArray();
        try {
            for (String[] video : videos()) {
                if (Integer.parseInt(video[0]) <= 180 || !video[2].toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) continue;
                String id = String.valueOf(new URI(video[3]).getQuery()).replaceAll(".*\\byt=([^&]*).*", "$1");
                rows.put(new JSONObject().put("page", video[3] + signature).put("title", video[2])
                        .put("poster", video[1].isEmpty() ? "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg" : video[1]).put("id", id));
            }
            StubServer.reply(exchange, 200, "application/json", new JSONObject().put("rows", rows).toString());
        } catch (JSONException | URISyntaxException error) {
            throw new IOException(error);
        }
    }

    /** The youtube=1 form of the playlist download: every video of the list as M3U lines. */
    static void queue(HttpExchange exchange, String signature) throws IOException {
        StringBuilder body = new StringBuilder("#EXTM3U\n");
        for (String[] video : videos()) {
            body.append("#EXTINF:").append(video[0]).append(',').append(video[2]).append('\n').append(video[3]);
            if (video[3].startsWith("https://") && video[3].contains("/getlink/")) body.append(signature);
            body.append('\n');
        }
        StubServer.reply(exchange, 200, "audio/x-mpegurl; charset=utf-8", body.toString());
    }

    private static void page(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String video = query.get("yt");
        if (signature(query) == null || video == null || !video.matches("[A-Za-z0-9_-]{11}")) {
            StubServer.reply(exchange, 403, "text/plain", "not a signed video page");
            return;
        }
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", "<!doctype html><html><body style=\"margin:0;background:#000\">"
                + "<iframe id=\"v\" src=\"https://www.youtube.com/embed/" + video + "?autoplay=1&enablejsapi=1\" allow=\"autoplay; fullscreen\""
                + " style=\"border:0;width:100vw;height:100vh\"></iframe><script>"
                + "var f=document.getElementById('v'),t=0;"
                + "function send(m){f.contentWindow.postMessage(JSON.stringify(m),'*');}"
                + "window.calvezaSeek=function(s){send({event:'command',func:'seekTo',args:[Math.max(0,t+s),true]});};"
                + "addEventListener('message',function(e){try{var d=JSON.parse(e.data).info||{};"
                + "if(d.currentTime!=null)t=d.currentTime;if(d.playerState===1)console.log('CALVEZA_YT_PLAYING');}catch(x){}});"
                + "f.addEventListener('load',function(){send({event:'listening'});});"
                + "</script></body></html>");
    }
}
