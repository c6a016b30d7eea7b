/*
 * Keeps per-playlist watched and favorite movie lists, stores each as JSON in one
 * SharedPreferences file keyed by playlist source, and inserts them as two extra groups into a
 * browser's grouped channel map. Model objects are reached only through reflection on public
 * fields and methods. bind and online attach long-click handlers that toggle a favorite entry,
 * episode links a playing object to its catalog movie, and ready records a watched entry once
 * playback reaches STATE_READY. Most public entries first forward to HighlightLibrary, then work
 * under the class lock, save changes and post a refresh of the attached browser to the main
 * thread. init must run first, because state returns null while context is unset.
 */
package app.calveza.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class MovieLibrary {
    public static final String WATCHED = "PHIM ĐÃ XEM";
    public static final String FAVORITES = "PHIM YÊU THÍCH";

    /**
     * getField sees public fields only; a missing name throws NoSuchFieldException, which every
     * caller catches.
     */
    private static Object field(Object object, String name) throws Exception {
        return object.getClass().getField(name).get(object);
    }

    /**
     * Only public no-argument methods can be reached this way.
     */
    private static Object call(Object object, String name) throws Exception {
        return object.getClass().getMethod(name).invoke(object);
    }

    /**
     * A null field becomes "", so ids and comparisons built from it never see null.
     */
    private static String text(Object object, String name) throws Exception {
        Object value = field(object, name);
        return value == null ? "" : value.toString();
    }

    /**
     * One per playlist source. catalog maps an id to the live channel object last seen for it, so
     * records can show the current object rather than a deserialized copy; browser is weak so a
     * closed screen can be collected.
     */
    private static final class State {
        final String source;
        final MovieStore store;
        final LinkedHashMap<String, Object> catalog = new LinkedHashMap<>();
        WeakReference<Object> browser;

        State(String source, MovieStore store) {
            this.source = source;
            this.store = store;
        }
    }

    /**
     * episode is empty except in refs created by episode(), and it is the label ready() stores as
     * watched.
     */
    private static final class Ref {
        final State state;
        final String id;
        final Object movie;
        final String episode;

        Ref(State state, String id, Object movie, String episode) {
            this.state = state;
            this.id = id;
            this.movie = movie;
            this.episode = episode;
        }
    }

    /**
     * Weak form of a Ref kept in origins, so a bound movie can be resolved later without being
     * kept alive; the episode label is not kept.
     */
    private static final class Origin {
        final WeakReference<Object> movie;
        final State state;
        final String id;

        Origin(Ref reference) {
            movie = new WeakReference<>(reference.movie);
            state = reference.state;
            id = reference.id;
        }
    }

    /**
     * States are created lazily per source and are never removed.
     */
    private final static HashMap<String, State> states = new HashMap<>();
    /**
     * Weak keys: a link disappears once its playing object is collected.
     */
    private final static WeakHashMap<Object, Ref> episodes = new WeakHashMap<>();
    /**
     * Remembers the movie last recorded for each player, so repeated READY events for the same
     * movie record it only once.
     */
    private final static WeakHashMap<Object, Object> lastReady = new WeakHashMap<>();
    /**
     * Capped near 4096 entries by bind and online; the oldest entry is dropped first.
     */
    private final static ArrayList<Origin> origins = new ArrayList<>();
    private static Context context;

    /**
     * The id depends on source, name and episodes_url, so the same title with a different episodes
     * link counts as a separate entry.
     */
    private static String id(State state, Object movie) throws Exception {
        return MovieStore.id(state.source, text(movie, "name"), text(movie, "episodes_url"));
    }

    public static void init(Application application) {
        HighlightLibrary.init(application);
        synchronized (MovieLibrary.class) {
            context = application.getApplicationContext();
        }
    }

    /**
     * The first lookup for a source loads its saved JSON, with "" when nothing is saved, and
     * caches the State.
     */
    private static State state(String source) throws Exception {
        if (context == null || source.isEmpty()) return null;
        State state = states.get(source);
        if (state == null) {
            SharedPreferences preferences = context.getSharedPreferences("calveza_movie_library", Context.MODE_PRIVATE);
            state = new State(source, new MovieStore(preferences.getString(source, "")));
            states.put(source, state);
        }
        return state;
    }

    /**
     * String.valueOf turns a null name or url into "null" before MovieStore.source builds the key.
     */
    private static State playlistState(Object playlist) throws Exception {
        if (playlist == null) return null;
        return state(MovieStore.source(String.valueOf(call(playlist, "getName")),
                String.valueOf(call(playlist, "getUrl"))));
    }

    /**
     * A playlist whose getChannels is not Iterable keeps its previous catalog, but the two groups
     * are still rebuilt from the store. put on an existing key keeps its position in a
     * LinkedHashMap, while new groups go at the end.
     */
    public static void augment(Object playlist, LinkedHashMap groups) {
        HighlightLibrary.augment(playlist, groups);
        synchronized (MovieLibrary.class) {
        try {
        State state = playlistState(playlist);
        if (state == null || groups == null) return;
        Object channels = call(playlist, "getChannels");
        if (channels instanceof Iterable) {
            // Clearing first drops channels that left the playlist; channels that share an id keep
            // the last one seen.
            state.catalog.clear();
            for (Object channel : (Iterable) channels) {
                if (channel != null) state.catalog.put(id(state, channel), channel);
            }
        }
        groups.put(WATCHED, channels(state, false));
        groups.put(FAVORITES, channels(state, true));
        } catch (Exception error) {
            Log.w("MovieLibrary", "Cannot load local movie categories", error);
        }
        }
    }

    /**
     * augment takes the same class lock again, which Java monitors allow from the same thread.
     */
    public static void attach(Object browser, Object playlist, LinkedHashMap groups) {
        HighlightLibrary.attach(browser, playlist, groups);
        synchronized (MovieLibrary.class) {
        augment(playlist, groups);
        try {
            State state = playlistState(playlist);
            if (state != null) state.browser = new WeakReference<>(browser);
        } catch (Exception error) {
            Log.w("MovieLibrary", "Cannot attach movie browser", error);
        }
        }
    }

    /**
     * Follows the order of store.list. A record with no live catalog object and no usable snapshot
     * is skipped, so the result can be shorter than the stored list.
     */
    private static ArrayList channels(State state, boolean favorites) {
        ArrayList result = new ArrayList();
        for (JSONObject record : state.store.list(favorites)) {
            Object channel = state.catalog.get(record.optString("id", ""));
            if (channel == null) channel = restore(record.optString("snapshot", ""));
            if (channel != null) result.add(channel);
        }
        return result;
    }

    /**
     * Returns "" when serialization fails or the data exceeds 131072 bytes. At that limit Base64
     * gives ceil(131072 / 3) * 4 = 174764 characters, which stays under the 180000 limit in
     * restore.
     */
    private static String snapshot(Object movie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(bytes);
            output.writeObject(movie);
            output.close();
            if (bytes.size() > 128 * 1024) return "";
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception error) {
            Log.w("MovieLibrary", "Cannot save movie snapshot", error);
            return "";
        }
    }

    /**
     * Empty or overlong input returns null before any decoding.
     */
    private static Object restore(String encoded) {
        if (encoded.isEmpty() || encoded.length() > 180000) return null;
        try {
            ObjectInputStream input = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)));
            Object value = input.readObject();
            input.close();
            // Returns the object only when its runtime class name is exactly
            // app.calveza.model.Channel. Any other class, or any read failure, gives null.
            return value.getClass().getName().equals("app.calveza.model.Channel") ? value : null;
        } catch (Exception error) {
            Log.w("MovieLibrary", "Saved movie unavailable", error);
            return null;
        }
    }

    /**
     * apply writes asynchronously, and the whole store is rewritten under the source key each
     * time.
     */
    private static void save(State state) throws Exception {
        context.getSharedPreferences("calveza_movie_library", Context.MODE_PRIVATE)
                .edit().putString(state.source, state.store.json()).apply();
    }

    /**
     * Tries three steps in order: episode links, then weak origins (pruning collected ones on the
     * way), then an identity match in each state's catalog. Every match uses ==, not equals, so an
     * equal but different object is not found.
     */
    private static Ref resolve(Object movie) {
        Ref direct = episodes.get(movie);
        if (direct != null) return direct;
        for (Iterator<Origin> iterator = origins.iterator(); iterator.hasNext();) {
            Origin origin = iterator.next();
            Object tracked = origin.movie.get();
            if (tracked == null) iterator.remove();
            else if (tracked == movie) return new Ref(origin.state, origin.id, movie, "");
        }
        for (State state : states.values()) {
            try {
                String id = id(state, movie);
                if (state.catalog.get(id) == movie) {
                    return new Ref(state, id, movie, "");
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Unwraps at most 8 ContextWrapper layers; a deeper chain or a non-wrapper context gives null.
     */
    private static Activity activity(Context value) {
        Context current = value;
        for (int depth = 0; depth < 8; depth++) {
            if (current instanceof Activity) return (Activity) current;
            if (!(current instanceof ContextWrapper)) return null;
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    /**
     * The playlist comes from the fragment tagged "MainFragment" in the activity's support
     * fragment manager. That fragment also becomes the browser to refresh, so later changes redraw
     * it.
     */
    private static Ref resolveAt(View item, Object movie) throws Exception {
        if (!eligible(movie)) return null;
        Activity current = activity(item.getContext());
        if (current == null) return null;
        Object manager = call(current, "getSupportFragmentManager");
        Object main = manager.getClass().getMethod("findFragmentByTag", String.class).invoke(manager, "MainFragment");
        if (main == null) return null;
        State state = playlistState(field(main, "playlist"));
        if (state == null) return null;
        state.browser = new WeakReference<>(main);
        return new Ref(state, id(state, movie), movie, "");
    }

    /**
     * True if MovieSearchApi.saved recognizes the episodes link, if the link has one of two fixed
     * prefixes, or if any url points to a stream file.
     */
    private static boolean eligible(Object movie) throws Exception {
        String episodes = text(movie, "episodes_url");
        if (MovieSearchApi.saved(episodes) != null) return true;
        if (episodes.startsWith("https://phimapi.com/phim/")
                || episodes.startsWith("data:application/json;base64,")) {
            return true;
        }
        Object urls = field(movie, "urls");
        if (!(urls instanceof Iterable)) return false;
        for (Object url : (Iterable) urls) {
            String value = text(url, "url").toLowerCase(Locale.ROOT).split("[?#]", 2)[0];
            if (value.startsWith("http") && (value.endsWith(".m3u8")
                    || value.endsWith(".mp4") || value.endsWith(".m3u"))) return true;
        }
        return false;
    }

    /**
     * HighlightLibrary and TvFavorites take the item first when they handle it. An ineligible
     * movie has its long-click cleared, so a reused view does not keep the handler of a previous
     * movie.
     */
    public static void bind(View item, Object movie) {
        if (HighlightLibrary.bindHighlight(item, movie)) return;
        if (TvFavorites.bind(item, movie)) return;
        synchronized (MovieLibrary.class) {
        try {
            Ref reference = resolveAt(item, movie);
            if (reference == null) {
                item.setOnLongClickListener(null);
                item.setLongClickable(false);
                return;
            }
            // Records this exact object, so resolve's identity match finds it later.
            reference.state.catalog.put(reference.id, movie);
            boolean exists = false;
            // One pass prunes collected entries and checks whether this movie is already tracked.
            for (Iterator<Origin> iterator = origins.iterator(); iterator.hasNext();) {
                Object tracked = iterator.next().movie.get();
                if (tracked == null) iterator.remove();
                else if (tracked == movie) exists = true;
            }
            if (!exists) {
                // At 4096 entries the oldest is dropped before the new one is added.
                if (origins.size() >= 4096) origins.remove(0);
                origins.add(new Origin(reference));
            }
            item.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View clicked) {
                    return toggle(clicked, reference);
                }
            });
            item.setLongClickable(true);
        } catch (Exception error) {
            Log.w("MovieLibrary", "Cannot bind movie actions", error);
        }
        }
    }

    /**
     * Uses the same class lock as the other entries. It returns true even on failure, so the
     * long-click is always consumed. The favorite flag is read after the toggle, so the toast
     * reports the new status.
     */
    private static synchronized boolean toggle(final View item, final Ref reference) {
        try {
            reference.state.store.toggle(reference.id, text(reference.movie, "name"),
                    snapshot(reference.movie), System.currentTimeMillis());
            save(reference.state);
            boolean favorite = reference.state.store.favorite(reference.id);
            Toast.makeText(item.getContext(), favorite ? "Đã thêm vào Phim yêu thích"
                    : "Đã bỏ khỏi Phim yêu thích", Toast.LENGTH_SHORT).show();
            refreshLater(reference.state);
        } catch (Exception error) {
            Log.w("MovieLibrary", "Cannot change favorite", error);
            Toast.makeText(item.getContext(), "Không lưu được phim yêu thích",
                    Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Only originals that resolve are linked. The playing object then resolves to the original's
     * id and carries the episode label into ready.
     */
    public static void episode(Object original, Object playing, String episode) {
        HighlightLibrary.episode(original, playing, episode);
        synchronized (MovieLibrary.class) {
        Ref reference = resolve(original);
        if (reference != null) {
            episodes.put(playing, new Ref(reference.state, reference.id, reference.movie, episode));
        }
        }
    }

    /**
     * Registers under a given source with no eligibility or duplicate check, so repeated calls add
     * more origins for the same movie. The list is trimmed only after the add, once it goes above
     * 4096.
     */
    public static synchronized void online(View item, Object movie, String source) {
        try {
            State state = state(source);
            if (state == null) return;
            final Ref reference = new Ref(state, id(state, movie), movie, "");
            state.catalog.put(reference.id, movie);
            origins.add(new Origin(reference));
            if (origins.size() > 4096) origins.remove(0);
            item.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View clicked) {
                    return toggle(clicked, reference);
                }
            });
            item.setLongClickable(true);
        } catch (Exception error) {
            Log.w("MovieLibrary", "Cannot register online movie", error);
        }
    }

    /**
     * Returns "" for a movie that resolves nowhere.
     */
    public static synchronized String lastEpisode(Object movie) {
        Ref reference = resolve(movie);
        return reference == null ? "" : reference.state.store.lastEpisode(reference.id);
    }

    /**
     * Gives the index of the label that EpisodeLabels.label renders equal to the stored last
     * episode, or -1 if nothing is stored or nothing matches.
     */
    public static synchronized int selected(Object movie, ArrayList<String> labels) {
        String episode = lastEpisode(movie);
        if (episode.isEmpty()) return -1;
        for (int i = 0; i < labels.size(); i++) {
            if (episode.equals(EpisodeLabels.label(labels, i))) return i;
        }
        return -1;
    }

    /**
     * Only STATE_READY records; other states return after the HighlightLibrary call.
     */
    public static void ready(Object player, int state) {
        HighlightLibrary.ready(player, state);
        synchronized (MovieLibrary.class) {
        if (state != Player.STATE_READY) return;
        try {
            Object movie = field(player, "channel");
            if (movie == null || lastReady.get(player) == movie) return;
            Ref reference = resolve(movie);
            if (reference == null) return;
            reference.state.store.watched(reference.id, text(reference.movie, "name"),
                    snapshot(reference.movie), reference.episode, System.currentTimeMillis());
            save(reference.state);
            // The player is marked only after the save succeeds, so a failed save is tried again
            // on the next READY event.
            lastReady.put(player, movie);
            refreshLater(reference.state);
        } catch (Exception error) {
            Log.w("MovieLibrary", "Cannot record watched movie", error);
        }
        }
    }

    /**
     * Runs on the main looper. The browser may already be collected when the task runs, and then
     * nothing happens.
     */
    private static void refreshLater(final State state) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Object browser = state.browser == null ? null : state.browser.get();
                if (browser != null) refresh(browser);
            }
        });
    }

    /**
     * Rebuilds both groups in the browser's groupedChannels. If one of them is the selected group,
     * showChannels is called with the new list so the visible items update.
     */
    public static void refresh(Object browser) {
        HighlightLibrary.refresh(browser);
        synchronized (MovieLibrary.class) {
        try {
            State state = playlistState(field(browser, "playlist"));
            if (state == null) return;
            LinkedHashMap groups = (LinkedHashMap) field(browser, "groupedChannels");
            if (groups == null) return;
            groups.put(WATCHED, channels(state, false));
            groups.put(FAVORITES, channels(state, true));
            String selected = text(browser, "selectedGroup");
            if (WATCHED.equals(selected) || FAVORITES.equals(selected)) {
                browser.getClass().getMethod("showChannels", ArrayList.class).invoke(browser, groups.get(selected));
            }
        } catch (Exception error) {
            Log.w("MovieLibrary", "Cannot refresh movie categories", error);
        }
        }
    }
}
