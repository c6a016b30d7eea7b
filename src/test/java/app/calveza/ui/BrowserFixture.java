/*
 * Prepares and drives the channel browser under Robolectric for the browser and player tests.
 * setUp resets two StateHolder values, starts StubServer and PlaylistStub, grants access with an
 * hour-long validity and sets the blacklists. setting writes straight into LocalConfig's private
 * settings JSON. openFromHome inserts a playlist into the database, clicks its tile on the home
 * grid and builds the HostActivity from the intent that click started. await, browser, groups and
 * tiles then read the outcome, pumping the main looper because background loads report through it.
 */
package app.calveza.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.calveza.access.Access;
import app.calveza.config.LocalConfig;
import app.calveza.main.HostActivity;
import app.calveza.main.PlaylistActivity;
import app.calveza.model.Playlist;
import app.calveza.utils.AppUtils;
import app.calveza.utils.PlaylistDatabaseHelper;
import app.calveza.utils.StateHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.PlaylistStub;
import stubs.StubServer;

/** Shared steps of the channel browser tests: stand-in, licence grant, settings, opening from home. */
public final class BrowserFixture {
    private BrowserFixture() {
    }

    /**
     * Starts the playlist stand-in, passes the licence gate the way the app does, sets the blacklists,
     * and clears what an earlier test's browser left in the shared state.
     */
    public static Context setUp() throws Exception {
        // StateHolder.INSTANCE is a static instance that outlives a single test, so these two
        // values are cleared before anything loads.
        StateHolder.INSTANCE.groupNames.setValue(null);
        StateHolder.INSTANCE.augmentedPlaylist.setValue(null);
        StubServer.start();
        PlaylistStub.register();
        Context context = RuntimeEnvironment.getApplication();
        // The time is in seconds, and expires is 3600 s later. For example, a now of 1000 gives an
        // expires of 4600.
        long now = System.currentTimeMillis() / 1000;
        Access.grant(context, new JSONObject().put("ok", true).put("updateRequired", false)
                .put("activationRequired", false).put("serverTime", now).put("expires", now + 3600));
        setting("blacklists", new JSONObject().put("channel_names", " Kênh Cấm ").put("groups", "NGƯỜI LỚN"));
        return context;
    }

    /** Changes one key of the app's settings (LocalConfig) for this test run. */
    public static void setting(String key, JSONObject value) throws Exception {
        // settings is a private field of LocalConfig, hence the reflection. put replaces any
        // earlier value under the same key, so a later call wins.
        Field field = LocalConfig.class.getDeclaredField("settings");
        field.setAccessible(true);
        ((JSONObject) field.get(AppUtils.config)).put(key, value);
    }

    /** Adds a playlist, opens the home screen, clicks its tile and starts the HostActivity it asks for. */
    public static HostActivity openFromHome(String name, String url) {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist();
        playlist.setName(name);
        playlist.setUrl(url);
        PlaylistDatabaseHelper.getInstance(context).insertPlaylist(playlist);
        PlaylistActivity home = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        RecyclerView grid = home.findViewById(0x7f0a01ce);
        List<Playlist> shown = ((adapters.PlaylistAdapter) grid.getAdapter()).playlists;
        // position stays -1 when no shown playlist has the name. When names repeat, the last match
        // is taken.
        int position = -1;
        for (int i = 0; i < shown.size(); i++) {
            if (name.equals(shown.get(i).getName())) position = i;
        }
        // Scrolling and then idling lets the RecyclerView lay out the target row. Without that
        // there is no view holder for a position off screen, and the click below would fail.
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Under Robolectric the click only records the intent. The HostActivity is built and set
        // up from that intent here.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(HostActivity.class, next).setup().get();
    }

    /** Runs the main looper until the condition holds (background loads report through it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 15 s of wall-clock time. When it runs out, the method returns without
        // failing, and the caller's own assertion reports the problem.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post their results to the main looper
            // before the next idle.
            Thread.sleep(20);
        }
        // One last idle runs anything posted after the condition was last checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MainFragment browser(HostActivity host) {
        return (MainFragment) host.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    /**
     * Returns the group list's items as strings, in adapter order. The list is empty when the
     * ListView has no adapter yet.
     */
    public static List<String> groups(MainFragment fragment) {
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(0x7f0a0190)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
        return out;
    }

    /** The names on the grid's tiles. */
    public static List<String> tiles(MainFragment fragment) {
        RecyclerView grid = fragment.getView().findViewById(0x7f0a01d7);
        List<String> out = new ArrayList<>();
        // A hidden grid gives an empty list, so await(() -> !tiles(...).isEmpty()) keeps waiting
        // while the grid is hidden.
        if (grid.getVisibility() != android.view.View.VISIBLE) return out;
        shadowOf(Looper.getMainLooper()).idle();
        // Only child views that are laid out are read. Tiles scrolled out of view are not listed,
        // and the order is that of the grid's children.
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(String.valueOf(((android.widget.TextView) grid.getChildAt(i).findViewById(app.calveza.R.id.channel_name)).getText()));
        }
        return out;
    }
}
