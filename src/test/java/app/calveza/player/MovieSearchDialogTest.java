/*
 * Drives the movie search dialog through its widgets under Robolectric. setUp opens a playlist,
 * chooses the search tab and keeps the newest dialog as the one under test. Helpers locate widgets
 * by type and text under the dialog's decor view. They press buttons and then wait until the
 * status line leaves the searching text. The tests cover input checks and paging, searching every
 * source at once, and opening a series result through its pickers into the player and stepping
 * episodes. They also cover a single movie that plays at once.
 */
package app.calveza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.calveza.ui.BrowserFixture;
import app.calveza.ui.MainFragment;
import app.calveza.ui.PlayerFixture;
import app.calveza.ui.PlayerFragment;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The search dialog, opening a result, the episode/server picker and next/previous, single movies. */
@RunWith(RobolectricTestRunner.class)
public class MovieSearchDialogTest {
    private MainFragment browser;
    /**
     * Taken right after the tab click, so it is whatever dialog that click showed last.
     */
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        MediaFixture.setUp();
        browser = MediaFixture.open("Phim KK", "https://sources.example/lists/movies.m3u?id=movie-kk-test");
        // Choosing the tab is what shows the dialog, so getLatestDialog on the next line picks it
        // up.
        MediaFixture.select(browser, MovieSearchUi.TAB);
        dialog = ShadowDialog.getLatestDialog();
    }

    /** Types the keyword, picks the source (spinner position), presses "Tìm" and waits for the status. */
    private String search(String keyword, int source) throws Exception {
        // The first EditText and the first Spinner are used, so the dialog is expected to hold one
        // of each.
        MediaFixture.find(dialog.getWindow().getDecorView(), EditText.class, null).setText(keyword);
        // Position 0 searches all sources, as the seven-result case shows; other positions pick a
        // single source.
        MediaFixture.find(dialog.getWindow().getDecorView(), Spinner.class, null).setSelection(source);
        return press("Tìm");
    }

    private String press(String button) throws Exception {
        // The status view is taken before the click so the wait below watches the same TextView.
        TextView status = statusView();
        MediaFixture.find(dialog.getWindow().getDecorView(), Button.class, button).performClick();
        // The wait ends as soon as the text differs from the searching message, so a reply that
        // settles within the click itself ends it at once.
        BrowserFixture.await(() -> !String.valueOf(status.getText()).equals("Đang tìm phim…"));
        return String.valueOf(status.getText());
    }

    private TextView statusView() {
        android.widget.LinearLayout root = (android.widget.LinearLayout) MediaFixture.find(
                dialog.getWindow().getDecorView(), GridView.class, null).getParent();
        // The status line is found by position, as the third child of the layout that holds the
        // grid, so reordering that layout breaks this lookup.
        return (TextView) root.getChildAt(2);
    }

    private GridView grid() {
        return MediaFixture.find(dialog.getWindow().getDecorView(), GridView.class, null);
    }

    @Test
    public void theSearchRowSearchesOneSourceOrAllWithPages() throws Exception {
        assertTrue(dialog.isShowing());
        // A blank keyword is refused with the 1-to-100-characters message before any source is
        // asked.
        assertEquals("Nhập tên phim từ 1 đến 100 ký tự", search("  ", 1));
        // Two hits on page 1 with a next page, which enables the "Trang sau" button checked below.
        assertEquals("Trang 1 · 2 kết quả", search("bão", 1));
        assertTrue(MediaFixture.find(dialog.getWindow().getDecorView(), Button.class, "Trang sau").isEnabled());
        // Page 2 holds the single remaining result, and the button turns off because no page
        // follows.
        assertEquals("Trang 2 · 1 kết quả", press("Trang sau"));
        assertEquals("Bão Cát", ((MovieSearchApi.Row) grid().getAdapter().getItem(0)).title);
        assertFalse(MediaFixture.find(dialog.getWindow().getDecorView(), Button.class, "Trang sau").isEnabled());
        // "BAO" in capitals and without diacritics still matches, giving seven rows across all
        // sources. The set below shows they come from six distinct sources.
        assertEquals("Trang 1 · 7 kết quả", search("BAO", 0));
        HashSet<String> sources = new HashSet<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) sources.add(((MovieSearchApi.Row) grid().getAdapter().getItem(i)).source);
        assertEquals(6, sources.size());
        // No match is a normal page with zero results, not an error.
        assertEquals("Trang 1 · 0 kết quả", search("không có phim này", 0));
    }

    @Test
    public void aResultOpensItsPickerAndStepsAlongOneServer() throws Exception {
        search("bão tuyết", 1);
        grid().performItemClick(null, 0, 0);
        // The first list dialog after the result click is answered with its first item, and only
        // then does the episode picker appear.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertTrue(PlayerFixture.until(MediaFixture::picker));
        ListView episodes = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(5, episodes.getCount());
        // Position 2 is the third entry, so Tập 3 plays.
        episodes.performItemClick(null, 2, 2);
        PlayerFragment player = MediaFixture.playing(browser);
        assertEquals("Bão Tuyết Phương Nam · Tập 3 (Vietsub)", player.mainPanel.channel.name);
        assertTrue(player.mainPanel.channel.urls.get(0).url.endsWith("v=bao-tuyet-vietsub-3"));

        // The picker listed five entries, but a forward step from Tập 3 stays put and shows the
        // end-of-list toast. Stepping thus keeps to the current server's episodes, and step still
        // returns true.
        assertTrue(SeriesPicker.step(player.mainPanel, 1));
        assertEquals("Đã ở đầu/cuối danh sách tập của server này", ShadowToast.getTextOfLatestToast());
        assertTrue(player.mainPanel.channel.urls.get(0).url.endsWith("v=bao-tuyet-vietsub-3"));
        assertTrue(SeriesPicker.step(player.mainPanel, -1));
        // The backward switch is posted, so the looper must run before the URL changes to episode
        // 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.mainPanel.channel.urls.get(0).url.endsWith("v=bao-tuyet-vietsub-2"));
    }

    @Test
    public void aSingleMoviePlaysWithoutAPicker() throws Exception {
        // Choosing the search tab in setUp leaves "PHIM LẺ" as the browser's selected group.
        assertEquals("PHIM LẺ", browser.selectedGroup);
        assertEquals("Trang 1 · 1 kết quả", search("mùa hè", 4));
        grid().performItemClick(null, 0, 0);
        PlayerFragment player = MediaFixture.playing(browser);
        assertEquals("Bão Mùa Hè [Vietsub]", player.mainPanel.channel.name);
        // An empty episodes_url is what a single movie carries, in place of a link to an episode
        // list.
        assertEquals("", player.mainPanel.channel.episodes_url);
        assertTrue(player.mainPanel.channel.urls.get(0).url.contains("/getlink/extra-play.m3u8?provider=hihi&slug=bao-mua-he"));
        assertFalse(MediaFixture.picker());
    }
}
