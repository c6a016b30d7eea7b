/*
 * Checks source passwords on the home grid. The create dialog needs two equal entries of exactly
 * four digits. The hash is stored under playlist:<id>, or under remote:<id> for a playlist whose
 * URL carries an id query parameter. Removing a password asks for the stored PIN first. All dialog
 * steps use HomeTestKit, which acts on the latest dialog.
 */
package app.calveza.lock;

import static app.calveza.main.HomeTestKit.await;
import static app.calveza.main.HomeTestKit.click;
import static app.calveza.main.HomeTestKit.dialog;
import static app.calveza.main.HomeTestKit.find;
import static app.calveza.main.HomeTestKit.tile;
import static app.calveza.main.HomeTestKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import app.calveza.main.HomeTestKit;
import app.calveza.main.PlaylistActivity;
import app.calveza.model.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeSourceLockTest {

    private static boolean shows(String text) {
        return find(dialog().getWindow().getDecorView(), text) != null;
    }

    /**
     * Fills both fields of the latest dialog and presses save. A rejected entry leaves the dialog
     * open, so the next call fills it again.
     */
    private static void create(String first, String second) {
        type("Mật khẩu mới (4 số)", first);
        type("Nhập lại 4 số", second);
        click("Lưu mật khẩu");
    }

    @Test
    public void passwordsAreKeyedByRemoteIdOrPlaylistIdAndNeedFourMatchingDigits() throws Exception {
        HomeTestKit.grant(RuntimeEnvironment.getApplication());
        PlaylistActivity home = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        Playlist remote = new Playlist();
        remote.setName("Karaoke");
        remote.setUrl("https://api-primary.example/getlink/iptv-download.php?id=karaoke-test&device=d&sig=s");
        // The URL carries id=karaoke-test, so this lock is keyed by that id rather than the row
        // id. After refreshPlaylists it sits at position 4, behind the four seeded sources.
        home.playlistRepo.insertPlaylist(remote);
        home.refreshPlaylists();
        SharedPreferences passwords = SourceLock.prefs(home);

        tile(home, 0).performLongClick();
        click("Tạo mật khẩu nguồn");
        create("12a4", "12a4");
        // A non-digit entry and a three-digit entry get the same error.
        assertTrue(shows("Vui lòng nhập đúng 4 số (0–9)."));
        create("123", "123");
        assertTrue(shows("Vui lòng nhập đúng 4 số (0–9)."));
        create("1234", "1243");
        assertTrue(shows("Hai mật khẩu chưa khớp."));
        create("1234", "1234");
        await(() -> !dialog().isShowing());
        long id = home.playlistAdapter.playlists.get(0).getId();
        String stored = passwords.getString("playlist:" + id, "");
        // The stored form is v1:120000 followed by two hex fields of 16 and 32 bytes. Rewriting
        // 120000 as 1000 makes the same PIN fail to match.
        assertTrue(stored.matches("v1:120000:[0-9a-f]{32}:[0-9a-f]{64}"));
        assertTrue(PasswordHash.matches("1234".toCharArray(), stored));
        assertFalse(PasswordHash.matches("1234".toCharArray(), stored.replace("v1:120000", "v1:1000")));

        tile(home, 4).performLongClick();
        click("Tạo mật khẩu nguồn");
        create("0000", "0000");
        await(() -> passwords.contains("remote:karaoke-test"));
        // Exactly two entries exist, one for each locked source, and the file holds no other keys.
        assertEquals(2, passwords.getAll().size());

        // Removing asks for the stored PIN first.
        tile(home, 0).performLongClick();
        click("Xóa mật khẩu nguồn");
        // A wrong PIN keeps the entry and shows the retry error in the same dialog.
        type("Nhập 4 số đã đặt", "9999");
        click("Xóa mật khẩu");
        await(() -> shows("Mật khẩu chưa đúng. Vui lòng nhập lại."));
        type("Nhập 4 số đã đặt", "1234");
        click("Xóa mật khẩu");
        await(() -> !passwords.contains("playlist:" + id));
    }
}
