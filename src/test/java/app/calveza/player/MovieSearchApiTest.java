/*
 * Checks how MovieSearchApi.parse turns each source's reply into a Page of rows plus a "more"
 * flag, and how saved() reads back descriptors and backend episode links. Each parse call takes
 * the source key, the raw body and the requested page number. Bad replies must raise an
 * IOException carrying an exact message. The "np" case goes through DirectExtraSearch.attempt with
 * a lambda in place of the fetcher, so no request leaves the test.
 */
package app.calveza.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MovieSearchApi.parse for each site's reply form, and the saved forms that saved() reads back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MovieSearchApiTest {
    @Test
    public void kkRowsSkipBadItemsAndJoinRelativePostersToTheCdn() throws Exception {
        MovieSearchApi.Page page = MovieSearchApi.parse("kk", "{\"status\":\"success\",\"data\":{"
                + "\"APP_DOMAIN_CDN_IMAGE\":\"https://cdn.example\",\"items\":["
                + "{\"slug\":\"a-1\",\"name\":\" A \",\"poster_url\":\"//up/a.jpg\",\"lang\":\"Vietsub\",\"year\":2020},"
                + "{\"slug\":\"a-1\",\"name\":\"Again\"},{\"slug\":\"bad slug\",\"name\":\"B\"},{\"slug\":\"c\",\"name\":\"  \"},"
                + "{\"slug\":\"d\",\"name\":\"D\",\"thumb_url\":\"https://img.example/d.jpg\"}],"
                + "\"params\":{\"pagination\":{\"totalPages\":3}}}}", 2);
        assertEquals(2, page.rows.size());
        assertEquals("A", page.rows.get(0).title);
        assertEquals("https://cdn.example/up/a.jpg", page.rows.get(0).poster);
        assertEquals("2020", page.rows.get(0).year);
        assertEquals("https://img.example/d.jpg", page.rows.get(1).poster);
        // Page 2 of totalPages 3 leaves a page to come.
        assertTrue(page.more);
        // At page 3 of 3 nothing is left, and a boolean status true is accepted as well as
        // "success".
        assertFalse(MovieSearchApi.parse("kk", "{\"status\":true,\"data\":{\"items\":[],"
                + "\"params\":{\"pagination\":{\"totalPages\":3}}}}", 3).more);
        // A reply without params.pagination cannot say whether more pages exist, so it fails
        // rather than guessing.
        failsWith("Thiếu thông tin phân trang KKPhim", "kk", "{\"status\":true,\"data\":{\"items\":[]}}");
        // A false status fails with the source-has-no-results message even when items is present.
        failsWith("Nguồn chưa trả được kết quả", "kk", "{\"status\":false,\"data\":{\"items\":[]}}");
    }

    @Test
    public void mamAndVsRowsReadTheirOwnFields() throws Exception {
        // For mam the id comes from public_id, and the path in images.posters is preferred over
        // poster_url. The has_more flag decides paging.
        MovieSearchApi.Page mam = MovieSearchApi.parse("mam", "{\"status\":true,\"result\":{\"has_more\":true,\"items\":["
                + "{\"public_id\":\"m1\",\"title\":\"M\",\"poster_url\":\"https://p.example/x.jpg\","
                + "\"images\":{\"posters\":[{\"path\":\"https://p.example/poster.jpg\"}]}}]}}", 1);
        assertEquals("m1", mam.rows.get(0).id);
        assertEquals("https://p.example/poster.jpg", mam.rows.get(0).poster);
        assertTrue(mam.more);
        // Without has_more, mam falls back to total_pages: page 2 of 2 gives no more.
        assertFalse(MovieSearchApi.parse("mam", "{\"status\":true,\"result\":{\"total_pages\":2,\"items\":[]}}", 2).more);
        // vs keeps items and pagination at the top level rather than under data, and a relative
        // poster comes back as it is.
        MovieSearchApi.Page vs = MovieSearchApi.parse("vs", "{\"status\":\"success\",\"items\":[{\"slug\":\"v\",\"name\":\"V\","
                + "\"poster_url\":\"/rel.jpg\"}],\"pagination\":{\"totalPages\":2}}", 1);
        assertEquals("/rel.jpg", vs.rows.get(0).poster);
        assertTrue(vs.more);
    }

    @Test
    public void npRowsSurviveALinkThatCannotBeResolved() throws Exception {
        // The lambda ignores its url and returns the same HTML. The first link's href holds a
        // space and must be skipped without losing the page. The second link gives the id
        // "phim-a-f12" (the file name without ".html") and a data-src poster joined to the
        // source's host.
        MovieSearchApi.Page page = DirectExtraSearch.attempt("np", "phim", 1, new MovieSearchApi.Cancel(),
                (url, cancel) -> "<div class=\"list-file-inpage\"><a href=\"/bad link.html\">x</a>"
                        + "<a href=\"/phim-a-f12.html\" title=\"Phim A\"><img data-src=\"/a.jpg\"></a></div>");
        assertEquals(1, page.rows.size());
        assertEquals("phim-a-f12", page.rows.get(0).id);
        assertEquals("https://nguonphime.site/a.jpg", page.rows.get(0).poster);
    }

    @Test
    public void savedReadsBackWhatDescriptorWritesAndTheBackendForms() {
        String descriptor = MovieSearchApi.descriptor("mam", "m1", 3);
        assertEquals("calveza-search://mam/m1?version=3", descriptor);
        assertArrayEquals(new String[] {"mam", "m1", "3"}, MovieSearchApi.saved(descriptor));
        // Version 0 is refused in the app's own descriptor form, although the vsmov link below
        // reads back a "0".
        assertNull(MovieSearchApi.saved("calveza-search://mam/m1?version=0"));
        assertNull(MovieSearchApi.saved("other-search://mam/m1?version=1"));
        // The provider parameter names the source. When slug repeats, the later value wins and is
        // percent-decoded ("a%2Db" becomes "a-b"). The version defaults to "1".
        assertArrayEquals(new String[] {"np", "a-b", "1"}, MovieSearchApi.saved(
                "https://free-test.worker.example/getlink/extra-episodes.php?slug=x&provider=np&slug=a%2Db"));
        // The extra-episodes form is only read back for some providers; "kk" gives null.
        assertNull(MovieSearchApi.saved(
                "https://free-test.worker.example/getlink/extra-episodes.php?provider=kk&slug=a"));
        // The vsmov-episodes path maps to source "vs" and keeps its version parameter as written.
        assertArrayEquals(new String[] {"vs", "v-1", "0"}, MovieSearchApi.saved(
                "https://free-test.worker.example/getlink/vsmov-episodes.php?slug=v-1&version=0"));
        assertNull(MovieSearchApi.saved("https://phimapi.com/phim/a"));
        assertNull(MovieSearchApi.saved(null));
    }

    /**
     * The fail() inside the try throws AssertionError, an Error rather than an Exception, so
     * neither catch swallows it and a body that parses still fails the test.
     */
    private static void failsWith(String message, String source, String body) {
        try {
            MovieSearchApi.parse(source, body, 1);
            fail("parsed " + body);
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        } catch (Exception other) {
            fail(other.toString());
        }
    }
}
