/*
 * Covers ChannelPlayer's link rules. prepareStreamLinks drops links whose name or URL is
 * blacklisted in settings and puts Full HD links first. A link no format can read is tried with
 * each MIME type before the link error shows. MediaSourceHelper.toClearKeyJson converts JSON keys
 * or hex pairs into ClearKey JSON.
 */
package app.calveza.player2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.calveza.model.Channel;
import app.calveza.model.StreamLink;
import app.calveza.ui.BrowserFixture;
import app.calveza.ui.PlayerFixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerLinkRulesTest {

    /**
     * Arguments alternate URL then name. The player is built on a freshly set up activity, and
     * each link is built with the name before the URL.
     */
    private static ChannelPlayer player(String... urlsAndNames) {
        ChannelPlayer player = new ChannelPlayer(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        player.channel = new Channel();
        player.channel.name = "Test";
        player.channel.urls = new ArrayList<>();
        for (int i = 0; i < urlsAndNames.length; i += 2) player.channel.urls.add(new StreamLink(null, urlsAndNames[i + 1], urlsAndNames[i], null));
        return player;
    }

    @Test
    public void blacklistedLinksAreDroppedAndFullHdLinksComeFirst() throws Exception {
        PlayerFixture.setUp();
        // Names are matched without regard to case ("hỏng" matches "Hỏng"), and URLs are matched
        // on the "ads.example" host.
        BrowserFixture.setting("blacklists", new JSONObject().put("stream_names", "Hỏng, Quảng cáo").put("urls", "ads.example"));
        ChannelPlayer player = player("https://sources.example/streams/a.m3u8", "SD",
                "https://sources.example/streams/b.m3u8", "Kênh FullHD",
                "https://sources.example/streams/c.m3u8", "hỏng",
                "https://ads.example/streams/d.m3u8", "HD",
                "https://sources.example/streams/e.m3u8", "Full HD 2",
                "https://sources.example/streams/f.m3u8", "HD");
        // c is dropped by name and d by URL, leaving a, b, e and f. The two Full HD names
        // ("FullHD" and "Full HD") move to the front in their own order, and SD and HD keep
        // theirs.
        player.prepareStreamLinks();
        List<String> names = new ArrayList<>();
        for (StreamLink link : player.channel.urls) names.add(link.name);
        assertEquals(Arrays.asList("Kênh FullHD", "Full HD 2", "SD", "HD"), names);
        assertEquals(4, player.player.getMediaItemCount());
        assertEquals("Kênh FullHD", String.valueOf(player.linkButton.getText()));
    }

    @Test
    public void unreadableLinkTriesEachMimeTypeInOrderThenShowsTheLinkError() throws Exception {
        PlayerFixture.setUp();
        // A .json link that no media format can read.
        ChannelPlayer player = player("https://sources.example/streams/source2.json", "Dữ liệu");
        player.prepareStreamLinks();
        String url = player.channel.urls.get(0).url;
        TextView error = player.playerView.findViewById(androidx.media3.ui.R.id.exo_error_message);
        assertTrue(PlayerFixture.until(() -> String.valueOf(error.getText()).startsWith("Link lỗi!")));
        // Every MIME type was tried for this URL, in MediaSourceHelper's order, before the error
        // appeared.
        assertEquals(MediaSourceHelper.MIME_TYPES, player.triedMimeTypes.get(url));
    }

    @Test
    public void clearKeyJsonFromJsonKeysOrHexPairs() {
        // Surrounding spaces are trimmed, and the key's base64 "ab+/==" is made URL-safe and
        // unpadded as "ab-_".
        assertEquals("{\"keys\":[{\"kty\":\"oct\",\"k\":\"ab-_\",\"kid\":\"cd\"}]}",
                MediaSourceHelper.toClearKeyJson(" {\"keys\":[{\"kty\":\"oct\",\"k\":\"ab+/==\",\"kid\":\"cd\"}]} "));
        // In "010203:001122" the first hex part is the kid and the second the key. Bytes 01 02 03
        // encode to "AQID", 00 11 22 encode to "ABEi", and the "temporary" type is added.
        assertEquals("{\"keys\":[{\"kty\":\"oct\",\"k\":\"ABEi\",\"kid\":\"AQID\"}],\"type\":\"temporary\"}",
                MediaSourceHelper.toClearKeyJson("010203:001122"));
        // Hex without a colon, an empty string and null all yield null rather than a partial key.
        assertNull(MediaSourceHelper.toClearKeyJson("0011"));
        assertNull(MediaSourceHelper.toClearKeyJson(""));
        assertNull(MediaSourceHelper.toClearKeyJson(null));
    }
}
