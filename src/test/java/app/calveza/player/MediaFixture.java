package app.calveza.player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.calveza.access.Access;
import app.calveza.main.HostActivity;
import app.calveza.model.Channel;
import app.calveza.ui.BrowserFixture;
import app.calveza.ui.MainFragment;
import app.calveza.ui.PlayerFixture;
import app.calveza.ui.PlayerFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.HighlightStub;
import stubs.MovieStub;

/** Shared steps of the favourites and movie search tests: stand-ins, licence with a token, tiles, groups. */
final class MediaFixture {
    private MediaFixture() {
    }

    /** Playlist, stream and movie stand-ins, and the licence granted with an access token. */
    static void setUp() throws Exception {
        PlayerFixture.setUp();
        MovieStub.register();
        HighlightStub.register();
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        Access.grant(context, new JSONObject().put("ok", true).put("updateRequired", false)
                .put("activationRequired", false).put("serverTime", now).put("expires", now + 3600).put("token", "media-token"));
    }

    /** Opens the playlist from home and waits until its groups are listed. */
    static MainFragment open(String name, String url) throws Exception {
        HostActivity host = BrowserFixture.openFromHome(name, url);
        MainFragment browser = BrowserFixture.browser(host);
        BrowserFixture.await(() -> browser.groupedChannels != null && !BrowserFixture.groups(browser).isEmpty());
        return browser;
    }

    /** Clicks the group's row in the browser's group list. */
    static void select(MainFragment browser, String group) throws Exception {
        ListView list = browser.channelList;
        int position = BrowserFixture.groups(browser).indexOf(group);
        assertTrue(group, position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grid tile of the named channel in the selected group. */
    static View tile(MainFragment browser, String name) throws Exception {
        BrowserFixture.await(() -> BrowserFixture.tiles(browser).contains(name));
        RecyclerView grid = browser.getView().findViewById(0x7f0a01d7);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(BrowserFixture.tiles(browser).indexOf(name));
        assertNotNull(name, holder);
        return holder.itemView;
    }

    /** Whether a choice dialog (not a progress dialog) is showing, as the episode picker is. */
    static boolean picker() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    static List<String> names(Object channels) {
        List<String> out = new ArrayList<>();
        if (channels != null) for (Object channel : (List<?>) channels) out.add(((Channel) channel).getName());
        return out;
    }

    static PlayerFragment player(MainFragment browser) {
        return (PlayerFragment) browser.requireActivity().getSupportFragmentManager().findFragmentByTag("PlayerFragment");
    }

    /** Waits until the player screen the browser opened is playing, and returns it. */
    static PlayerFragment playing(MainFragment browser) throws Exception {
        assertTrue(PlayerFixture.until(() -> player(browser) != null && player(browser).mainPanel != null
                && player(browser).mainPanel.player != null
                && player(browser).mainPanel.player.getPlaybackState() == androidx.media3.common.Player.STATE_READY));
        return player(browser);
    }

    /** The first view under root that is of the type and, when text is not null, shows that text. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((android.widget.TextView) root).getText())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
