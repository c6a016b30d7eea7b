/*
 * Tests the home grid of PlaylistActivity. It covers adding playlists through the add dialog from
 * a file that PlaylistStub serves, and opening a tile into HostActivity with its playlist_id. It
 * also covers the source-password prompt, the default playlist that opens at start, and rename and
 * delete. Each test starts with access granted and a new database, so the grid begins with the
 * four seeded sources.
 */
package app.calveza.main;

import static app.calveza.main.HomeTestKit.await;
import static app.calveza.main.HomeTestKit.click;
import static app.calveza.main.HomeTestKit.dialog;
import static app.calveza.main.HomeTestKit.inDialog;
import static app.calveza.main.HomeTestKit.tile;
import static app.calveza.main.HomeTestKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.calveza.R;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PlaylistStub;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomePlaylistTest {
    /**
     * PlaylistStub serves files from this folder; one.m3u is written there before the server
     * starts.
     */
    @Rule public TemporaryFolder served = new TemporaryFolder();
    private PlaylistActivity home;

    @Before
    public void start() throws Exception {
        HomeTestKit.grant(RuntimeEnvironment.getApplication());
        // A one-channel M3U, so an add that points at this file has a list that loads.
        Files.writeString(new File(served.getRoot(), "one.m3u").toPath(), "#EXTM3U\n#EXTINF:-1 group-title=\"Thể thao\",Kênh 1\nhttps://sources.example/live/1.m3u8\n");
        PlaylistStub.folder = served.getRoot();
        StubServer.start();
        PlaylistStub.register();
        home = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
    }

    /**
     * Opens the add dialog from the home button, fills in name and URL, and presses button -1
     * (DialogInterface.BUTTON_POSITIVE). It then waits until the grid grows or the dialog's status
     * starts with the error prefix "Lỗi".
     */
    private void add(String name, String file) throws Exception {
        // The count is taken before the click so that a successful add shows up as growth.
        int before = home.playlistAdapter.getItemCount();
        home.findViewById(R.id.home_button).performClick();
        type("Tên danh sách", name);
        type("URL", "https://sources.example/lists/" + file);
        ((AlertDialog) dialog()).getButton(-1).performClick();
        await(() -> home.playlistAdapter.getItemCount() > before || ((TextView) dialog().findViewById(R.id.load_status)).getText().toString().startsWith("Lỗi"));
    }

    private String name(int position) {
        return ((TextView) tile(home, position).findViewById(R.id.tile_name)).getText().toString();
    }

    @Test
    public void playlistsAddedThroughTheDialogShowInTheGridAndOpen() throws Exception {
        // The four bundled sources are seeded on the first start.
        assertEquals(4, home.playlistAdapter.getItemCount());
        add("Một", "one.m3u");
        // After a successful add the status holds at most the loading text. Removing that text
        // must leave nothing, which means no error was shown.
        assertEquals("", ((TextView) dialog().findViewById(R.id.load_status)).getText().toString().replace("Đang tải danh sách phát...", ""));
        add("Hai", "one.m3u");
        // New playlists go after the four seeded ones, in the order they were added.
        assertEquals("Một", name(4));
        assertEquals("Hai", name(5));
        // A missing file leaves the dialog open with an error and adds nothing, so the count stays
        // at six.
        add("Hỏng", "missing.m3u");
        assertTrue(dialog().isShowing());
        assertTrue(((TextView) dialog().findViewById(R.id.load_status)).getText().toString().startsWith("Lỗi"));
        assertEquals(6, home.playlistAdapter.getItemCount());

        tile(home, 5).performClick();
        // getNextStartedActivity also removes the intent from Robolectric's queue.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(home.playlistAdapter.playlists.get(5).getId(), started.getLongExtra("playlist_id", -1));
    }

    @Test
    public void aSourcePasswordIsAskedOnTheNextOpen() throws Exception {
        tile(home, 0).performLongClick();
        click("Tạo mật khẩu nguồn");
        type("Mật khẩu mới (4 số)", "1234");
        type("Nhập lại 4 số", "1234");
        click("Lưu mật khẩu");
        await(() -> !dialog().isShowing());

        tile(home, 0).performClick();
        // A locked source opens a PIN dialog instead of starting an activity.
        assertNull(shadowOf(home).getNextStartedActivity());
        type("Nhập 4 số đã đặt", "4321");
        click("Mở nguồn");
        await(() -> find("Mật khẩu chưa đúng. Vui lòng nhập lại."));
        assertNull(shadowOf(home).getNextStartedActivity());
        type("Nhập 4 số đã đặt", "1234");
        click("Mở nguồn");
        // peek leaves the intent queued so that the next line can take and read it.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(home.playlistAdapter.playlists.get(0).getId(), shadowOf(home).getNextStartedActivity().getLongExtra("playlist_id", -1));
    }

    private static boolean find(String text) {
        return HomeTestKit.find(dialog().getWindow().getDecorView(), text) != null;
    }

    @Test
    public void theDefaultPlaylistOpensAtStartUntilCleared() {
        // The default is stored in the activity's prefs under default_playlist_id as the
        // playlist's row id.
        long id = home.playlistAdapter.playlists.get(1).getId();
        tile(home, 1).performLongClick();
        click("Đặt làm màn hình chính");
        assertEquals(id, home.prefs.getLong("default_playlist_id", -1));

        // A new PlaylistActivity reads the default during setup and at once starts the activity
        // for that playlist.
        home = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        assertEquals(id, shadowOf(home).getNextStartedActivity().getLongExtra("playlist_id", -1));
        tile(home, 1).performLongClick();
        click("Bỏ đặt làm màn hình chính");
        home = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        // Once the default is cleared, a new home screen starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // A default whose playlist is gone is dropped at start.
        home.prefs.edit().putLong("default_playlist_id", 999).commit();
        home = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        assertNull(shadowOf(home).getNextStartedActivity());
        // A default whose id is not in the database is removed from prefs, not just ignored.
        assertFalse(home.prefs.contains("default_playlist_id"));
    }

    @Test
    public void renameChangesTheGridAndDeleteRemovesThePlaylist() {
        tile(home, 2).performLongClick();
        click("Đổi tên");
        AlertDialog rename = (AlertDialog) dialog();
        // A name of only spaces counts as empty: the error is set on the TextInputLayout and the
        // dialog stays open.
        type("Tên danh sách", "   ");
        rename.getButton(-1).performClick();
        assertEquals("Vui lòng nhập tên danh sách phát", ((TextInputLayout) rename.findViewById(R.id.name_layout)).getError().toString());
        assertTrue(rename.isShowing());
        type("Tên danh sách", "Bóng đá");
        rename.getButton(-1).performClick();
        assertEquals("Bóng đá", name(2));

        long id = home.playlistAdapter.playlists.get(2).getId();
        tile(home, 2).performLongClick();
        // The first click picks the menu entry; the second confirms in the dialog that follows,
        // which has a button with the same label.
        click("Xóa nguồn");
        click("Xóa nguồn");
        // Four seeded playlists minus one leaves three, and the row is also gone from the
        // repository.
        assertEquals(3, home.playlistAdapter.getItemCount());
        assertNull(home.playlistRepo.getPlaylistById(id));
    }
}
