/*
 * Adds a favorites group to a TV channel-group map and lets the user toggle favorites on channel
 * views by long-press or by holding the center/enter key. augment (also run by attach) rebuilds
 * the per-source catalog from the session's channels, keyed by identity. It then reorders the
 * groups so that groups holding info cards come first, followed by FAVORITES and then the rest.
 * bind locates the "MainFragment" browser through the activity's support fragment manager,
 * registers the channel in the catalog and installs the listeners that call toggle. toggle updates
 * the saved set, commits it and then posts a refresh of the browser's grouped channels on the main
 * thread. init must run first, because state returns null without a context and every public call
 * then does nothing or returns false.
 */
package app.calveza.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Keeps favorite channel ids for each source as a JSON array in the "calveza_tv_favorites"
 * preferences, keyed by a source key, and shows them as the FAVORITES group. Sessions, channels
 * and browsers are reached by reflection on public fields and no-argument methods.
 */
public final class TvFavorites {
    /**
     * Used both as the map key of the favorites group and as the group value written into every
     * favorite copy, which is how navigation recognises a channel played from favorites.
     */
    public static final String FAVORITES = "\u2665\ufe0f Kênh Yêu Thích";
    /**
     * One State per source key for the life of the process; only the first lookup reads
     * preferences, and later lookups reuse the in-memory set.
     */
    private static final HashMap<String, State> states = new HashMap<>();
    private static Context context;

    /**
     * saved keeps insertion order, which becomes the display order of the favorites group; catalog
     * maps identity strings to the channel object last seen; browser is weak so a finished
     * fragment is not kept alive.
     */
    static class State {
        String source;
        LinkedHashSet<String> saved = new LinkedHashSet<>();
        LinkedHashMap<String, Object> catalog = new LinkedHashMap<>();
        WeakReference<Object> browser;

        private State() {}
    }

    /**
     * getField only finds public fields, inherited ones included; a missing field throws into the
     * caller's catch block.
     */
    private static Object get(Object owner, String field) throws Exception {
        return owner.getClass().getField(field).get(owner);
    }

    /**
     * Only public no-argument methods can be called this way.
     */
    private static Object call(Object owner, String method) throws Exception {
        return owner.getClass().getMethod(method).invoke(owner);
    }

    private static String text(Object owner, String field) throws Exception {
        Object value = get(owner, field);
        return value == null ? "" : value.toString();
    }

    /**
     * Until this runs, state returns null, so attach, augment and bind do nothing.
     */
    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    /**
     * Returns null when favorites are off: tvFavorites=0 always disables them, tvFavorites=1
     * forces them on, and otherwise only sessions named "TiVi" or "TV" (trimmed, any case)
     * qualify.
     */
    private static State state(Object session) throws Exception {
        if (context == null || session == null) return null;
        String raw = String.valueOf(call(session, "getUrl"));
        String name = String.valueOf(call(session, "getName"));
        Uri uri = Uri.parse(raw);
        String mode = uri.getQueryParameter("tvFavorites");
        if ("0".equals(mode)) return null;
        boolean tvArea = name.trim().equalsIgnoreCase("TiVi") || name.trim().equalsIgnoreCase("TV");
        if (!"1".equals(mode) && !tvArea) return null;
        String groupId = uri.getQueryParameter("id");
        String key = groupId != null ? uri.getHost() + "|" + groupId
                : uri.buildUpon().clearQuery().fragment(null).build().toString();
        State old = states.get(key);
        if (old != null) return old;
        State state = new State();
        state.source = key;
        try {
            JSONArray array = new JSONArray(context.getSharedPreferences("calveza_tv_favorites", Context.MODE_PRIVATE)
                    .getString(key, "[]"));
            // Loads at most the last 30 entries, matching the limit in toggle; with 35 stored, i
            // starts at 5.
            for (int i = Math.max(array.length() - 30, 0); i < array.length(); i++) {
                state.saved.add(array.getString(i));
            }
        } catch (Exception error) {
            // The empty State is still cached, so favorites stay empty until a toggle overwrites
            // the stored entry.
            Log.w("TvFavorites", "Cannot read favorites");
        }
        states.put(key, state);
        return state;
    }

    private static String identity(Object channel) throws Exception {
        String name = text(channel, "name").trim().toLowerCase(Locale.ROOT);
        Object first = get(channel, "urls");
        String host = "";
        String path = "";
        // When urls is not iterable or is empty, the id is just the name followed by "|".
        if (first instanceof Iterable) {
            Iterator<?> iterator = ((Iterable<?>) first).iterator();
            if (iterator.hasNext()) {
                Uri uri = Uri.parse(text(iterator.next(), "url"));
                host = uri.getHost() == null ? "" : uri.getHost();
                path = uri.getPath() == null ? "" : uri.getPath();
            }
        }
        return name + "|" + host + path;
    }

