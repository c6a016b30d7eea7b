/*
 * Stand-in for the movie sites and backend movie endpoints that the app's movie search calls:
 * the movie APIs of phimapi.com (KKPhim search and details), api.mamphim.site (search and the
 * episode player page), vsmov.com (search), hihiphim.com and nguonphime.site (direct search), and
 * the backend's /getlink/extra-search.php, /getlink/extra-movie.php and /getlink/vsmov-movie.php,
 * and its play links /getlink/extra-play.m3u8 and /getlink/vsmov-play.m3u8 (the HLS playlist of
 * stubs/data/streams/live.m3u8, its segments named at /streams/ on the same host).
 * It searches the catalog file stubs/data/movies/catalog.json by keyword (accents and case ignored)
 * with paging, and answers details and episode lists in the fields the app reads. Not part of the app.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MovieStub {
    private MovieStub() {
    }

    /** Registers the paths on the started servers; a path already registered is left as it is. */
    public static synchronized void register() {
        StubServer.route("/v1/api/tim-kiem", MovieStub::kkSearch);
        StubServer.route("/phim/", MovieStub::kkDetail);
        StubServer.route("/api/v1/movies/filterV2", MovieStub::mamSearch);
        StubServer.route("/api/v1/player/embed", MovieStub::mamEmbed);
        StubServer.route("/api/tim-kiem", MovieStub::vsSearch);
        StubServer.route("/baseapi/api/v1/movies/search", MovieStub::hihiSearch);
        StubServer.route("/tim-kiem.html", MovieStub::npSearch);
        StubServer.route("/getlink/extra-search.php", MovieStub::extraSearch);
        StubServer.route("/getlink/extra-movie.php", MovieStub::extraMovie);
        StubServer.route("/getlink/vsmov-movie.php", MovieStub::vsMovie);
        StubServer.route("/getlink/extra-play.m3u8", MovieStub::play);
        StubServer.route("/getlink/vsmov-play.m3u8", MovieStub::play);
    }

    /** One page of the catalog's movies of a source whose name holds the keyword. */
    private static final class Result {
        final List<JsonObject> items = new ArrayList<>();
        int totalPages;
        boolean more;
    }

    private static JsonObject catalog() throws IOException {
        File file = new File(StubServer.dir(), "data/movies/catalog.json");
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String fold(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .replace('đ', 'd').replace('Đ', 'D').toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception error) {
            return fallback;
        }
    }

    private static JsonObject movie(String source, String slug) throws IOException {
        for (JsonElement item : catalog().getAsJsonArray("movies")) {
            JsonObject movie = item.getAsJsonObject();
            if (movie.get("source").getAsString().equals(source) && movie.get("slug").getAsString().equals(slug)) return movie;
        }
        return null;
    }

    private static Result find(String source, String keyword, int page, int limit) throws IOException {
        JsonObject catalog = catalog();
        int size = Math.max(1, Math.min(limit, catalog.get("pageSize").getAsInt()));
        List<JsonObject> hits = new ArrayList<>();
        String wanted = fold(keyword);
        for (JsonElement item : catalog.getAsJsonArray("movies")) {
            JsonObject movie = item.getAsJsonObject();
            if (movie.get("source").getAsString().equals(source) && !wanted.isEmpty()
                    && fold(movie.get("name").getAsString()).contains(wanted)) hits.add(movie);
        }
        Result result = new Result();
        result.totalPages = Math.max(1, (hits.size() + size - 1) / size);
        for (int i = (page - 1) * size; i >= 0 && i < hits.size() && i < page * size; i++) result.items.add(hits.get(i));
        result.more = page < result.totalPages;
        return result;
    }

    private static Result find(HttpExchange exchange, String source, String keywordName) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        return find(source, query.getOrDefault(keywordName, ""), number(query.get("page"), 1),
                number(query.get("limit"), Integer.MAX_VALUE));
    }

    /** 1 Vietsub, 2 Thuyết minh, 3 Lồng tiếng; 0 takes every server. */
    private static boolean version(String server, int version) {
        String name = fold(server);
        if (version == 3) return name.contains("long tieng");
        if (version == 2) return name.contains("thuyet minh");
        if (version == 1) return name.contains("vietsub") || name.contains("viet sub");
        return true;
    }

    private static void json(HttpExchange exchange, int status, JsonObject body) throws IOException {
        StubServer.reply(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    private static JsonObject summary(JsonObject movie, String id, String title, String poster) {
        JsonObject item = new JsonObject();
        item.addProperty(id, movie.get("slug").getAsString());
        item.addProperty(title, movie.get("name").getAsString());
        item.addProperty(poster, movie.get("poster").getAsString());
        item.addProperty("lang", movie.get("lang").getAsString());
        item.addProperty("year", movie.get("year").getAsString());
        return item;
    }

    private static JsonObject pagination(Result result, int page) {
        JsonObject paging = new JsonObject();
        paging.addProperty("totalPages", result.totalPages);
        paging.addProperty("currentPage", page);
        return paging;
    }

    private static void kkSearch(HttpExchange exchange) throws IOException {
        Result result = find(exchange, "kk", "keyword");
        JsonArray items = new JsonArray();
        for (JsonObject movie : result.items) {
            JsonObject item = summary(movie, "slug", "name", "poster_url");
            item.addProperty("type", movie.get("type").getAsString());
            items.add(item);
        }
        JsonObject params = new JsonObject();
        params.add("pagination", pagination(result, number(StubServer.query(exchange).get("page"), 1)));
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.add("params", params);
        data.addProperty("APP_DOMAIN_CDN_IMAGE", "https://phimimg.com");
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        body.add("data", data);
        json(exchange, 200, body);
    }

    private static void kkDetail(HttpExchange exchange) throws IOException {
        String slug = exchange.getRequestURI().getPath().substring("/phim/".length());
        JsonObject movie = movie("kk", slug);
        JsonObject body = new JsonObject();
        body.addProperty("status", movie != null);
        if (movie == null) {
            body.addProperty("msg", "Movie not found");
            json(exchange, 200, body);
            return;
        }
        JsonObject about = new JsonObject();
        about.addProperty("slug", slug);
        about.addProperty("name", movie.get("name").getAsString());
        about.addProperty("type", movie.get("type").getAsString());
        body.add("movie", about);
        JsonArray servers = new JsonArray();
        for (JsonElement element : movie.getAsJsonArray("servers")) {
            JsonObject server = element.getAsJsonObject();
            JsonArray data = new JsonArray();
            for (JsonElement episode : server.getAsJsonArray("episodes")) {
                JsonObject item = new JsonObject();
                item.addProperty("name", episode.getAsJsonObject().get("name").getAsString());
                item.addProperty("link_m3u8", episode.getAsJsonObject().get("url").getAsString());
                data.add(item);
            }
            JsonObject group = new JsonObject();
            group.addProperty("server_name", server.get("server").getAsString());
            group.add("server_data", data);
            servers.add(group);
        }
        body.add("episodes", servers);
        json(exchange, 200, body);
    }

    private static void mamSearch(HttpExchange exchange) throws IOException {
        Result result = find(exchange, "mam", "q");
        JsonArray items = new JsonArray();
        for (JsonObject movie : result.items) {
            JsonObject item = summary(movie, "public_id", "title", "poster_url");
            item.addProperty("type", "series".equals(movie.get("type").getAsString()) ? 2 : 1);
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("has_more", result.more);
        JsonObject body = new JsonObject();
        body.addProperty("status", true);
        body.add("result", data);
        json(exchange, 200, body);
    }

    /**
     * The player page of one episode: the first episode of the version's server, or season/episode
     * when asked, with the next one in nextEpisode (null at the end).
     */
    private static void mamEmbed(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        JsonObject movie = movie("mam", query.getOrDefault("id", ""));
        int version = number(query.get("ver"), 1);
        JsonObject server = null;
        if (movie != null) for (JsonElement element : movie.getAsJsonArray("servers")) {
            if (server == null && version(element.getAsJsonObject().get("server").getAsString(), version)) server = element.getAsJsonObject();
        }
        if (server == null) {
            StubServer.reply(exchange, 404, "text/html; charset=utf-8", "<html><body>Không tìm thấy phim</body></html>");
            return;
        }
        JsonArray episodes = server.getAsJsonArray("episodes");
        int season = number(query.get("season"), 0), wanted = number(query.get("episode"), 0), index = -1;
        for (int i = 0; i < episodes.size() && index < 0; i++) {
            JsonObject episode = episodes.get(i).getAsJsonObject();
            int episodeSeason = episode.has("season") ? episode.get("season").getAsInt() : 1;
            if (season == 0 || season == episodeSeason && wanted == number(episode.get("name").getAsString(), -1)) index = i;
        }
        if (index < 0) {
            StubServer.reply(exchange, 404, "text/html; charset=utf-8", "<html><body>Không tìm thấy tập</body></html>");
            return;
        }
        JsonObject episode = episodes.get(index).getAsJsonObject();
        int episodeSeason = episode.has("season") ? episode.get("season").getAsInt() : 1;
        JsonObject current = new JsonObject();
        current.addProperty("server", server.get("server").getAsString());
        current.addProperty("link", episode.get("url").getAsString());
        current.addProperty("slug", "tap-" + episode.get("name").getAsString());
        current.addProperty("name", "Tập " + episode.get("name").getAsString());
        JsonObject data = new JsonObject();
        data.add("episode", current);
        boolean series = "series".equals(movie.get("type").getAsString());
        data.addProperty("typeMovie", series ? "series" : "single");
        data.addProperty("isSingleMovie", !series);
        if (index + 1 < episodes.size()) {
            JsonObject following = episodes.get(index + 1).getAsJsonObject();
            JsonObject next = new JsonObject();
            next.addProperty("season_number", following.has("season") ? following.get("season").getAsInt() : 1);
            next.addProperty("episode", number(following.get("name").getAsString(), 0));
            data.add("nextEpisode", next);
        } else {
            data.add("nextEpisode", JsonNull.INSTANCE);
        }
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", "<html><body><div class=\"jw-season-label\" data-number=\""
                + episodeSeason + "\">Phần " + episodeSeason + "</div><script>const data = " + data + ";</script></body></html>");
    }

    private static void vsSearch(HttpExchange exchange) throws IOException {
        Result result = find(exchange, "vs", "keyword");
        JsonArray items = new JsonArray();
        for (JsonObject movie : result.items) items.add(summary(movie, "slug", "name", "poster_url"));
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        body.add("items", items);
        body.add("pagination", pagination(result, number(StubServer.query(exchange).get("page"), 1)));
        json(exchange, 200, body);
    }

    private static void hihiSearch(HttpExchange exchange) throws IOException {
        Result result = find(exchange, "hihi", "keyword");
        JsonArray rows = new JsonArray();
        for (JsonObject movie : result.items) {
            JsonObject row = new JsonObject();
            row.addProperty("slug", movie.get("slug").getAsString());
            row.addProperty("name", movie.get("name").getAsString());
            row.addProperty("thumbnail", movie.get("poster").getAsString());
            row.addProperty("language", movie.get("lang").getAsString());
            row.addProperty("publish_year", movie.get("year").getAsString());
            rows.add(row);
        }
        JsonObject body = new JsonObject();
        body.add("result", rows);
        json(exchange, 200, body);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void npSearch(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String keyword = query.getOrDefault("q", "");
        int page = number(query.get("page"), 1);
        Result result = find("np", keyword, page, Integer.MAX_VALUE);
        StringBuilder html = new StringBuilder("<html><head><title>Tìm kiếm</title></head><body><div class=\"list-file-inpage\">");
        for (JsonObject movie : result.items) {
            String name = escape(movie.get("name").getAsString());
            html.append("<a href=\"/").append(movie.get("slug").getAsString()).append(".html\" title=\"").append(name)
                    .append("\"><img data-src=\"").append(escape(movie.get("poster").getAsString())).append("\" alt=\"")
                    .append(name).append("\"></a>");
        }
        if (result.items.isEmpty()) html.append("<p>Không có kết quả</p>");
        html.append("</div>");
        if (result.more) {
            html.append("<a class=\"next\" href=\"/tim-kiem.html?q=").append(URLEncoder.encode(keyword, "UTF-8"))
                    .append("&page=").append(page + 1).append("\">Sau</a>");
        }
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    /** The backend answers only requests that carry the device and access token headers. */
    private static boolean signed(HttpExchange exchange) throws IOException {
        String device = exchange.getRequestHeaders().getFirst("X-Device");
        String token = exchange.getRequestHeaders().getFirst("X-Access-Token");
        if (device != null && !device.isEmpty() && token != null && !token.isEmpty()) return true;
        JsonObject body = new JsonObject();
        body.addProperty("error", "forbidden");
        json(exchange, 403, body);
        return false;
    }

    private static void extraSearch(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) return;
        Result result = find(exchange, StubServer.query(exchange).getOrDefault("provider", ""), "q");
        JsonArray items = new JsonArray();
        for (JsonObject movie : result.items) items.add(summary(movie, "slug", "name", "poster"));
        JsonObject body = new JsonObject();
        body.add("items", items);
        body.addProperty("more", result.more);
        json(exchange, 200, body);
    }

    /** title, poster, first and the episodes {name, server, url} of the version's servers. */
    private static void details(HttpExchange exchange, JsonObject movie, int version) throws IOException {
        JsonArray episodes = new JsonArray();
        if (movie != null) for (JsonElement element : movie.getAsJsonArray("servers")) {
            JsonObject server = element.getAsJsonObject();
            if (!version(server.get("server").getAsString(), version)) continue;
            for (JsonElement item : server.getAsJsonArray("episodes")) {
                JsonObject episode = new JsonObject();
                episode.addProperty("name", "Tập " + item.getAsJsonObject().get("name").getAsString());
                episode.addProperty("server", server.get("server").getAsString());
                episode.addProperty("url", item.getAsJsonObject().get("url").getAsString());
                episodes.add(episode);
            }
        }
        if (episodes.size() == 0) {
            JsonObject body = new JsonObject();
            body.addProperty("error", "not_found");
            json(exchange, 404, body);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("title", movie.get("name").getAsString());
        body.addProperty("poster", movie.get("poster").getAsString());
        body.addProperty("first", episodes.get(0).getAsJsonObject().get("url").getAsString());
        body.add("episodes", episodes);
        json(exchange, 200, body);
    }

    private static void extraMovie(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) return;
        Map<String, String> query = StubServer.query(exchange);
        details(exchange, movie(query.getOrDefault("provider", ""), query.getOrDefault("slug", "")), 0);
    }

    private static void vsMovie(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) return;
        Map<String, String> query = StubServer.query(exchange);
        details(exchange, movie("vs", query.getOrDefault("slug", "")), number(query.get("version"), 0));
    }

    static void play(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        StringBuilder body = new StringBuilder();
        for (String line : new String(Files.readAllBytes(new File(StubServer.dir(), "data/streams/live.m3u8").toPath()),
                StandardCharsets.UTF_8).split("\r?\n")) {
            body.append(line.isEmpty() || line.startsWith("#") ? line : "https://" + host + "/streams/" + line).append('\n');
        }
        StubServer.reply(exchange, 200, "application/vnd.apple.mpegurl", body.toString());
    }
}
