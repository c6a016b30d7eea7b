/*
 * Searches several movie sources, turns each source's JSON into uniform result rows, and resolves
 * a chosen row into a first HLS stream plus an optional episode list. Requests go through a
 * Transport (the default HTTP one accepts only three fixed hosts) and share a Cancel object, so
 * one call to cancel() can abort every open connection. A search for "all" runs six providers in
 * parallel and interleaves their rows. The paged episode walk in prepareMam keeps its progress in
 * a small static cache keyed by movie id and type, so a later call can resume an interrupted walk.
 */
package app.calveza.player;

import app.calveza.access.BackendFailover;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the seriesCache map; every public entry point is static and takes its
 * Transport and Cancel from the caller.
 */
public final class MovieSearchApi {
    /**
     * Base URLs of the three JSON APIs; the HTTP transport's Referer choice and prepareMam's embed
     * URL are built from these prefixes.
     */
    public static final String KK = "https://phimapi.com", MAM = "https://api.mamphim.site/api/v1", VS = "https://vsmov.com";

    /**
     * Shared cancellation token: any number of threads can register connections on it, and
     * cancel() aborts them all at once.
     */
    public static final class Cancel {
        public volatile boolean cancelled;
        private final ArrayList<HttpURLConnection> connections = new ArrayList<>();

        /**
         * Thread interruption counts as cancellation too, so pool.shutdownNow() in search stops
         * workers at their next check.
         */
        public void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Đã hủy");
        }

        /**
         * Checks before registering, so no connection is recorded once cancel() has run.
         */
        synchronized void add(HttpURLConnection connection) throws IOException {
            check();
            connections.add(connection);
        }

        synchronized void remove(HttpURLConnection connection) {
            connections.remove(connection);
        }