    /**
     * Info cards are never put in the catalog and cannot be favorited.
     */
    private static boolean info(Object channel) throws Exception {
        return text(channel, "logo").contains("/info/card.png")
                || text(channel, "group").equals("🌈 CALVEZA TV");
    }

    /**
     * Needs a public no-argument constructor and shallow-copies the public instance fields, so
     * referenced objects are shared with the source; only group is changed. A null return is
     * skipped by favorites.
     */
    private static Object favoriteCopy(Object source) {
        try {
            Class<?> type = source.getClass();
            Object copy = type.newInstance();
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(copy, field.get(source));
                }
            }
            type.getField("group").set(copy, FAVORITES);
            return copy;
        } catch (Exception error) {
            Log.w("TvFavorites", "Cannot copy favorite channel", error);
            return null;
        }
    }

    /**
     * While a channel from the favorites group is playing, returns a copy of that group's list
     * (empty if the group is missing); returns null when the current channel is not a favorite or
     * on reflection failure.
     */
    public static ArrayList navigation(Object browser) {
        try {
            Object live = get(browser, "mainPanel");
            if (live == null) return null;
            Object current = get(live, "channel");
            if (current == null || !FAVORITES.equals(text(current, "group"))) return null;
            Object groups = get(browser, "channelsByGroup");
            Object value = groups instanceof Map ? ((Map<?, ?>) groups).get(FAVORITES) : null;
            return value instanceof ArrayList ? new ArrayList((ArrayList<?>) value) : new ArrayList();
        } catch (Exception error) {
            Log.w("TvFavorites", "Cannot resolve playback list", error);
            return null;
        }
    }

    public static synchronized void augment(Object session, LinkedHashMap groups) {
        try {
            State state = state(session);
            if (state == null || groups == null) return;
            // Cleared first so channels that left the session drop out of the catalog.
            state.catalog.clear();
            Object all = call(session, "getChannels");
            if (all instanceof Iterable) {
                for (Object item : (Iterable<?>) all) {
                    if (item != null && !info(item)) {
                        state.catalog.put(identity(item), item);
                    }
                }
            }
            // Groups holding an info card go first, then FAVORITES, then the rest in their
            // original order: {A(card), B, C(card), D} becomes {A, C, FAVORITES, B, D}; an
            // existing FAVORITES entry is replaced rather than duplicated.
            LinkedHashMap next = new LinkedHashMap();
            for (Object infoEntry : groups.entrySet()) {
                Map.Entry entry = (Map.Entry) infoEntry;
                boolean hasInfo = entry.getValue() instanceof Iterable;
                if (hasInfo) {
                    boolean found = false;
                    for (Object item : (Iterable<?>) entry.getValue()) {
                        if (item != null && info(item)) {
                            found = true;
                            break;
                        }
                    }
                    hasInfo = found;
                }
                if (hasInfo) {
                    next.put(entry.getKey(), entry.getValue());
                }
            }
            next.put(FAVORITES, favorites(state));
            for (Object original : groups.entrySet()) {
                Map.Entry entry = (Map.Entry) original;
                if (!next.containsKey(entry.getKey())) {
                    next.put(entry.getKey(), entry.getValue());
                }
            }
            // The caller's map is changed in place, so every holder of that reference sees the new
            // order.
            groups.clear();
            groups.putAll(next);
        } catch (Exception error) {
            Log.w("TvFavorites", "Cannot prepare favorite channels", error);
        }
    }

    /**
     * Saved ids with no catalog entry are skipped but not removed, so they return if the channel
     * appears again.
     */
    private static ArrayList<Object> favorites(State state) {
        ArrayList<Object> list = new ArrayList<>();
        for (String id : state.saved) {
            Object source = state.catalog.get(id);
            Object copy = source == null ? null : favoriteCopy(source);
            if (copy != null) list.add(copy);
        }
        return list;
    }

    /**
     * The second state lookup returns the same cached State that augment used, so the browser is
     * recorded on the State whose catalog was just rebuilt.
     */
    public static synchronized void attach(Object browser, Object session, LinkedHashMap groups) {
        augment(session, groups);
        try {
            State state = state(session);
            if (state != null) state.browser = new WeakReference<>(browser);
        } catch (Exception error) {
            Log.w("TvFavorites", "Cannot attach browser", error);
        }
    }

    /**
     * Unwraps at most 8 ContextWrapper layers and returns null at a non-wrapper context or after
     * the eighth step.
     */
    private static Activity activity(Context value) {
        Context current = value;
        for (int i = 0; i < 8; i++) {
            if (current instanceof Activity) return (Activity) current;
            if (!(current instanceof ContextWrapper)) return null;
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    /**
     * Returns true when the view was handled, either with listeners installed or cleared for an
     * info card, and false when no activity, fragment or state is found or reflection fails.
     */
    public static synchronized boolean bind(View view, Object channel) {
        try {
            Activity activity = activity(view.getContext());
            if (activity == null) return false;
            Object host = call(activity, "getSupportFragmentManager");
            Object browser = host.getClass().getMethod("findFragmentByTag", String.class).invoke(host, "MainFragment");
            if (browser == null) return false;
            State state = state(get(browser, "playlist"));
            if (state == null) return false;
            state.browser = new WeakReference<>(browser);
            if (info(channel)) {
                // Clearing the handlers means a view previously bound to a normal channel no
                // longer toggles when it shows an info card.
                view.setOnKeyListener(null);
                view.setOnLongClickListener(null);
                view.setLongClickable(false);
                return true;
            }

            String id = identity(channel);
            // Registering the channel here lets toggle and favorites resolve this id even before
            // augment has seen it.
            state.catalog.put(id, channel);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View value) {
                    toggle(view, state, id);
                    return true;
                }
            });
            view.setLongClickable(true);
            // Handles center/enter itself: a short press becomes performClick on key up, and a
            // hold toggles once, either from the delayed runnable or from a repeat flagged as
            // long-press, whichever comes first; held stops a second toggle.
            view.setOnKeyListener(new View.OnKeyListener() {
                private final Handler handler = new Handler(Looper.getMainLooper());
                private boolean down;
                private boolean held;
                private final Runnable hold = new Runnable() {
                    @Override
                    public void run() {
                        // If focus left the view before the timeout, the pending hold does
                        // nothing.
                        if (!down || !view.hasFocus()) return;
                        held = true;
                        toggle(view, state, id);
                    }
                };

                @Override
                public boolean onKey(View value, int code, KeyEvent event) {
                    if (code != KeyEvent.KEYCODE_DPAD_CENTER
                            && code != KeyEvent.KEYCODE_ENTER
                            && code != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        // Other keys are passed on so D-pad navigation still works.
                        return false;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getRepeatCount() == 0) {
                            down = true;
                            held = false;
                            handler.postDelayed(hold, ViewConfiguration.getLongPressTimeout());
                        } else if (down && !held && event.isLongPress()) {
                            handler.removeCallbacks(hold);
                            held = true;
                            toggle(view, state, id);
                        }
                        // Down events are consumed so the view's default click handling does not
                        // fire as well.
                        return true;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        handler.removeCallbacks(hold);
                        // A click fires only when the press did not become a hold and the up event
                        // was not canceled.
                        boolean click = down && !held && !event.isCanceled();
                        down = false;
                        if (click) view.performClick();
                        return true;
                    }
                    return true;
                }
            });
            return true;
        } catch (Exception error) {
            Log.w("TvFavorites", "Cannot bind channel", error);
            return false;
        }
    }

    /**
     * Adding is refused once 30 ids are saved, while removal always proceeds; a new id is
     * appended, so favorites show in the order they were added.
     */
    static synchronized void toggle(View view, final State state, final String id) {
        boolean saving = !state.saved.contains(id);
        if (saving) {
            if (state.saved.size() >= 30) {
                Toast.makeText(view.getContext(), "Tối đa 30 kênh yêu thích", Toast.LENGTH_SHORT).show();
                return;
            }
            state.saved.add(id);
        } else {
            state.saved.remove(id);
        }
        JSONArray array = new JSONArray();
        for (String item : state.saved) array.put(item);
        // commit is synchronous, so its result decides whether the in-memory change stays; on
        // failure the set is reverted to match what is stored.
        boolean written = context.getSharedPreferences("calveza_tv_favorites", Context.MODE_PRIVATE)
                .edit().putString(state.source, array.toString()).commit();
        if (!written) {
            if (saving) {
                state.saved.remove(id);
            } else {
                state.saved.add(id);
            }
            Toast.makeText(view.getContext(), "Không lưu được kênh yêu thích", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(view.getContext(),
                saving ? "Đã thêm vào Kênh yêu thích" : "Đã bỏ khỏi Kênh yêu thích", Toast.LENGTH_SHORT).show();
        // Posted to the main looper because the refresh touches the browser's views; if the
        // browser was collected, nothing updates until the next augment.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Object browser = state.browser == null ? null : state.browser.get();
                    if (browser == null) return;
                    ((LinkedHashMap) get(browser, "groupedChannels")).put(FAVORITES, favorites(state));
                    if (FAVORITES.equals(text(browser, "selectedGroup"))) {
                        // favorites is built a second time here, so the shown list and the map
                        // entry hold separate copies.
                        browser.getClass().getMethod("showChannels", ArrayList.class).invoke(browser, favorites(state));
                    }
                } catch (Exception error) {
                    Log.w("TvFavorites", "Cannot refresh favorites", error);
                }
            }
        });
    }
}
