/*
 * Stand-in for the backend's highlight/karaoke playlist download, GET /getlink/iptv-download.php
 * ?id=highlight-test|karaoke-test&device&credential&exp&sig on the backend hosts: it answers the M3U
 * file <id>.m3u of stubs/data/highlight, signing each backend entry with the request's id, device,
 * credential, exp and sig, and refuses (403) a request that lacks one of them. Its entries'
 * /getlink/highlight-play.m3u8 answer the same HLS playlist as MovieStub's play links; the youtube=1 form of
 * the download goes to YoutubeStub. Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public final class HighlightStub {
    private HighlightStub() {
    }

    /** Registers the path on the started servers; a path already registered is left as it is. */
    public static synchronized void register() {
        StubServer.route("/getlink/iptv-download.php", HighlightStub::serve);
        StubServer.route("/getlink/highlight-play.m3u8", MovieStub::play);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String signature = YoutubeStub.signature(query);
        if (signature == null) {
            StubServer.reply(exchange, 403, "text/plain", "missing parameters");
            return;
        }
        if ("1".equals(query.get("youtube"))) {
            YoutubeStub.queue(exchange, signature);
            return;
        }
        File file = new File(StubServer.dir(), "data/highlight/" + new File(query.get("id")).getName() + ".m3u");
        if (!file.isFile()) {
            StubServer.reply(exchange, 404, "text/plain", "no such playlist");
            return;
        }
        StringBuilder body = new StringBuilder();
        for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
            body.append(line);
            if (line.startsWith("https://") && line.contains("/getlink/")) body.append(signature);
            body.append('\n');
        }
        StubServer.reply(exchange, 200, "audio/x-mpegurl; charset=utf-8", body.toString());
    }
}
