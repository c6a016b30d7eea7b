/*
 * Checks the playlist path from raw text to channels. M3uParser and PlaylistParser turn M3U text
 * and nested JSON into Channel objects, ChannelFilter drops channels named in the blacklist
 * settings that AppUtils reads, and PlaylistFetcher retries downloads against a StubServer route.
 * Each test sets up what it needs: the blacklist test writes its setting through BrowserFixture,
 * and the fetch test starts the stub server before adding its route.
 */
package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.calveza.model.Channel;
import app.calveza.model.StreamLink;
import app.calveza.ui.BrowserFixture;
import app.calveza.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserParsingTest {

    @Test
    public void m3uReadsAttributesNameLinksHeadersAndDrm() {
        // The input mixes CRLF and LF line ends and puts a comma inside the channel name and
        // spaces around the group, so each of these must be handled.
        ArrayList<Channel> channels = M3uParser.parse("#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-logo=\"http://l/a.png\" group-title=\" News, World \" episodes-url=\"http://e/1\",A, the one\r\n"
                + "#EXTVLCOPT:http-user-agent=UA/1=2\n"
                + "#KODIPROP:inputstream.adaptive.license_type=clearkey\n"
                + "#KODIPROP:inputstream.adaptive.license_key=00ff:11ee\n"
                + "http://s/1.m3u8|Referer=http://r/&User-Agent=Pipe\n"
                + "\n"
                + "udp://239.0.0.1:1234\n"
                + "#EXTINF:-1,B \"HD\"\n"
                + "#KODIPROP:inputstream.adaptive.license_key=https://lic/x\n"
                + "http://s/2.mpd\n");

        assertEquals(2, channels.size());
        Channel a = channels.get(0);
        // Only the first comma after the attributes ends them, so the rest of the line, commas
        // included, is the name.
        assertEquals("A, the one", a.getName());
        // The group-title value is trimmed, but its inner comma stays.
        assertEquals("News, World", a.getGroup());
        assertEquals("http://l/a.png", a.getLogo());
        assertEquals("http://e/1", a.episodes_url);
        assertEquals(Channel.ChannelType.M3U, a.type);
        // The udp line after the blank line has no #EXTINF of its own, so it becomes A's second
        // link rather than a new channel.
        assertEquals(2, a.urls.size());
        StreamLink first = a.urls.get(0);
        assertEquals("http://s/1.m3u8", first.url);
        // On the first link the header after | overrides the #EXTVLCOPT user agent, and pipe
        // headers are split on & into Referer and User-Agent.
        assertEquals("Pipe", first.headers.get("User-Agent"));
        assertEquals("http://r/", first.headers.get("Referer"));
        // The udp link still carries the #EXTVLCOPT user agent, split at its first = only, so
        // UA/1=2 keeps its own = sign.
        assertEquals("UA/1=2", a.urls.get(1).headers.get("User-Agent"));
        assertEquals("clearkey", first.drmInfo.licenseType);
        assertEquals("00ff:11ee", first.drmInfo.licenseKey);
        assertNull(first.type);

        Channel b = channels.get(1);
        // Quotes inside the text after the comma stay part of the name.
        assertEquals("B \"HD\"", b.getName());
        // A channel without group-title gets an empty group, not null.
        assertEquals("", b.getGroup());
        // A license_key that is a URL is stored as licenseUrl. The empty header map shows that A's
        // #EXTVLCOPT option does not carry over to B.
        assertEquals("https://lic/x", b.urls.get(0).drmInfo.licenseUrl);
        assertTrue(b.urls.get(0).headers.isEmpty());
    }

    @Test
    public void jsonReadsGroupsChannelsAndStreamLinks() throws Exception {
        ArrayList<?> channels = new PlaylistParser().parsePlaylist("{\"groups\":["
                + "{\"name\":\" G \",\"channels\":[{\"name\":\"A\",\"image\":{\"url\":\"http://l\"},\"sources\":[{\"contents\":[{\"streams\":[{\"stream_links\":["
                + "{\"url\":\"\"},{\"url\":\"http://s/2\",\"request_headers\":[{\"key\":\"Referer\",\"value\":\"r\"},{\"key\":\"\",\"value\":\"x\"}]}]}]}]}]},"
                + "{\"name\":\"Bad\",\"image\":\"not an object\"}]},"
                + "{\"channels\":[{\"name\":\"C\",\"remote_data\":{\"url\":\"http://rd\",\"encrypted\":true}}]}]}");

        // Channel Bad, whose image is a string rather than an object, is not returned, so only A
        // and C remain.
        assertEquals(2, channels.size());
        Channel a = (Channel) channels.get(0);
        assertEquals(Channel.ChannelType.JSON, a.type);
        assertEquals("G", a.getGroup());
        assertEquals("http://l", a.getLogo());
        ArrayList<StreamLink> links = a.sources.get(0).contents.get(0).streams.get(0).stream_links;
        // The stream link with an empty url is dropped.
        assertEquals(1, links.size());
        // The kept link is named after its position, second, in the source list, not its position
        // in the result.
        assertEquals("Stream 2", links.get(0).name);
        // The request header with an empty key is left out, leaving only Referer.
        assertEquals(1, links.get(0).headers.size());
        Channel c = (Channel) channels.get(1);
        // The second group has no name, so its channel gets an empty group.
        assertEquals("", c.getGroup());
        assertTrue(c.remote_data.encrypted);
    }

    @Test
    public void blacklistDropsChannelsByNameOrGroupIgnoringCase() throws Exception {
        BrowserFixture.setting("blacklists", new JSONObject().put("channel_names", " Bad One ,X").put("groups", "Adult"));
        // The comma-separated setting is split, trimmed and lower-cased: " Bad One ,X" gives bad
        // one and x.
        assertEquals(Arrays.asList("bad one", "x"), AppUtils.getChannelBlacklist());
        ChannelFilter filter = new ChannelFilter(AppUtils.getChannelBlacklist(), AppUtils.getGroupBlacklist());

        assertTrue(filter.test(channel("BAD ONE", "News")));
        assertTrue(filter.test(channel("Fine", "ADULT")));
        assertFalse(filter.test(channel("Fine", "News")));
        // Matching needs the whole name or group: Bad is not Bad One, and Adult films is not
        // Adult.
        assertFalse(filter.test(channel("Bad", "Adult films")));
    }

    @Test
    public void fetchTriesThreeTimesAndTreatsBlankAsFailure() throws Exception {
        StubServer.start();
        AtomicInteger hits = new AtomicInteger();
        StubServer.route("/retry-test/", exchange -> {
            int hit = hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Only the path ending in third can succeed, and only when the running hit count is a
            // multiple of three. Its first two attempts therefore get 500.
            boolean ok = path.endsWith("third") && hit % 3 == 0;
            // blank answers 200 with a whitespace body, while down and the early third attempts
            // get 500 with an empty body.
            StubServer.reply(exchange, path.endsWith("blank") || ok ? 200 : 500, "text/plain", ok ? "#EXTM3U" : path.endsWith("blank") ? " \n" : "");
        });

        assertEquals("#EXTM3U", PlaylistFetcher.fetchPlaylistWithRetry("https://sources.example/retry-test/third"));
        // Success on the third try stops the retries, so the count stays at 3.
        assertEquals(3, hits.get());
        for (String path : new String[] {"blank", "down"}) {
            // The counter is reset so that each failing path's attempts are counted from zero.
            hits.set(0);
            try {
                PlaylistFetcher.fetchPlaylistWithRetry("https://sources.example/retry-test/" + path);
                fail(path);
            } catch (Exception expected) {
                // A blank 200 answer and repeated 500s both end in an exception after exactly
                // three requests.
                assertEquals(path, 3, hits.get());
            }
        }
    }

    /**
     * Builds a bare Channel with only the name and group set, the two fields the blacklist test
     * matches on.
     */
    private static Channel channel(String name, String group) {
        Channel channel = new Channel();
        channel.setName(name);
        channel.setGroup(group);
        return channel;
    }
}
