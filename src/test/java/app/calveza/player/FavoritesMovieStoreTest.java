/*
 * Tests MovieStore directly. source maps a list title and URL to a short source key, and id builds
 * a per-movie key from that source, a title and a descriptor. A store instance keeps a capped
 * history and a capped favourites list, and both survive a round trip through json(). Stores start
 * from an empty string or from json() output, and an unsupported version is refused.
 */
package app.calveza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MovieStore's rules: source keys, ids, the limit of 30, newest first, and the saved form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FavoritesMovieStoreTest {
    @Test
    public void sourceKeysComeFromTheQueryThenTheTitleThenThePath() {
        // An id parameter of the form movie-<key>-test decides the source, even when the title
        // suggests another one.
        assertEquals("kk", MovieStore.source("Phim", "https://sources.example/list.m3u?device=d&id=movie-kk-test"));
        assertEquals("hihi", MovieStore.source("KKPhim", "https://sources.example/x?id=movie-hihi-test"));
        // Without such an id the trimmed title decides: VSMOV gives vs and Mầm gives mam.
        assertEquals("vs", MovieStore.source("  VSMOV – Phim  ", "https://sources.example/a.m3u"));
        assertEquals("mam", MovieStore.source("Mầm Phim", "https://sources.example/a.m3u"));
        // Failing both, the file name in the path decides, ignoring case and anything after ? or
        // #. A TV title with a movie id gives an empty key.
        assertEquals("kk", MovieStore.source("Phim", "https://sources.example/lists/MV.m3u?x=1"));
        assertEquals("mam", MovieStore.source("Phim", "https://sources.example/lists/mp.m3u#top"));
        assertEquals("", MovieStore.source("TV", "https://sources.example/tv.m3u?id=movie-xx-test"));
    }

    @Test
    public void idsFollowTheSourceAndItsSavedForm() {
        // With a slug in the path, the id joins source, slug and the normalised title: lower case,
        // accents dropped, doubled and outer spaces removed.
        assertEquals("kk|bao-lua|bao lua", MovieStore.id("kk", " Bão  Lửa ", "https://phimapi.com/phim/bao-lua"));
        // A path segment containing a space is not taken as a slug, which leaves only the source
        // and the title.
        assertEquals("kk|bao lua", MovieStore.id("kk", "Bão Lửa", "https://phimapi.com/phim/bao lua"));
        // A MovieSearchApi descriptor for the same source gives source and slug, and the title is
        // left out.
        assertEquals("hihi|bao-mua-he", MovieStore.id("hihi", "Bão Mùa Hè [Vietsub]",
                MovieSearchApi.descriptor("hihi", "bao-mua-he", 1)));
        assertEquals("vs|bao-dem", MovieStore.id("vs", "Bão Đêm", MovieSearchApi.descriptor("vs", "bao-dem", 2)));
        String inline = "data:application/json;base64," + android.util.Base64.encodeToString(
                "{\"movie_source\":\"np\",\"movie_id\":\"bao-xa-f101\"}".getBytes(), android.util.Base64.NO_WRAP);
        assertEquals("np|bao-xa-f101", MovieStore.id("np", "Bão Xa", inline));
        // A descriptor naming a different source from the one passed is ignored, so the key falls
        // back to the title.
        assertEquals("np|bao xa", MovieStore.id("np", "Bão Xa", MovieSearchApi.descriptor("hihi", "bao-xa", 1)));
    }

    @Test
    public void historyKeepsTheNewestThirtyAndFavoritesToggle() throws Exception {
        MovieStore store = new MovieStore("");
        // Thirty-one entries with rising times. The oldest, kk|1, is pushed out at the limit, so
        // index 29 holds kk|2 and kk|1 has no last episode.
        for (int i = 1; i <= 31; i++) store.watched("kk|" + i, "Phim " + i, "", "Tập " + i, 1000L + i);
        ArrayList<JSONObject> history = store.list(false);
        assertEquals(MovieStore.HISTORY_LIMIT, history.size());
        assertEquals("kk|31", history.get(0).getString("id"));
        assertEquals("kk|2", history.get(29).getString("id"));
        assertEquals("", store.lastEpisode("kk|1"));
        assertEquals("Tập 31", store.lastEpisode("kk|31"));

        // Favourites are ordered newest first by the given time, so kk|40 at 6000 comes before
        // kk|5 at 5000. Toggling kk|40 again removes it.
        store.toggle("kk|5", "Phim 5", "snap", 5000L);
        store.toggle("kk|40", "Phim 40", "", 6000L);
        assertEquals("kk|40", store.list(true).get(0).getString("id"));
        assertTrue(store.favorite("kk|5"));
        store.toggle("kk|40", "Phim 40", "", 7000L);
        assertFalse(store.favorite("kk|40"));

        // Reloading keeps the one favourite with its snapshot and the 30 history entries. The
        // saved array still has 30 movies, so favourite kk|5 shares its history record.
        MovieStore reloaded = new MovieStore(store.json());
        assertEquals(1, reloaded.list(true).size());
        assertEquals("snap", reloaded.list(true).get(0).getString("snapshot"));
        assertEquals(30, reloaded.list(false).size());
        assertEquals(30, new JSONObject(reloaded.json()).getJSONArray("movies").length());
    }

    @Test
    public void favoritesStopAtThirtyAndOldFilesAreRefused() throws Exception {
        MovieStore store = new MovieStore("");
        // The last argument is the time, making vs|1 the oldest. It is the one no longer a
        // favourite once 31 have been toggled on.
        for (int i = 1; i <= 31; i++) store.toggle("vs|" + i, "Phim " + i, "", i);
        assertEquals(MovieStore.FAVORITES_LIMIT, store.list(true).size());
        assertFalse(store.favorite("vs|1"));
        try {
            // A version 2 file is rejected with a JSONException carrying this message.
            new MovieStore("{\"version\":2,\"movies\":[]}");
            throw new AssertionError("version 2 accepted");
        } catch (org.json.JSONException expected) {
            assertEquals("Unsupported library version", expected.getMessage());
        }
    }
}
