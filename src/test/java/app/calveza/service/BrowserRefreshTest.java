/*
 * Checks that a browser already showing a playlist picks up a change to the served file without
 * being reopened. The M3U is copied into a temporary folder, and PlaylistStub is pointed at that
 * folder before the playlist is opened from home. The test then feeds PlaylistUpdateService, by
 * hand, the intents the app queued. It rewrites the file with one extra entry and advances the
 * main looper's clock by a minute before waiting for a third tile.
 */
package app.calveza.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.calveza.main.HostActivity;
import app.calveza.ui.BrowserFixture;
import app.calveza.ui.MainFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PlaylistStub;

@RunWith(RobolectricTestRunner.class)
public class BrowserRefreshTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    @Test
    public void changedPlaylistShowsUpWithoutReopening() throws Exception {
        BrowserFixture.setUp();
        // Written into the settings before the playlist is opened, so the update interval is
        // already in place when the browser starts loading.
        BrowserFixture.setting("playlistConfig", new JSONObject().put("update_interval", 1));
        File file = new File(served.getRoot(), "live.m3u");
        // The text is read from PlaylistStub's folder before that folder is replaced two lines
        // down. Swapping the order would read from the still-empty temporary folder.
        String original = new String(Files.readAllBytes(new File(PlaylistStub.folder, "tv.m3u").toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), original.getBytes(StandardCharsets.UTF_8));
        // From here on, PlaylistStub serves from the temporary folder, so rewriting live.m3u
        // changes what the next fetch of the list returns.
        PlaylistStub.folder = served.getRoot();

        HostActivity host = BrowserFixture.openFromHome("Live", "https://sources.example/lists/live.m3u");
        MainFragment browser = BrowserFixture.browser(host);
        // The wait ends as soon as any tile exists, and the assertion below then checks that both
        // channels of the first load are there.
        BrowserFixture.await(() -> !BrowserFixture.tiles(browser).isEmpty());
        assertEquals(Arrays.asList("VTV1", "VTV2"), BrowserFixture.tiles(browser));

        // The service gets the intents that the app sent it, in order.
        PlaylistUpdateService service = Robolectric.buildService(PlaylistUpdateService.class).create().get();
        // An activity change that names no activity comes before the named ones.
        service.onStartCommand(new Intent("app.calveza.action.ACTIVITY_CHANGED"), 0, 0);
        Application app = RuntimeEnvironment.getApplication();
        // Drains every service start the app queued, until getNextStartedService returns null.
        // Each intent is passed with flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }

        // Appends one EXTINF entry, VTV3 with its stream URL. Three tiles appear only if the
        // refreshed text is fetched and parsed again.
        Files.write(file.toPath(), (original + "#EXTINF:-1 group-title=\"Thời sự\",VTV3\nhttps://sources.example/live/vtv3/index.m3u8\n")
                .getBytes(StandardCharsets.UTF_8));
        // Moves the looper's clock a minute ahead so that tasks posted with a delay up to then run
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        BrowserFixture.await(() -> BrowserFixture.tiles(browser).size() == 3);

        assertEquals(Arrays.asList("VTV1", "VTV2", "VTV3"), BrowserFixture.tiles(browser));
    }
}
