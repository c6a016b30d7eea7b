/*
 * Keeps a local library of movie records in memory, keyed by a string id and backed by JSON, that
 * tracks watch history and favorites and can be loaded from and saved back to a versioned JSON
 * string. Static helpers turn a title and URL into a source tag and a record id, which the
 * instance methods then use as keys. Every change to the records, and the initial load, ends with
 * a prune that caps history and favorites and drops records that are in neither. The public
 * instance methods are synchronized on the store.
 */
package app.calveza.player;

import android.util.Base64;

import java.net.URI;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MovieStore {
  public static final int HISTORY_LIMIT = 30;
  public static final int FAVORITES_LIMIT = 30;
  /**
   * Insertion-ordered, so json() writes records in the order they were first added; a later
   * duplicate id replaces the value but keeps the earlier position.
   */
  private final LinkedHashMap<String, JSONObject> records = new LinkedHashMap<>();

  public MovieStore(String json) throws JSONException {
    // A null or empty string gives an empty store rather than an error.
    if (json == null || json.length() == 0) return;
    JSONObject root = new JSONObject(json);
    if (root.optInt("version", 0) != 1) throw new JSONException("Unsupported library version");
    JSONArray array = root.getJSONArray("movies");
    if (array.length() > 400) {
      throw new JSONException("Too many local records");
    }
    for (int index = 0; index < array.length(); index++) {
      JSONObject object = array.getJSONObject(index);
      String id = object.getString("id");
      // A record with no "id" key makes getString throw, while an empty id is silently skipped.
      if (!id.isEmpty()) records.put(id, object);
    }
    prune();
  }

  /**
   * For example, " Đà  Lạt " becomes "da lat": NFD splits off the accents, which are then
   * stripped, and đ is mapped by hand because it has no decomposed form.
   */
  public static String normalize(String title) {
    if (title == null) return "";
    return Normalizer.normalize(title, Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "").replace('đ', 'd').replace('Đ', 'D')
        .toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
  }

  public static String source(String title, String url) {
    try {
      // An unparsable URL throws here and falls through to the title and path checks below.
      String query = new URI(url == null ? "" : url).getRawQuery();
      if (query != null) for (String part : query.split("&")) {
        if (part.equals("id=movie-hihi-test")) return "hihi";
        if (part.equals("id=movie-np-test")) return "np";
        if (part.equals("id=movie-cobe-test")) return "cobe";
        if (part.equals("id=movie-vsmov-test")) return "vs";
        if (part.equals("id=movie-kk-test")) return "kk";
        if (part.equals("id=movie-mam-test")) return "mam";
      }
    } catch (Exception ignored) {
    }
    // The title key keeps only lowercase letters and digits, so "KK Phim" still matches "kkphim".
    String key = normalize(title).replaceAll("[^a-z0-9]", "");
    if (key.contains("vsmov")) return "vs";
    if (key.contains("kkphim")) return "kk";
    if (key.contains("mamphim")) return "mam";
    String path = url == null ? "" : url.toLowerCase(Locale.ROOT).split("[?#]", 2)[0];
    if (path.endsWith("/mv.m3u")) return "kk";
    if (path.endsWith("/mp.m3u")) return "mam";
    return "";
  }

  public static String id(String source, String title, String snapshot) {
    if (("hihi".equals(source) || "np".equals(source) || "cobe".equals(source)) && snapshot != null) {
      // Only used when the returned source matches this one; parts[1] becomes the id.
      String[] parts = MovieSearchApi.saved(snapshot);
      if (parts != null && source.equals(parts[0])) {
        return source + "|" + parts[1];
      }
      if (snapshot.startsWith("data:application/json;base64,")) {
        try {
          JSONObject saved = new JSONObject(new String(Base64.decode(
              snapshot.substring(29), Base64.DEFAULT), "UTF-8"));
          if (source.equals(saved.optString("movie_source"))) {
            return source + "|" + saved.getString("movie_id");
          }
        } catch (Exception ignored) {
        }
      }
    }
    if ("vs".equals(source) && snapshot != null) {
      String[] saved = MovieSearchApi.saved(snapshot);
      if (saved != null && "vs".equals(saved[0])) return "vs|" + saved[1];
    }
    String slug = ("kk".equals(source) && snapshot != null
        && snapshot.matches("https://phimapi\\.com/phim/[a-zA-Z0-9_-]+"))
        ? snapshot.substring(snapshot.lastIndexOf('/') + 1) + "|" : "";
    return source + "|" + slug + normalize(title);
  }

  /**
   * Creates and stores an empty record on demand, so callers must prune afterwards or it may
   * linger.
   */
  private JSONObject row(String id) throws JSONException {
    JSONObject object = records.get(id);
    if (object == null) {
      object = new JSONObject().put("id", id);
      records.put(id, object);
    }
    return object;
  }

  public synchronized boolean favorite(String id) {
    JSONObject object = records.get(id);
    return object != null && object.optBoolean("favorite", false);
  }

  public synchronized void toggle(String id, String title, String snapshot, long at) throws JSONException {
    JSONObject object = row(id);
    boolean favorite = !object.optBoolean("favorite", false);
    // Turning a favorite off zeroes favoriteAt, and the following prune deletes the record if it
    // has no watch history.
    object.put("title", title).put("favorite", favorite).put("favoriteAt", favorite ? at : 0);
    if (snapshot != null && !snapshot.isEmpty()) object.put("snapshot", snapshot);
    prune();
  }

  public synchronized void watched(String id, String title, String snapshot, String episode, long at)
      throws JSONException {
    JSONObject object = row(id);
    object.put("title", title).put("watchedAt", at).put("episode", episode == null ? "" : episode);
    if (snapshot != null && !snapshot.isEmpty()) object.put("snapshot", snapshot);
    prune();
  }

  public synchronized String lastEpisode(String id) {
    JSONObject object = records.get(id);
    return object == null ? "" : object.optString("episode", "");
  }

  /**
   * Returns the stored objects themselves, newest first; ties keep map order because
   * Collections.sort is stable.
   */
  public synchronized ArrayList<JSONObject> list(final boolean favorites) {
    ArrayList<JSONObject> result = new ArrayList<>();
    for (JSONObject object : records.values()) {
      if (favorites ? object.optBoolean("favorite", false)
          : object.optLong("watchedAt", 0) > 0) result.add(object);
    }
    Collections.sort(result, new Comparator<JSONObject>() {
      @Override public int compare(JSONObject left, JSONObject right) {
        long a = left.optLong(favorites ? "favoriteAt" : "watchedAt", 0);
        long b = right.optLong(favorites ? "favoriteAt" : "watchedAt", 0);
        return a == b ? 0 : a > b ? -1 : 1;
      }
    });
    return result;
  }

  private void prune() throws JSONException {
    ArrayList<JSONObject> history = list(false);
    ArrayList<JSONObject> favorites = list(true);
    // Records past the 30 newest lose their history fields, so the removal loop below deletes them
    // unless they are favorites.
    for (int index = HISTORY_LIMIT; index < history.size(); index++) {
      history.get(index).remove("watchedAt");
      history.get(index).remove("episode");
    }
    for (int index = FAVORITES_LIMIT; index < favorites.size(); index++) {
      // The favoriteAt value is left, but the flag alone decides membership.
      favorites.get(index).put("favorite", false);
    }
    Iterator<JSONObject> iterator = records.values().iterator();
    while (iterator.hasNext()) {
      JSONObject value = iterator.next();
      if (!value.optBoolean("favorite", false) && value.optLong("watchedAt", 0) == 0) {
        iterator.remove();
      }
    }
  }

  /**
   * Writes version 1, the only version the constructor accepts.
   */
  public synchronized String json() throws JSONException {
    JSONArray array = new JSONArray();
    for (JSONObject value : records.values()) array.put(value);
    return new JSONObject().put("version", 1).put("movies", array).toString();
  }
}
