/*
 * Keeps a watched list and a favorites list for each source and adds them as two extra categories
 * to a browser's map of grouped channels. Channel-like objects are read and written by reflection
 * on public fields and methods. A HighlightIdentity id links each object to a MovieStore record.
 * Each source gets a State, loaded lazily from SharedPreferences once init has set the context; it
 * holds the parsed store, a catalog from id to live object, the last playlist URL and a weak
 * reference to the browser. Long clicks toggle favorites, while player readiness and activity
 * playback record watched entries. Each change is saved, then the browser's categories are
 * refreshed on the main thread.
 */
package app.calveza.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.Player;

import app.calveza.modern.YoutubeResultsMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HighlightLibrary {
    public static final String WATCHED = "VIDEO ĐÃ XEM";
    public static final String FAVORITES = "VIDEO YÊU THÍCH";
    /**
     * One State per source key. Entries are never removed, so a parsed store lives as long as the
     * process.
     */
    private static final HashMap<String, State> states = new HashMap<>();
    /**
     * Weak keys let an entry disappear once its key object is garbage collected. Entries are
     * written by episode and read first by resolve.
     */
    private static final WeakHashMap<Object, Ref> episodes = new WeakHashMap<>();
    /**
     * Holds the object last recorded by ready for each player, so repeated STATE_READY events for
     * the same object write only once.
     */
    private static final WeakHashMap<Object, Object> lastReady = new WeakHashMap<>();
    /**
     * Holds registered objects weakly, with their state and id; bind and online keep it near 4096
     * entries by dropping the oldest.
     */
    private static final ArrayList<Origin> origins = new ArrayList<>();
    /**
     * Holds the id last recorded by videoReady for each activity, so the same page is not recorded
     * twice in a row.
     */
    private static final WeakHashMap<Activity, String> played = new WeakHashMap<>();
    /**
     * Until init sets this, state returns null, so nothing is loaded, recorded or saved.
     */
    private static Context context;

    /**
     * The karaoke source gets its own category labels; every other source shares the video labels.
     */
    private static String watched(State state) {
        return "karaoke".equals(state.source) ? "BÀI ĐÃ HÁT" : WATCHED;
    }

    private static String favorites(State state) {
        return "karaoke".equals(state.source) ? "BÀI YÊU THÍCH" : FAVORITES;
    }

    public static synchronized void init(Application app) {
        context = app.getApplicationContext();
    }

    /**
     * ticket is the last playlist URL seen by playlistState, which renew uses to rewrite saved
     * URLs. browser is weak so that a closed fragment is not kept in memory.
     */
    private static final class State {
        final String source;
        final MovieStore store;
        final LinkedHashMap<String, Object> catalog = new LinkedHashMap<>();
        String ticket = "";
        WeakReference<Object> browser;

        State(String source, MovieStore store) {
            this.source = source;
            this.store = store;
        }
    }

    /**
     * episode is empty except in Refs made by episode, where it carries the key that ready passes
     * to store.watched.
     */
    private static final class Ref {
        final State state;
        final Object movie;
        final String id;
        final String episode;

        Ref(State state, String id, Object movie, String episode) {
            this.state = state;
            this.movie = movie;
            this.id = id;
            this.episode = episode;
        }
    }

    private static final class Origin {
        final WeakReference<Object> movie;
        final State state;
        final String id;

        Origin(Ref ref) {
            this.movie = new WeakReference<>(ref.movie);
            this.state = ref.state;
            this.id = ref.id;
        }
    }

    /**
     * Only public fields are reached, including inherited ones; reflection errors propagate to the
     * caller.
     */
    private static Object field(Object object, String name) throws Exception {
        return object.getClass().getField(name).get(object);
    }

    private static Object call(Object object, String name) throws Exception {
        return object.getClass().getMethod(name).invoke(object);
    }

    /**
     * A null field becomes "", so callers can test with isEmpty instead of null.
     */
    private static String text(Object movie, String name) throws Exception {
        Object value = field(movie, name);
        return value == null ? "" : value.toString();
    }

    /**
     * Tries episodes_url first, then each entry of urls in order, and returns the first non-empty
     * id, or "" if there is none. The state argument is not read, which is why eligible can pass
     * null.
     */
    private static String id(State state, Object movie) throws Exception {
        String id = HighlightIdentity.id(text(movie, "episodes_url"));
        if (!id.isEmpty()) return id;
        Object urls = field(movie, "urls");
        if (urls instanceof Iterable<?>) {
            for (Object url : (Iterable<?>) urls) {
                id = HighlightIdentity.id(text(url, "url"));
                if (!id.isEmpty()) return id;
            }
        }
        return "";
    }

    /**
     * Returns null without a context or for an empty source, and callers stop there. A missing
     * preference key gives MovieStore an empty string.
     */
    private static State state(String source) throws Exception {
        if (context == null || source.isEmpty()) return null;
        State state = states.get(source);
        if (state == null) {
            String raw = context.getSharedPreferences("calveza_highlight_library", Context.MODE_PRIVATE).getString(source, "");
            state = new State(source, new MovieStore(raw));
            states.put(source, state);
        }
        return state;
    }

    /**
     * Accepts only playlists whose getUrl value HighlightIdentity treats as a playlist;
     * String.valueOf turns a null URL into "null". As a side effect it stores that URL as the
     * state's ticket.
     */
    private static State playlistState(Object playlist) throws Exception {
        if (playlist == null) return null;
        String ticket = String.valueOf(call(playlist, "getUrl"));
        if (!HighlightIdentity.isPlaylist(ticket)) return null;
        State state = state(HighlightIdentity.source(ticket));
        if (state != null) state.ticket = ticket;
        return state;
    }

    /**
     * Rebuilds the catalog from the playlist's current channels and then puts both categories into
     * the map. The catalog is cleared only when getChannels returns an Iterable. A new key is
     * added at the end of the LinkedHashMap, while an existing key keeps its position.
     */
    public static synchronized void augment(Object playlist, LinkedHashMap map) {
        try {
            State state = playlistState(playlist);
            if (state == null || map == null) return;
            Object channels = call(playlist, "getChannels");
            if (channels instanceof Iterable<?>) {
                state.catalog.clear();
                for (Object movie : (Iterable<?>) channels) {
                    if (movie == null || !eligible(movie)) continue;
                    state.catalog.put(id(state, movie), movie);
                }
            }
            map.put(watched(state), channels(state, false));
            map.put(favorites(state), channels(state, true));
        } catch (Exception error) {
            Log.w("HighlightLibrary", "Cannot load local movie categories", error);
        }
    }

    /**
     * Runs augment first so the catalog is filled, then registers owner as the browser that
     * refreshLater will reach.
     */
    public static synchronized void attach(Object owner, Object playlist, LinkedHashMap map) {
        augment(playlist, map);
        try {
            State state = playlistState(playlist);
            if (state != null) state.browser = new WeakReference<>(owner);
        } catch (Exception error) {
            Log.w("HighlightLibrary", "Cannot attach movie browser", error);
        }
    }

    /**
     * Records come in store order. A live catalog object is preferred over a deserialized
     * snapshot, and records that resolve to neither are skipped. renew rewrites both kinds for the
     * current ticket.
     */
    private static ArrayList<Object> channels(State state, boolean favorites) {
        ArrayList<Object> movies = new ArrayList<>();
        for (JSONObject record : state.store.list(favorites)) {
            String id = record.optString("id", "");
            Object movie = state.catalog.get(id);
            if (movie == null) movie = restore(record.optString("snapshot", ""));
            if (movie != null) renew(state, movie);
            if (movie != null) movies.add(movie);
        }
        return movies;
    }

    /**
     * Returns "" if serialization fails or the result is over 131072 bytes, and callers pass that
     * empty snapshot on to the store.
     */
    private static String snapshot(Object movie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(bytes);
            output.writeObject(movie);
            output.close();
            if (bytes.size() > 131_072) return "";
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception error) {
            Log.w("HighlightLibrary", "Cannot save movie snapshot", error);
            return "";
        }
    }

    /**
     * Rejects empty or oversized text and any object that is not app.calveza.model.Channel. Every
     * failure yields null, so channels just skips the record.
     */
    private static Object restore(String encoded) {
        // Base64 of the largest snapshot, 131072 bytes, is 174764 characters, so the 180000 limit
        // allows anything snapshot can produce.
        if (encoded.isEmpty() || encoded.length() > 180_000) return null;
        try {
            ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)));
            Object movie = input.readObject();
            input.close();
            return movie.getClass().getName().equals("app.calveza.model.Channel") ? movie : null;
        } catch (Exception error) {
            Log.w("HighlightLibrary", "Saved movie unavailable", error);
            return null;
        }
    }

    /**
     * apply writes asynchronously, and the whole store is rewritten as JSON under the source key.
     */
    private static void save(State state) throws Exception {
        context.getSharedPreferences("calveza_highlight_library", Context.MODE_PRIVATE)
                .edit().putString(state.source, state.store.json()).apply();
    }

    /**
     * Looks in three places in turn: an exact hit in episodes, which is the only case that keeps
     * an episode key, then an identity match in origins, then a catalog entry with the same id.
     */
    private static Ref resolve(Object movie) {
        Ref exact = episodes.get(movie);
        if (exact != null) return exact;
        Iterator<Origin> iterator = origins.iterator();
        while (iterator.hasNext()) {
            Origin origin = iterator.next();
            Object registered = origin.movie.get();
            // Cleared weak references are pruned during the scan.
            if (registered == null) iterator.remove();
            else if (registered == movie) return new Ref(origin.state, origin.id, movie, "");
        }
        for (State state : states.values()) {
            try {
                String id = id(state, movie);
                // Matching is by identity, so a different object that has the same id is not
                // resolved.
                if (state.catalog.get(id) == movie) return new Ref(state, id, movie, "");
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Unwraps the ContextWrapper chain for at most 8 levels; a deeper chain returns null.
     */
    private static Activity activity(Context base) {
        for (int i = 0; i < 8; i++) {
            if (base instanceof Activity) return (Activity) base;
            if (!(base instanceof ContextWrapper)) return null;
            base = ((ContextWrapper) base).getBaseContext();
        }
        return null;
    }

    /**
     * Finds the fragment tagged MainFragment in the activity's support fragment manager and reads
     * its playlist field. It also makes that fragment the state's browser.
     */
    private static Ref resolveAt(View view, Object movie) throws Exception {
        if (!eligible(movie)) return null;
        Activity activity = activity(view.getContext());
        if (activity == null) return null;
        Object manager = call(activity, "getSupportFragmentManager");
        Object fragment = manager.getClass().getMethod("findFragmentByTag", String.class).invoke(manager, "MainFragment");
        if (fragment == null) return null;
        State state = playlistState(field(fragment, "playlist"));
        if (state == null) return null;
        state.browser = new WeakReference<>(fragment);
        return new Ref(state, id(state, movie), movie, "");
    }

    private static boolean eligible(Object movie) throws Exception {
        return !id(null, movie).isEmpty();
    }

    /**
     * Returns false for an ineligible object, a missing fragment, an unsupported playlist or any
     * exception. bind then runs resolveAt again.
     */
    public static boolean bindHighlight(View view, Object movie) {
        try {
            if (!eligible(movie) || resolveAt(view, movie) == null) return false;
            bind(view, movie);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Rewrites the URLs in place for the current ticket. If it fails part way, fields already
     * rewritten keep their new values.
     */
    private static void renew(State state, Object movie) {
        try {
            fieldSet(movie, "episodes_url", HighlightIdentity.renew(text(movie, "episodes_url"), state.ticket));
            Object urls = field(movie, "urls");
            if (urls instanceof Iterable<?>) {
                for (Object url : (Iterable<?>) urls) {
                    fieldSet(url, "url", HighlightIdentity.renew(text(url, "url"), state.ticket));
                }
            }
        } catch (Exception error) { Log.w("HighlightLibrary", "Cannot renew saved video", error); }
    }

    private static void fieldSet(Object target, String name, Object value) throws Exception {
        target.getClass().getField(name).set(target, value);
    }

    /**
     * Reads the activity's private page field and records only ids already in the catalog, for
     * example ones added by registerSearch or bind. No episode key is recorded.
     */
    public static synchronized void videoReady(Activity activity) {
        try {
            Field pageField = activity.getClass().getDeclaredField("page");
            pageField.setAccessible(true);
            String page = (String) pageField.get(activity);
            String id = HighlightIdentity.id(page);
            if (id.isEmpty() || id.equals(played.get(activity))) return;
            State state = state(HighlightIdentity.source(page));
            if (state == null) return;
            Object registered = state.catalog.get(id);
            if (registered == null) return;
            state.store.watched(id, text(registered, "name"), snapshot(registered), "", System.currentTimeMillis());
            save(state);
            // played is updated only after save succeeds, so a failed save is retried on the next
            // call.
            played.put(activity, id);
            refreshLater(state);
        } catch (Exception error) {
            Log.w("HighlightLibrary", "Cannot record YouTube playback", error);
        }
    }

    /**
     * Returns true only when the page's id is in the catalog, because toggle always returns true;
     * any exception gives false.
     */
    public static synchronized boolean toggleSearch(View view, String page) {
        try {
            State state = state(HighlightIdentity.source(page));
            String id = HighlightIdentity.id(page);
            Object movie = state == null ? null : state.catalog.get(id);
            if (movie != null && toggle(view, new Ref(state, id, movie, ""))) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * The first result's page picks the State used for every result. Each result with an id
     * becomes a new Channel in the catalog, between YoutubeResultsMenu.clear and show.
     */
    public static synchronized void registerSearch(JSONArray results) {
        try {
            if (results.length() == 0) return;
            String first = results.getJSONObject(0).getString("page");
            State state = state(HighlightIdentity.source(first));
            if (state == null) return;
            YoutubeResultsMenu.clear(state);
            String category = "karaoke".equals(state.source) ? "TÌM BÀI HÁT" : "TÌM VIDEO YOUTUBE";
            for (int i = 0; i < results.length(); i++) {
                JSONObject item = results.getJSONObject(i);
                String page = item.getString("page");
                String id = HighlightIdentity.id(page);
                if (id.isEmpty()) continue;
                // Needs an accessible no-argument constructor on the class.
                Object movie = Class.forName("app.calveza.model.Channel").newInstance();
                fieldSet(movie, "name", item.optString("title", "YouTube"));
                fieldSet(movie, "group", category);
                fieldSet(movie, "logo", item.optString("poster", ""));
                fieldSet(movie, "episodes_url", page);
                fieldSet(movie, "urls", new ArrayList<Object>());
                state.catalog.put(id, movie);
            }
            YoutubeResultsMenu.show(state);
        } catch (Exception error) {
            Log.w("HighlightLibrary", "Cannot retain search results", error);
        }
    }

    public static synchronized void bind(View view, Object movie) {
        try {
            Ref ref = resolveAt(view, movie);
            // Clearing the listener keeps a reused view from holding a stale favorite action.
            if (ref == null) {
                view.setOnLongClickListener(null);
                view.setLongClickable(false);
                return;
            }
            ref.state.catalog.put(ref.id, movie);
            boolean registered = false;
            // Prunes cleared entries and checks by identity whether the object is already
            // registered, so each object is added once.
            Iterator<Origin> iterator = origins.iterator();
            while (iterator.hasNext()) {
                Object known = iterator.next().movie.get();
                if (known == null) iterator.remove();
                else if (known == movie) registered = true;
            }
            if (!registered) {
                // Drops the oldest entry before adding, so the size stays at or below 4096.
                if (origins.size() >= 4096) origins.remove(0);
                origins.add(new Origin(ref));
            }
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View clicked) {
                    return toggle(clicked, ref);
                }
            });
            view.setLongClickable(true);
        } catch (Exception error) {
            Log.w("HighlightLibrary", "Cannot bind movie actions", error);
        }
    }

    /**
     * Always returns true, so the long click is consumed even on failure. The toast text comes
     * from reading the favorite flag again after the toggle.
     */
    private static synchronized boolean toggle(View view, Ref ref) {
        try {
            ref.state.store.toggle(ref.id, text(ref.movie, "name"), snapshot(ref.movie), System.currentTimeMillis());
            save(ref.state);
            boolean favorite = ref.state.store.favorite(ref.id);
            Toast.makeText(view.getContext(), favorite ? "Đã thêm vào Video yêu thích" : "Đã bỏ khỏi Video yêu thích", Toast.LENGTH_SHORT).show();
            refreshLater(ref.state);
        } catch (Exception error) {
            Log.w("HighlightLibrary", "Cannot change favorite", error);
            Toast.makeText(view.getContext(), "Không lưu được video yêu thích", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Stores a copy of the resolved Ref that carries the episode key, keyed by player; an object
     * that does not resolve is ignored.
     */
    public static synchronized void episode(Object movie, Object player, String key) {
        Ref ref = resolve(movie);
        if (ref != null) episodes.put(player, new Ref(ref.state, ref.id, ref.movie, key));
    }

    /**
     * Unlike bind, this adds an Origin without checking for duplicates, so the same object can
     * appear more than once.
     */
    public static synchronized void online(View view, Object movie, String page) {
        try {
            State state = state(HighlightIdentity.source(page));
            if (state == null) return;
            Ref ref = new Ref(state, id(state, movie), movie, "");
            state.catalog.put(ref.id, movie);
            origins.add(new Origin(ref));
            // The trim runs after the add, so the list is back to 4096 entries by dropping the
            // oldest.
            if (origins.size() > 4096) origins.remove(0);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View clicked) { return toggle(clicked, ref); }
            });
            view.setLongClickable(true);
        } catch (Exception error) { Log.w("HighlightLibrary", "Cannot register online movie", error); }
    }

    /**
     * Returns "" when the object does not resolve to any state.
     */
    public static synchronized String lastEpisode(Object movie) {
        Ref ref = resolve(movie);
        return ref == null ? "" : ref.state.store.lastEpisode(ref.id);
    }

    /**
     * Returns the index of the first label whose EpisodeLabels.label value equals the stored
     * episode, or -1 when nothing is stored or nothing matches.
     */
    public static synchronized int selected(Object movie, ArrayList<String> labels) {
        String last = lastEpisode(movie);
        if (last.isEmpty()) return -1;
        for (int i = 0; i < labels.size(); i++) {
            if (last.equals(EpisodeLabels.label(labels, i))) return i;
        }
        return -1;
    }

    /**
     * Only STATE_READY counts. The object comes from the player's public channel field and is
     * skipped if it was the last one recorded for this player.
     */
    public static synchronized void ready(Object player, int state) {
        if (state != Player.STATE_READY) return;
        try {
            Object movie = field(player, "channel");
            if (movie == null || lastReady.get(player) == movie) return;
            Ref ref = resolve(movie);
            if (ref == null) return;
            ref.state.store.watched(ref.id, text(ref.movie, "name"), snapshot(ref.movie), ref.episode,
                    System.currentTimeMillis());
            save(ref.state);
            lastReady.put(player, movie);
            refreshLater(ref.state);
        } catch (Exception error) { Log.w("HighlightLibrary", "Cannot record watched movie", error); }
    }

    /**
     * Posts to the main looper so that refresh can touch views. The browser is read when the task
     * runs, so a collected fragment is simply skipped.
     */
    private static void refreshLater(final State state) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { Object browser = state.browser == null ? null : state.browser.get(); if (browser != null) refresh(browser); }
        });
    }

    /**
     * Replaces both categories in the owner's groupedChannels map and calls showChannels again
     * only when one of them is the selected group.
     */
    public static synchronized void refresh(Object owner) {
        try {
            State state = playlistState(field(owner, "playlist"));
            if (state == null) return;
            LinkedHashMap<String, ArrayList<Object>> map =
                    (LinkedHashMap<String, ArrayList<Object>>) field(owner, "groupedChannels");
            if (map == null) return;
            map.put(watched(state), channels(state, false));
            map.put(favorites(state), channels(state, true));
            String selected = text(owner, "selectedGroup");
            if (watched(state).equals(selected) || favorites(state).equals(selected)) {
                owner.getClass().getMethod("showChannels", ArrayList.class).invoke(owner, map.get(selected));
            }
        } catch (Exception error) { Log.w("HighlightLibrary", "Cannot refresh movie categories", error); }
    }
}
