/*
 * Exercises the favourites and history groups of the media browser through MediaFixture. A long
 * press toggles an item in a favourites group, and playing an item puts it at the head of a
 * watched group. The lists are then reopened to check what was kept. TV channels, movies and
 * highlight videos each use group names held as constants on TvFavorites, MovieLibrary and
 * HighlightLibrary. The tests read members from the browser's groupedChannels map.
 */
package app.calveza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.calveza.model.Channel;
import app.calveza.ui.BrowserFixture;
import app.calveza.ui.MainFragment;
import app.calveza.ui.PlayerFixture;
import app.calveza.ui.PlayerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** TV favourites, movie history and favourites, highlight video history and favourites. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesGroupsTest {
    /**
     * Ends with an empty sig value, so each test appends one and gets two addresses that differ
     * only in their signature.
     */
    private static final String HIGHLIGHT = "https://api-primary.example/getlink/iptv-download.php?id=highlight-test"
            + "&device=d&credential=c&exp=1&sig=";

    @Before
    public void setUp() throws Exception {
        MediaFixture.setUp();
    }

    @Test
    public void aLongPressOnATvTileTogglesItInTheFavouritesGroup() throws Exception {
        MainFragment browser = MediaFixture.open("TV", "https://sources.example/lists/tv.m3u");
        // The favourites group is expected first in the group list even before anything has been
        // added.
        assertEquals(TvFavorites.FAVORITES, BrowserFixture.groups(browser).get(0));
        MediaFixture.select(browser, "Thời sự");
        MediaFixture.tile(browser, "VTV1").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One long press adds VTV1. Its entry carries FAVORITES as its group rather than the group
        // it was picked from.
        assertEquals(Arrays.asList("VTV1"), MediaFixture.names(browser.groupedChannels.get(TvFavorites.FAVORITES)));
        assertEquals(TvFavorites.FAVORITES, ((Channel) ((java.util.List<?>) browser.groupedChannels.get(TvFavorites.FAVORITES)).get(0)).group);
        // A second press on VTV1 removes it and the press on VTV2 adds that one, leaving only
        // VTV2.
        MediaFixture.tile(browser, "VTV1").performLongClick();
        MediaFixture.tile(browser, "VTV2").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("VTV2"), MediaFixture.names(browser.groupedChannels.get(TvFavorites.FAVORITES)));

        // Reopening the same list restores the stored favourites and opens on the favourites
        // group, so VTV2 is the only tile.
        MainFragment again = MediaFixture.open("TV", "https://sources.example/lists/tv.m3u");
        assertEquals(TvFavorites.FAVORITES, again.selectedGroup);
        assertEquals(Arrays.asList("VTV2"), BrowserFixture.tiles(again));
    }

    @Test
    public void aPlayedMovieShowsInHistoryAndALongPressedOneInFavourites() throws Exception {
        MainFragment browser = MediaFixture.open("Phim KK", "https://sources.example/lists/movies.m3u?id=movie-kk-test");
        MediaFixture.select(browser, "PHIM BỘ");
        // A long press on a movie tile adds it to the movie favourites group.
        MediaFixture.tile(browser, "Bão Tuyết Phương Nam").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Bão Tuyết Phương Nam"), MediaFixture.names(browser.groupedChannels.get(MovieLibrary.FAVORITES)));

        MediaFixture.tile(browser, "Bão Tuyết Phương Nam").performClick();
        // Clicking a movie first shows an episode picker. Item 1 is its second choice, and the
        // player names the channel after the title plus that episode.
        assertTrue(PlayerFixture.until(MediaFixture::picker));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        PlayerFragment player = MediaFixture.playing(browser);
        assertEquals("Bão Tuyết Phương Nam · Tập 2 (Thuyết minh)", player.mainPanel.channel.name);
        shadowOf(Looper.getMainLooper()).idle();
        // The watched group lists the movie under its plain title, and lastEpisode keeps the
        // episode that was played.
        assertEquals("Bão Tuyết Phương Nam", MediaFixture.names(browser.groupedChannels.get(MovieLibrary.WATCHED)).get(0));
        assertEquals("Tập 2 (Thuyết minh)", MovieLibrary.lastEpisode(
                ((java.util.List<?>) browser.groupedChannels.get(MovieLibrary.WATCHED)).get(0)));
    }

    @Test
    public void highlightVideosKeepTheirGroupsUnderARenewedPlaylistUrl() throws Exception {
        // The favourite and the watched entry are recorded under the address ending in s1.
        MainFragment browser = MediaFixture.open("Highlight", HIGHLIGHT + "s1");
        MediaFixture.tile(browser, "Bàn thắng đẹp").performLongClick();
        MediaFixture.tile(browser, "Tổng hợp vòng 1").performClick();
        MediaFixture.playing(browser);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Bàn thắng đẹp"), MediaFixture.names(browser.groupedChannels.get(HighlightLibrary.FAVORITES)));
        assertEquals(Arrays.asList("Tổng hợp vòng 1"), MediaFixture.names(browser.groupedChannels.get(HighlightLibrary.WATCHED)));

        // A list with another name and a new signature still shows the same favourites and
        // history. The favourite's stored URL now carries sig=s2.
        MainFragment renewed = MediaFixture.open("Highlight mới", HIGHLIGHT + "s2");
        MediaFixture.select(renewed, HighlightLibrary.FAVORITES);
        Channel favourite = (Channel) ((java.util.List<?>) renewed.groupedChannels.get(HighlightLibrary.FAVORITES)).get(0);
        assertTrue(favourite.urls.get(0).url, favourite.urls.get(0).url.startsWith("https://api-primary.example/")
                && favourite.urls.get(0).url.endsWith("&sig=s2"));
        assertEquals(Arrays.asList("Tổng hợp vòng 1"), MediaFixture.names(renewed.groupedChannels.get(HighlightLibrary.WATCHED)));
        // Long-pressing a favourite added under the earlier address removes it here.
        MediaFixture.tile(renewed, "Bàn thắng đẹp").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), MediaFixture.names(renewed.groupedChannels.get(HighlightLibrary.FAVORITES)));

        // A video registered from its page address joins the same favourites.
        Channel online = new Channel();
        online.name = "Video mới";
        online.episodes_url = "https://api-primary.example/getlink/highlight-youtube.html?yt=abcDEF_12-x&id=highlight-test";
        online.urls = new ArrayList<>();
        View row = new View(renewed.requireContext());
        // HighlightLibrary.online is given a plain view for a channel known only by its page
        // address. The long press that follows adds that channel to the open list's favourites.
        HighlightLibrary.online(row, online, online.episodes_url);
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Video mới"), MediaFixture.names(renewed.groupedChannels.get(HighlightLibrary.FAVORITES)));
    }
}
