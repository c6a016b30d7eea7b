/*
 * Checks how the browser turns playlists into groups and tiles. An M3U file and a JSON file must
 * give the same first four groups, the same first tiles and the same tiles per group. A playlist
 * id that is not in the database, and a list the server does not have, must each show the failure
 * text. For the missing list, that text must name the 404, and the grid and one other view must be
 * hidden.
 */
package app.calveza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.calveza.main.HostActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserLoadTest {

    @Test
    public void opensM3uAndJsonPlaylistsIntoGroupsAndGrid() throws Exception {
        BrowserFixture.setUp();
        // Both formats are checked in one test against identical expectations. The file name is
        // passed as the assertion message, so a failure names the format.
        for (String file : new String[] {"tv.m3u", "tv.json"}) {
            HostActivity host = BrowserFixture.openFromHome("Test " + file, "https://sources.example/lists/" + file);
            MainFragment browser = BrowserFixture.browser(host);
            BrowserFixture.await(() -> !BrowserFixture.tiles(browser).isEmpty());

            // Only the first four groups are compared, and later entries may follow.
            assertEquals(file, Arrays.asList("Thời sự", "Thể thao", "Chưa phân nhóm", "Phim"),
                    BrowserFixture.groups(browser).subList(0, 4));
            assertEquals(file, Arrays.asList("VTV1", "VTV2"), BrowserFixture.tiles(browser));

            ListView groups = host.findViewById(0x7f0a0190);
            // Positions 1 and 2 pick the second and third entries of the group list checked above.
            groups.performItemClick(null, 1, 1);
            // With a condition that always holds, await only idles the looper once, so the click's
            // result is shown before reading the tiles.
            BrowserFixture.await(() -> true);
            assertEquals(file, Arrays.asList("Bóng đá 24/7"), BrowserFixture.tiles(browser));
            groups.performItemClick(null, 2, 2);
            BrowserFixture.await(() -> true);
            assertEquals(file, Arrays.asList("Kênh lẻ"), BrowserFixture.tiles(browser));
        }
    }

    @Test
    public void failingPlaylistShowsTheFailureAndAnEmptyGrid() throws Exception {
        BrowserFixture.setUp();
        // A playlist id that the database does not hold opens an empty browser with the failure.
        HostActivity unknown = Robolectric.buildActivity(HostActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), HostActivity.class).putExtra("playlist_id", 999L)).setup().get();
        TextView failure = unknown.findViewById(0x7f0a025b);
        BrowserFixture.await(() -> failure.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, failure.getVisibility());

        HostActivity host = BrowserFixture.openFromHome("Broken", "https://sources.example/lists/missing.m3u");
        TextView empty = host.findViewById(0x7f0a025b);
        BrowserFixture.await(() -> empty.getVisibility() == View.VISIBLE);

        assertTrue(String.valueOf(empty.getText()), empty.getText().toString().contains("404"));
        // After the failure the grid is GONE, not just empty, as is the view with the other id.
        assertEquals(View.GONE, host.findViewById(0x7f0a01d7).getVisibility());
        assertEquals(View.GONE, host.findViewById(0x7f0a01bb).getVisibility());
    }
}
