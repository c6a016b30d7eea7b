/*
 * Checks HighlightIdentity's string rules on backend URLs. isPlaylist and source recognise signed
 * download links for highlight or karaoke ids. id derives a key for a single video from its query.
 * renew moves a fresh signature onto a saved video link. The id check on a renewed link ties the
 * last two together, because renewal must not change which video a link names.
 */
package app.calveza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** HighlightIdentity: which URLs are highlight playlists, the ids of their videos, and renewal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FavoritesHighlightIdentityTest {
    private static final String PLAYLIST =
            "https://api-primary.example/getlink/iptv-download.php?id=highlight-test&device=d&credential=c&exp=1&sig=s";

    @Test
    public void playlistsAreHttpsBackendDownloadsOfAKnownId() {
        assertTrue(HighlightIdentity.isPlaylist(PLAYLIST));
        assertEquals("highlight", HighlightIdentity.source(PLAYLIST));
        assertEquals("karaoke", HighlightIdentity.source(PLAYLIST.replace("highlight-test", "karaoke-test")));
        // The standby host is accepted too. The scheme, default port, host, id and php path are
        // each required, since each following case changes one of them.
        assertTrue(HighlightIdentity.isPlaylist(PLAYLIST.replace("api-primary", "api-standby")));
        assertFalse(HighlightIdentity.isPlaylist(PLAYLIST.replace("highlight-test", "movie-kk-test")));
        assertFalse(HighlightIdentity.isPlaylist(PLAYLIST.replace("https:", "http:")));
        assertFalse(HighlightIdentity.isPlaylist(PLAYLIST.replace(".example/", ".example:8443/")));
        assertFalse(HighlightIdentity.isPlaylist(PLAYLIST.replace("api-primary.example", "sources.example")));
        assertFalse(HighlightIdentity.isPlaylist(PLAYLIST.replace("iptv-download.php", "highlight-play.mp4")));
    }

    @Test
    public void videoIdsPreferTheYoutubeIdThenProviderAndEvent() {
        String page = "https://api-primary.example/getlink/highlight-youtube.html?yt=abcDEF_12-x&event=e1&id=karaoke-test";
        // The yt value wins over event. The source prefix comes from the id parameter, so
        // karaoke-test gives karaoke.
        assertEquals("karaoke|yt:abcDEF_12-x", HighlightIdentity.id(page));
        // On this play link the key is provider:event even though yt is set. With no id parameter
        // the source is highlight.
        assertEquals("highlight|bdp:match-7", HighlightIdentity.id(
                "https://api-primary.example/getlink/highlight-play.m3u8?provider=bdp&event=match-7&yt=short"));
        assertEquals("highlight|24h:x", HighlightIdentity.id(
                "https://api-standby.example/getlink/highlight-play.mp4?provider=24h&event=x"));
        // An empty string means no key. An unlisted provider, an event containing a space, a page
        // other than the YouTube page and a non-backend host all give one.
        assertEquals("", HighlightIdentity.id(
                "https://api-primary.example/getlink/highlight-play.mp4?provider=vimeo&event=x"));
        assertEquals("", HighlightIdentity.id(
                "https://api-primary.example/getlink/highlight-play.mp4?provider=yt&event=bad%20event"));
        assertEquals("", HighlightIdentity.id(
                "https://api-primary.example/getlink/other.html?yt=abcDEF_12-x"));
        assertEquals("", HighlightIdentity.id("https://www.youtube.com/embed/abcDEF_12-x?yt=abcDEF_12-x"));
    }

    @Test
    public void renewalTakesTheFreshSignatureAndKeepsTheVideo() {
        String saved = "https://api-standby.example/getlink/highlight-play.m3u8?provider=yt&event=goal&id=highlight-test"
                + "&device=old&credential=old&exp=1&sig=old&source=a";
        String fresh = "https://api-primary.example/getlink/iptv-download.php?id=highlight-test&device=d2"
                + "&credential=c%202&exp=99&sig=s2";
        String renewed = HighlightIdentity.renew(saved, fresh);
        // device, credential, exp and sig are replaced in place from the fresh link, with the
        // space in the credential re-encoded as a plus. provider, event, id and source stay as
        // they were.
        assertEquals("https://api-standby.example/getlink/highlight-play.m3u8?provider=yt&event=goal"
                + "&id=highlight-test&device=d2&credential=c+2&exp=99&sig=s2&source=a", renewed);
        assertEquals(HighlightIdentity.id(saved), HighlightIdentity.id(renewed));
        // A fresh link without sig, or one that is not a backend playlist, leaves the saved link
        // unchanged.
        assertEquals(saved, HighlightIdentity.renew(saved, fresh.replace("&sig=s2", "")));
        assertEquals(saved, HighlightIdentity.renew(saved, "https://sources.example/list.m3u"));
    }
}
