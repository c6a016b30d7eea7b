/*
 * Stand-in for the playlist hosts (sources.example and the other hosts that a playlist URL names):
 * GET /lists/<name> answers the file <name> of the playlist folder (stubs/data/playlists: M3U and
 * JSON playlists) as it is on disk at that moment, or 404 when there is no such file.
 * Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class PlaylistStub {
    /** The folder whose files are served. */
    public static File folder = new File(StubServer.dir(), "data/playlists");

    private PlaylistStub() {
    }

    /** Registers /lists/ on the started servers; a second call leaves it as it is. */
    public static synchronized void register() {
        StubServer.route("/lists/", PlaylistStub::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            StubServer.reply(exchange, 404, "text/plain", "no such playlist");
            return;
        }
        String type = file.getName().endsWith(".json") ? "application/json" : "audio/x-mpegurl";
        StubServer.reply(exchange, 200, type + "; charset=utf-8", Files.readAllBytes(file.toPath()));
    }
}