        /**
         * Disconnecting makes reads blocked in other threads fail; clearing the list leaves later
         * remove calls as no-ops.
         */
        public synchronized void cancel() {
            cancelled = true;
            for (HttpURLConnection connection : connections) connection.disconnect();
            connections.clear();
        }
    }

    /**
     * Returns the response body as text; tests or other callers can supply their own
     * implementation instead of HTTP.
     */
    public interface Transport {
        String get(String url, Cancel cancel) throws Exception;
    }

    public interface Progress {
        void update(String message);
    }

    /**
     * Raised for HTTP 403 and 429 so callers can tell a refusal from other failures, which are
     * plain IOExceptions.
     */
    public static final class Blocked extends IOException {
        public Blocked(int response) {
            super("Nguồn tạm từ chối yêu cầu (HTTP " + response + ")");
        }
    }

    /**
     * Default transport, opening connections through BackendFailover and reading at most 4,000,000
     * bytes per response.
     */
    public static final Transport HTTP = new Transport() {
        @Override
        public String get(String url, Cancel cancel) throws Exception {
            URI uri = new URI(url);
            // Only https URLs with no user info, no explicit port and one of the three API hosts
            // are fetched; anything else fails before a connection is opened.
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getPort() != -1 || (!"phimapi.com".equals(uri.getHost()) && !"api.mamphim.site".equals(uri.getHost()) && !"vsmov.com".equals(uri.getHost()))) throw new IOException("Địa chỉ API không hợp lệ");
            HttpURLConnection connection = (HttpURLConnection) BackendFailover.open(new URL(url));
            cancel.add(connection);
            try {
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(15000);
                // With redirects off, any 3xx answer falls through to the non-200 check below and
                // fails.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 CalveZaTV/1.0.3");
                connection.setRequestProperty("Referer", url.startsWith(MAM) ? "https://mamphim.space/" : url.startsWith(VS) ? "https://vsmov.com/" : "https://phimapi.com/");
                int response = connection.getResponseCode();
                // 429 has no constant in HttpURLConnection, so it is compared as a number.
                if (response == HttpURLConnection.HTTP_FORBIDDEN || response == 429) throw new Blocked(response);
                if (response != HttpURLConnection.HTTP_OK) throw new IOException("Nguồn trả HTTP " + response);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                try (InputStream input = connection.getInputStream()) {
                    for (int n; (n = input.read(buffer)) != -1; ) {
                        cancel.check();
                        // The size limit is tested before writing: with 3,995,000 bytes buffered
                        // and a read of 8,192 the total would pass 4,000,000, so the call fails
                        // without storing the chunk.
                        if (output.size() + n > 4_000_000) throw new IOException("Dữ liệu nguồn quá lớn");
                        output.write(buffer, 0, n);
                    }
                }
                cancel.check();
                return output.toString("UTF-8");
            } finally {
                // Runs on success and on failure, so the token never keeps a finished connection.
                cancel.remove(connection);
                connection.disconnect();
            }
        }
    };

    /**
     * One search hit; raw keeps the provider's whole item so the prepare methods can read fields
     * such as "type" later.
     */
    public static final class Row {
        public final String source, id, title, poster, language, year;
        public final JSONObject raw;

        public Row(String source, String id, String title, String poster, String language, String year, JSONObject raw) {
            this.source = source;
            this.id = id;
            this.title = title;
            this.poster = poster;
            this.language = language;
            this.year = year;
            this.raw = raw;
        }
    }

    /**
     * One page of results; more says whether a later page exists, and an empty error string means
     * no provider reported a failure.
     */
    public static final class Page {
        public final ArrayList<Row> rows = new ArrayList<>();
        public boolean more;
        public String error = "";
    }

    /**
     * Playback target: first is the first stream URL, and episodes stays empty for a single movie
     * or holds a URL or data URI listing every episode.
     */
    public static final class Prepared {
        public String title, poster, source, first;
        public String episodes = "";
    }

    /**
     * Progress of one prepareMam walk: season and number name the next episode to fetch (0 and 0
     * mean the first, unparameterised request), seen holds "season|number" keys already stored,
     * and touched drives expiry.
     */
    private static final class Series {
        final JSONArray episodes = new JSONArray();
        final HashSet<String> seen = new HashSet<>();
        int season = 0, number = 0;
        String first, server;
        long touched;
        boolean complete, isSeries;
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Builds the URL for the three JSON sources; "hihi" and "np" pass validation here but still
     * get the second source's URL, since search sends them elsewhere.
     */
    public static String searchUrl(String source, String query, int page) throws Exception {
        if (!source.equals("kk") && !source.equals("mam") && !source.equals("vs") && !source.equals("hihi") && !source.equals("np")) throw new IOException("Nguồn tìm kiếm không hợp lệ");
        String clean = query.trim();
        // The query is trimmed before the length check, so "  Avatar  " becomes "Avatar", while a
        // blank query or a page of 0 or above 10000 is rejected.
        if (clean.isEmpty() || clean.length() > 100 || page < 1 || page > 10000) throw new IOException("Nhập tên phim từ 1 đến 100 ký tự");
        if (source.equals("vs")) return "https://vsmov.com/api/tim-kiem?keyword=" + encode(clean) + "&page=" + page + "&limit=24";
        return (source.equals("kk") ? "https://phimapi.com/v1/api/tim-kiem?keyword=" + encode(clean) + "&page=" : "https://api.mamphim.site/api/v1/movies/filterV2?q=" + encode(clean) + "&exclude_status=Upcoming&page=") + page + "&limit=24";
    }

    /**
     * Accepts status true or "success"; items without a valid, unique id or a non-blank title are
     * dropped rather than failing the page.
     */
    public static Page parse(String source, String body, int requestedPage) throws Exception {
        JSONObject response = new JSONObject(body), data;
        Object status = response.opt("status");
        if (!Boolean.TRUE.equals(status) && !"success".equals(status)) throw new IOException("Nguồn chưa trả được kết quả");
        // The item list sits at the top level for "vs", under "data" for "kk" and under "result"
        // for the remaining source.
        data = source.equals("vs") ? response : response.getJSONObject(source.equals("kk") ? "data" : "result");
        JSONArray items = data.getJSONArray("items");
        Page page = new Page();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.optString(source.equals("mam") ? "public_id" : "slug", "");
            // Ids must be 1 to 250 letters, digits, underscores or hyphens, the same rule
            // descriptor and saved enforce; a repeated id keeps only its first row.
            if (!id.matches("[a-zA-Z0-9_-]{1,250}") || !seen.add(id)) continue;
            String title = item.optString(source.equals("mam") ? "title" : "name", "").trim();
            if (title.isEmpty()) continue;
            String poster = item.optString("poster_url", item.optString("thumb_url", ""));
            // A relative poster path gets the response's image domain or a fixed default, with
            // leading slashes removed: "/a.jpg" becomes domain + "/a.jpg".
            if (source.equals("kk") && !poster.isEmpty() && !poster.startsWith("http")) poster = data.optString("APP_DOMAIN_CDN_IMAGE", "https://phimimg.com") + "/" + poster.replaceFirst("^/+", "");
            if (source.equals("mam")) {
                JSONObject images = item.optJSONObject("images");
                JSONArray posters = images == null ? null : images.optJSONArray("posters");
                // For this source the first entry of images.posters overrides poster_url and
                // thumb_url.
                if (posters != null && posters.length() > 0) poster = posters.getJSONObject(0).optString("path", "");
            }
            page.rows.add(new Row(source, id, title, poster, item.optString("lang", ""), item.optString("year", ""), item));
        }
        if (source.equals("kk")) {
            JSONObject params = data.optJSONObject("params"), paging = params == null ? null : params.optJSONObject("pagination");
            if (paging == null) throw new IOException("Thiếu thông tin phân trang KKPhim");
            // With totalPages 5, requesting page 3 gives more = true and page 5 gives false; a
            // missing totalPages defaults to the requested page, so more is false.
            page.more = requestedPage < paging.optInt("totalPages", requestedPage);
        } else if (source.equals("vs")) page.more = requestedPage < response.getJSONObject("pagination").optInt("totalPages", requestedPage);
        else page.more = data.has("has_more") ? data.optBoolean("has_more", false) : requestedPage < data.optInt("totalPages", data.optInt("total_pages", requestedPage));
        return page;
    }

    /**
     * "hihi", "np" and "cobe" bypass the transport; any other single source is fetched and parsed
     * directly, and only "all" fans out.
     */
    public static Page search(String query, String source, int page, Cancel cancel, Transport transport) throws Exception {
        if (source.equals("hihi") || source.equals("np") || source.equals("cobe")) return extra(source, query, page, cancel);
        if (!source.equals("all")) return parse(source, transport.get(searchUrl(source, query, page), cancel), page);
        // Six threads for six providers, so each runs at once.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        ArrayList<Future<Page>> futures = new ArrayList<>();
        for (String provider : new String[]{"kk", "mam", "vs", "hihi", "np", "cobe"}) futures.add(pool.submit(new Callable<Page>() {
            @Override
            public Page call() {
                try {
                    return provider.equals("hihi") || provider.equals("np") || provider.equals("cobe") ? extra(provider, query, page, cancel) :
                            MovieSearchApi.parse(provider, transport.get(MovieSearchApi.searchUrl(provider, query, page), cancel), page);
                } catch (Exception exception) {
                    Page failed = new Page();
                    // Any provider's exception becomes an empty page with a labelled error, so one
                    // failing source does not fail the whole search.
                    failed.error = (provider.equals("kk") ? "KKPhim" : provider.equals("mam") ? "Mầm Phim" : provider.equals("hihi") ? "HiHiPhim" : provider.equals("np") ? "Nguồn Phim" : provider.equals("cobe") ? "Rạp phim 6" : "VSMOV") + ": " + exception.getMessage();
                    return failed;
                }
            }
        }));
        try {
            ArrayList<Page> parts = new ArrayList<>();
            Page merged = new Page();
            int maxRows = 0;
            for (Future<Page> future : futures) {
                // Each future gets up to 40 seconds; a timeout here is not caught and ends the
                // whole search.
                Page part = future.get(40, TimeUnit.SECONDS);
                parts.add(part);
                maxRows = Math.max(maxRows, part.rows.size());
                merged.more |= part.more;
                if (!part.error.isEmpty()) merged.error += (merged.error.isEmpty() ? "" : " · ") + part.error;
            }
            // Re-checks cancellation before merging, since workers swallow their own cancellation
            // exceptions into error pages.
            cancel.check();
            // Interleave results so each provider contributes one row per round.
            for (int r = 0; r < maxRows; r++) for (Page part : parts) if (r < part.rows.size()) merged.rows.add(part.rows.get(r));
            return merged;
        } finally {
            // Interrupts any worker still running, which its next Cancel.check turns into an
            // error.
            pool.shutdownNow();
        }
    }

    /**
     * hihi and np are searched directly first; a null from the direct search, and cobe always,
     * go through ExtraCloud.
     */
    private static Page extra(String source, String query, int page, Cancel cancel) throws Exception {
        Page direct = source.equals("cobe") ? null : DirectExtraSearch.search(source, query, page, cancel);
        return direct != null ? direct : ExtraCloud.search(source, query, page, cancel);
    }

    public static boolean hls(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null && uri.getPort() == -1 && uri.getPath().endsWith(".m3u8");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String descriptor(String source, String id, int type) {
        if (!source.matches("kk|mam|vs|hihi|np|cobe") || !id.matches("[a-zA-Z0-9_-]{1,250}") || type < 1 || type > 3) throw new IllegalArgumentException("Invalid saved movie");
        return "calveza-search://" + source + "/" + id + "?version=" + type;
    }

    /**
     * Parses three saved forms into {source, id, version} and returns null if none fits; each URI
     * attempt swallows its own errors so the next form is still tried.
     */
    public static String[] saved(String raw) {
        try {
            URI extra = new URI(raw == null ? "" : raw);
            // In this form the slug is URL-decoded but the provider is compared raw, and the
            // version is always "1".
            if ("https".equals(extra.getScheme()) && "free-test.worker.example".equals(extra.getHost()) && "/getlink/extra-episodes.php".equals(extra.getPath())) {
                String id = null, provider = null;
                for (String part : (extra.getRawQuery() == null ? "" : extra.getRawQuery()).split("&")) {
                    String[] pair = part.split("=", 2);
                    if (pair.length == 2) {
                        if (pair[0].equals("provider")) provider = pair[1];
                        if (pair[0].equals("slug")) id = URLDecoder.decode(pair[1], "UTF-8");
                    }
                }
                // The decoded slug must still satisfy the id rule, so an encoded slash or space
                // makes the entry invalid.
                if (provider != null && provider.matches("hihi|np|cobe") && id != null && id.matches("[a-zA-Z0-9_-]{1,250}")) return new String[]{provider, id, "1"};
            }
        } catch (Exception ignored) {
        }
        try {
            URI vsmov = new URI(raw == null ? "" : raw);
            if ("https".equals(vsmov.getScheme()) && "free-test.worker.example".equals(vsmov.getHost()) && "/getlink/vsmov-episodes.php".equals(vsmov.getPath())) {
                String id = null, version = "0";
                for (String part : (vsmov.getRawQuery() == null ? "" : vsmov.getRawQuery()).split("&")) {
                    String[] pair = part.split("=", 2);
                    if (pair.length == 2) {
                        if (pair[0].equals("slug")) id = URLDecoder.decode(pair[1], "UTF-8");
                        if (pair[0].equals("version")) version = pair[1];
                    }
                }
                // This form accepts version 0 as well, unlike the calveza-search form, which
                // accepts only 1 to 3.
                if (id != null && id.matches("[a-zA-Z0-9_-]{1,250}") && version.matches("[0123]")) return new String[]{"vs", id, version};
            }
        } catch (Exception ignored) {
        }
        // The whole string must match, so trailing text or a version outside 1 to 3 returns null.
        Matcher matcher = Pattern.compile("^calveza-search://(kk|mam|vs|hihi|np|cobe)/([a-zA-Z0-9_-]{1,250})\\?version=([123])$").matcher(raw == null ? "" : raw);
        return matcher.matches() ? new String[]{matcher.group(1), matcher.group(2), matcher.group(3)} : null;
    }

    /**
     * Type 3 and type 2 have their own labels; 1 and any other value get the subtitled label.
     */
    public static String language(int type) {
        return type == 3 ? "Lồng tiếng" : type == 2 ? "Thuyết minh" : "Vietsub";
    }

    /**
     * Checks the server name after MovieStore.normalize for the phrase that type needs; like
     * language, any type other than 2 or 3 is treated as subtitled.
     */
    public static boolean matches(String server, int type) {
        String normalized = MovieStore.normalize(server);
        return type == 3 ? normalized.contains("long tieng") : type == 2 ? normalized.contains("thuyet minh") : normalized.contains("vietsub") || normalized.contains("viet sub");
    }

    /**
     * Extracts the object literal assigned to "const data" in the page script; the lazy match ends
     * at the first "};" after it.
     */
    public static JSONObject playerData(String html) throws Exception {
        Matcher matcher = Pattern.compile("const data\\s*=\\s*(\\{.*?\\});", Pattern.DOTALL).matcher(html);
        if (!matcher.find()) throw new IOException("Không đọc được thông tin phát từ Mầm Phim");
        return new JSONObject(matcher.group(1));
    }

    /**
     * Walks the server groups in order and uses the first one whose name fits the type and holds
     * at least one valid HLS link; the title gets that server's name appended.
     */
    public static Prepared prepareKK(Row row, int type, Cancel cancel, Transport transport) throws Exception {
        JSONObject response = new JSONObject(transport.get("https://phimapi.com/phim/" + row.id, cancel));
        if (!response.optBoolean("status", false)) throw new IOException("Phim chưa có nguồn phát");
        JSONArray groups = response.getJSONArray("episodes");
        Prepared prepared = new Prepared();
        prepared.title = row.title;
        prepared.poster = row.poster;
        prepared.source = "kk";
        for (int group = 0; group < groups.length(); group++) {
            JSONObject item = groups.getJSONObject(group);
            String serverName = item.optString("server_name", "");
            // Groups for other language types are skipped, not rejected, so a matching group later
            // in the list can still be used.
            if (!matches(serverName, type)) continue;
            JSONArray data = item.getJSONArray("server_data");
            ArrayList<String> links = new ArrayList<>();
            for (int j = 0; j < data.length(); j++) {
                String candidate = data.getJSONObject(j).optString("link_m3u8", "");
                if (hls(candidate)) links.add(candidate);
            }
            if (links.isEmpty()) continue;
            prepared.title += " [" + serverName + "]";
            prepared.first = links.get(0);
            JSONObject movie = response.optJSONObject("movie");
            // An episode list is offered when the group holds more than one entry or either the
            // search row or the detail response says "series"; it points back at the same detail
            // URL.
            if (data.length() > 1 || row.raw.optString("type", "").equals("series") || movie != null && movie.optString("type", "").equals("series")) prepared.episodes = "https://phimapi.com/phim/" + row.id;
            return prepared;
        }
        throw new IOException("Nguồn chưa có bản " + language(type) + " phát được");
    }

    /**
     * Class-level lock guards the map, while each Series is locked separately by prepareMam, so
     * walks for different keys can run at once.
     */
    private static synchronized Series series(String key) {
        long now = System.currentTimeMillis();
        // Entries untouched for more than five minutes are dropped first, which abandons their
        // partial progress.
        for (Iterator<Series> values = seriesCache.values().iterator(); values.hasNext(); ) if (now - values.next().touched > 300_000) values.remove();
        Series cached = seriesCache.get(key);
        if (cached == null) {
            // At 12 entries the oldest-inserted key is evicted, since the map keeps insertion
            // order.
            if (seriesCache.size() >= 12) seriesCache.remove(seriesCache.keySet().iterator().next());
            cached = new Series();
            cached.touched = now;
            seriesCache.put(key, cached);
        }
        return cached;
    }

    /**
     * Follows the player page from episode to episode until no nextEpisode is given, collecting
     * each stream into a JSON list for the whole series.
     */
    public static Prepared prepareMam(Row row, int type, Cancel cancel, Transport transport, Progress progress) throws Exception {
        Series collected = series(row.id + "|" + type);
        long deadline = System.currentTimeMillis() + 240_000;
        // Holding the Series lock lets two callers for the same id and type share one walk instead
        // of fetching the same episodes twice.
        synchronized (collected) {
            // Follows nextEpisode links one by one; progress stays cached so a later call can resume.
            while (!collected.complete) {
                cancel.check();
                if (System.currentTimeMillis() > deadline) throw new IOException("Danh sách tập dài; hãy mở lại phim để tiếp tục tải");
                if (collected.episodes.length() >= 2000) throw new IOException("Phim vượt giới hạn 2.000 tập; không xuất danh sách bị cắt");
                // The key is for the episode about to be fetched; meeting it again means the
                // source sent the walk in a circle.
                String key = collected.season + "|" + collected.number;
                if (collected.seen.contains(key)) throw new IOException("Nguồn trả vòng lặp tập phim");
                // The first request has season 0 and sends no season or episode parameters; later
                // ones ask for the pair from the previous nextEpisode.
                String html = transport.get(MAM + "/player/embed?id=" + row.id + "&ver=" + type + (collected.season > 0 ? "&season=" + collected.season + "&episode=" + collected.number : ""), cancel);
                JSONObject data = playerData(html);
                JSONObject episode = data.getJSONObject("episode");
                String server = episode.optString("server", ""), url = episode.optString("link", "");
                collected.isSeries |= "series".equals(data.optString("typeMovie", "")) || !data.optBoolean("isSingleMovie", true);
                if (!matches(server, type) || !hls(url)) throw new IOException("Nguồn chưa có đúng bản " + language(type) + " cho tập này");
                // Takes the last digit run followed only by non-digits: "tap-12" and "tap-12-end"
                // both give 12, and a name without digits counts as episode 1.
                Matcher episodeNumberMatch = Pattern.compile("([0-9]+)(?:[^0-9]*)$").matcher(episode.optString("slug", episode.optString("name", "")));
                int episodeNumber = episodeNumberMatch.find() ? Integer.parseInt(episodeNumberMatch.group(1)) : 1;
                if (collected.number > 0 && episodeNumber != collected.number) throw new IOException("Nguồn trả nhầm số tập; đã dừng tải");
                Matcher seasonMatch = Pattern.compile("jw-season-label[^>]*data-number=\"([0-9]+)\"").matcher(html);
                // The page's season label is read only for the first request; after that the
                // requested season is trusted.
                int currentSeason = collected.season > 0 ? collected.season : seasonMatch.find() ? Integer.parseInt(seasonMatch.group(1)) : 1;
                JSONObject next = data.optJSONObject("nextEpisode");
                int nextSeason = 0, nextEpisode = 0;
                if (next != null) {
                    nextSeason = next.optInt("season_number", 0);
                    nextEpisode = next.optInt("episode", 0);
                    // The next pair must be positive, not already collected and not the current
                    // episode, which stops self-links and revisits early.
                    if (nextSeason < 1 || nextEpisode < 1 || collected.seen.contains(nextSeason + "|" + nextEpisode) || nextSeason == currentSeason && nextEpisode == episodeNumber) throw new IOException("Dữ liệu tập tiếp theo không hợp lệ");
                }
                collected.episodes.put(new JSONObject().put("name", "Phần " + currentSeason + " · Tập " + episodeNumber).put("server", server).put("url", url));
                collected.seen.add(key);
                if (collected.first == null) {
                    collected.first = url;
                    collected.server = server;
                }
                // Everything is stored before advancing, so if a later request fails, the next
                // call resumes from the episode after this one.
                collected.complete = next == null;
                collected.season = nextSeason;
                collected.number = nextEpisode;
                collected.touched = System.currentTimeMillis();
                if (progress != null) progress.update("Đang lấy danh sách tập: " + collected.episodes.length() + " tập · " + language(type));
            }
            Prepared prepared = new Prepared();
            prepared.title = row.title;
            prepared.poster = row.poster;
            prepared.source = "mam";
            prepared.first = collected.first;
            // The list is embedded as base64 JSON in a data URI, e.g. {"episodes":[{"name":"Phần 1
            // · Tập 1",…}]}, whenever the source marks a series, more than one episode was found,
            // or the row's type is 2.
            if (collected.isSeries || collected.episodes.length() > 1 || row.raw.optInt("type", 1) == 2) prepared.episodes = "data:application/json;base64," + javaBase64(new JSONObject().put("episodes", collected.episodes).toString().getBytes("UTF-8"));
            return prepared;
        }
    }

    /**
     * Standard base64 with "=" padding: each 3 bytes become 4 characters, so 4 bytes give 8
     * characters ending in "==".
     */
    private static String javaBase64(byte[] bytes) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes.length; i += 3) {
            int a = bytes[i] & 0xff, b = i + 1 < bytes.length ? bytes[i + 1] & 0xff : 0, c = i + 2 < bytes.length ? bytes[i + 2] & 0xff : 0;
            out.append(alphabet.charAt(a >> 2)).append(alphabet.charAt(((a & 3) << 4) | (b >> 4)));
            out.append(i + 1 < bytes.length ? alphabet.charAt(((b & 15) << 2) | (c >> 6)) : '=');
            out.append(i + 2 < bytes.length ? alphabet.charAt(c & 63) : '=');
        }
        return out.toString();
    }

    /**
     * Keyed by "id|type"; declared last, but only read at run time, by series().
     */
    private static final LinkedHashMap<String, Series> seriesCache = new LinkedHashMap<>();
}
