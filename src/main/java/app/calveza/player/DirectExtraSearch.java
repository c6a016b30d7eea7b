/*
 * Runs a keyword search against one of two fixed sources and turns the reply into a
 * MovieSearchApi.Page. search hands the built-in HTTP transport to attempt, which checks the
 * arguments, builds the request URL with url, fetches the body through the Transport and parses it
 * either as JSON (hihi) or by scanning HTML links (np). The HTTP transport follows redirects by
 * hand, checks every hop with allowed, and shares one 8-second budget across all hops and the body
 * read. After a fetch or parse failure, attempt calls cancel.check(), rethrows if the current
 * thread is interrupted, and otherwise returns null.
 */
package app.calveza.player;

import app.calveza.access.BackendFailover;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DirectExtraSearch {
    /**
     * attempt accepts any Transport, so a caller can supply the body for a URL in place of the
     * network.
     */
    public interface Transport {
        String get(String url, MovieSearchApi.Cancel cancel) throws Exception;
    }

    private static final Transport HTTP = new Transport() {
        public String get(String url, MovieSearchApi.Cancel cancel) throws Exception {
            // One deadline covers every hop and the read; if the first hop used 5 s, the next gets
            // at most about 3000 ms to connect and to read.
            long end = System.currentTimeMillis() + 8000;
            URL next = new URL(url);
            // At most three requests are made; each redirect uses one, so a chain that needs a
            // fourth ends in search_redirect_limit.
            for (int a = 0; a < 3; a++) {
                cancel.check();
                // allowed is checked again on each hop, so a redirect to another host, scheme or
                // explicit port fails instead of being followed.
                if (!allowed(next) || System.currentTimeMillis() >= end) throw new IOException("search_budget");
                // The connection is registered with cancel here, and the finally below removes and
                // disconnects it on every exit path.
                HttpURLConnection c = (HttpURLConnection) BackendFailover.open(next); cancel.add(c);
                try {
                    // wait is kept at 1 or more because a timeout of zero means no timeout in
                    // HttpURLConnection.
                    int wait = (int) Math.max(1, end - System.currentTimeMillis());
                    c.setConnectTimeout(Math.min(3000, wait)); c.setReadTimeout(Math.min(4000, wait));
                    // Automatic redirects are off so that each Location target passes through
                    // allowed before it is opened.
                    c.setInstanceFollowRedirects(false); c.setRequestProperty("User-Agent", "Mozilla/5.0");
                    c.setRequestProperty("Referer", next.getProtocol() + "://" + next.getHost() + "/");
                    int code = c.getResponseCode();
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        String location = c.getHeaderField("Location");
                        // Location resolves against the current URL, so a relative value such as
                        // "/x" stays on the current host.
                        if (location == null) throw new IOException("search_redirect"); next = new URL(next, location); continue;
                    }
                    if (code != HttpURLConnection.HTTP_OK) throw new IOException("search_http_" + code);
                    InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try { byte[] b = new byte[8192]; int n; while ((n = in.read(b)) != -1) {
                        // The read fails on the deadline or before writing a chunk that would take
                        // the body past 3,000,000 bytes.
                        cancel.check(); if (System.currentTimeMillis() > end || out.size() + n > 3_000_000) throw new IOException("search_budget");
                        out.write(b, 0, n); }
                    } finally { in.close(); } return out.toString("UTF-8");
                } finally { cancel.remove(c); c.disconnect(); }
            } throw new IOException("search_redirect_limit");
        }
    };

    public static MovieSearchApi.Page search(String source, String query, int page,
            MovieSearchApi.Cancel cancel) throws Exception { return attempt(source, query, page, cancel, HTTP); }

    public static MovieSearchApi.Page attempt(String source, String query, int page,
            MovieSearchApi.Cancel cancel, Transport transport) throws Exception {
        // Source must be exactly "hihi" or "np" (matches tests the whole string), the trimmed
        // query non-empty, the raw query at most 100 chars and page 1 to 1000; these checks sit
        // outside the try, so they throw instead of returning null.
        cancel.check(); if (!source.matches("hihi|np") || query.trim().isEmpty() || query.length() > 100 || page < 1 || page > 1000)
            throw new IOException("Tìm kiếm không hợp lệ");
        try { String body = transport.get(url(source, query, page), cancel); cancel.check();
            return source.equals("hihi") ? hihi(body) : np(body, page);
        } catch (Exception e) { cancel.check(); if (Thread.currentThread().isInterrupted()) throw e; return null; }
    }

    public static String url(String source, String query, int page) throws Exception {
        // The trimmed query is form-encoded as UTF-8, so spaces become "+"; query " a b " with
        // page 2 ends in "a+b&page=2".
        return (source.equals("hihi") ? "https://hihiphim.com/baseapi/api/v1/movies/search?keyword="
                : "https://nguonphime.site/tim-kiem.html?q=") + URLEncoder.encode(query.trim(), "UTF-8") + "&page=" + page;
    }

    private static MovieSearchApi.Page hihi(String body) throws Exception {
        // The body must be a JSON object with a "result" array; if it is not, the thrown error
        // reaches attempt's catch.
        JSONArray rows = new JSONObject(body).getJSONArray("result"); MovieSearchApi.Page p = new MovieSearchApi.Page();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) { JSONObject m = rows.getJSONObject(i); String slug = m.optString("slug", "");
            // A row needs a slug of 1 to 240 word characters or hyphens, seen for the first time,
            // and a non-blank name; thumbnail falls back to poster.
            if (!slug.matches("[\\w-]{1,240}") || !seen.add(slug)) continue; String title = m.optString("name", "").trim();
            if (title.isEmpty()) continue; p.rows.add(new MovieSearchApi.Row("hihi", slug, title,
                    image(m.optString("thumbnail", m.optString("poster", "")), "https://hihiphim.com"),
                    m.optString("language", ""), m.optString("publish_year", ""), m)); }
        // A non-empty result in which no row survives is treated as a format change; an empty
        // result yields an empty page.
        if (rows.length() > 0 && p.rows.isEmpty()) throw new IOException("search_schema");
        return p;
    }

    private static MovieSearchApi.Page np(String html, int page) throws Exception {
        // A page containing either marker text, or longer than 3,000,000 chars, is rejected before
        // any parsing.
        if (html.contains("NP Checker") || html.contains("Just a moment") || html.length() > 3_000_000) throw new IOException("search_not_ready");
        // Scanning starts at the first "list-file-inpage" marker when it exists, otherwise at the
        // start of the page.
        int list = html.indexOf("list-file-inpage"); String region = list >= 0 ? html.substring(list) : html;
        MovieSearchApi.Page p = new MovieSearchApi.Page(); HashSet<String> seen = new HashSet<>();
        // Each lazy match is one anchor element with its inner markup; the loop stops once 100
        // rows are kept.
        Matcher links = Pattern.compile("<a\\b[^>]*>[\\s\\S]*?</a>", Pattern.CASE_INSENSITIVE).matcher(region);
        while (links.find()) { if (p.rows.size() >= 100) break; String block = links.group(); Map<String,String> a = attrs(block); String href = a.get("href");
            // Relative hrefs resolve against the source host; links that cannot be resolved or
            // leave that https host are dropped.
            if (href == null) continue; URI link; try { link = new URI("https://nguonphime.site").resolve(href); } catch (Exception e) { continue; } if (!"https".equals(link.getScheme()) || !"nguonphime.site".equals(link.getHost())) continue;
            // Only paths of the form /name-f123.html count; "/abc-xyz-f42.html" gives slug
            // "abc-xyz-f42", and a repeated slug is skipped.
            Matcher slug = Pattern.compile("^/([\\w-]+-f[0-9]+)\\.html$").matcher(link.getPath()); if (!slug.matches() || slug.group(1).length() > 240 || !seen.add(slug.group(1))) continue;
            // The first img inside the anchor supplies alt text and poster candidates; with no img
            // an empty map is used.
            Matcher img = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(block); Map<String,String> m = img.find() ? attrs(img.group()) : new HashMap<String,String>();
            // The title falls back from the anchor title to img alt to the slug with hyphens as
            // spaces; the poster prefers data-src, then data-original, then src.
            String title = first(a.get("title"), m.get("alt"), slug.group(1).replace('-', ' ')); String poster = image(first(m.get("data-src"), m.get("data-original"), m.get("src"), ""), "https://nguonphime.site");
            JSONObject raw = new JSONObject().put("slug", slug.group(1)).put("name", title).put("poster", poster);
            p.rows.add(new MovieSearchApi.Row("np", slug.group(1), title, poster, "", "", raw)); }
        if (p.rows.isEmpty()) throw new IOException("search_empty_or_changed");
        // more checks the whole page, not only region, for the next page number followed by &, "
        // or '; on page 2, "page=3&" matches but "page=31" does not.
        p.more = Pattern.compile("page=" + (page + 1) + "(?:[&\"'])").matcher(html).find(); return p;
    }

    private static Map<String,String> attrs(String tag) { HashMap<String,String> out = new HashMap<>();
        // Only quoted values are read; names are lowercased and a later duplicate attribute
        // overwrites an earlier one.
        Matcher m = Pattern.compile("([\\w-]+)\\s*=\\s*[\"']([^\"']*)[\"']").matcher(tag);
        while (m.find()) out.put(m.group(1).toLowerCase(Locale.ROOT), decode(m.group(2))); return out; }
    /**
     * "&#65;" and "&#x41;" both become "A"; a reference with an invalid code point stays as
     * written.
     */
    private static String decode(String text) { Matcher m = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);").matcher(text);
        // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference by
        // appendReplacement.
        StringBuffer out = new StringBuffer(); while (m.find()) { String value = m.group(); try { String v = m.group(1);
            value = new String(Character.toChars(Integer.parseInt(v.startsWith("x") ? v.substring(1) : v,
                    v.startsWith("x") ? 16 : 10))); } catch (Exception ignored) {} m.appendReplacement(out, Matcher.quoteReplacement(value)); }
        // &amp; is replaced last, so "&amp;quot;" ends as "&quot;", not a quote.
        m.appendTail(out); return out.toString().replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&amp;", "&"); }
    /**
     * Returns the first non-null, non-empty value, or "" when there is none.
     */
    private static String first(String... values) { for (String value : values) if (value != null && !value.isEmpty()) return value; return ""; }
    /**
     * A relative path resolves against base, while a protocol-relative or absolute URL keeps its
     * own host; the result is "" unless raw is non-empty, https, has a host and no user info.
     */
    private static String image(String raw, String base) { try { URI u = new URI(base).resolve(raw);
        return raw.isEmpty() || !"https".equals(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null ? "" : u.toString(); } catch (Exception e) { return ""; } }
    /**
     * getPort() is -1 only when no port is written, so even an explicit ":443" is refused.
     */
    private static boolean allowed(URL u) { return "https".equals(u.getProtocol()) && u.getUserInfo() == null && u.getPort() == -1
            && ("hihiphim.com".equals(u.getHost()) || "nguonphime.site".equals(u.getHost())); }
}
