/*
 * Plays channels from player.m3u and player.json through the full player, with ClearKeyDevice's
 * MediaDrm and MediaCodec shadows installed. Each test opens a channel through PlayerFixture.play,
 * then polls with PlayerFixture.until, which advances the main looper's clock, for a playback
 * state, a URI suffix or a text. ready and error wrap the two waits most tests need. The link and
 * seek buttons, and list dialogs picked with pick, move playback between links, streams and
 * sources.
 */
package app.calveza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.calveza.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StreamStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClearKeyDevice.Drm.class, ClearKeyDevice.Codec.class})
public class PlayerPlayTest {

    @Before
    public void setUp() throws Exception {
        PlayerFixture.setUp();
    }

    // Runs after every test, including one that failed, so a multicast started by the UDP test
    // does not outlive it.
    @After
    public void tearDown() {
        StreamStub.stopMulticast();
    }

    private static boolean ready(PlayerFragment player) throws InterruptedException {
        // until gives up after 30 s and returns false, so assertTrue fails instead of the test
        // hanging.
        return PlayerFixture.until(() -> player.mainPanel.player.getPlaybackState() == Player.STATE_READY);
    }

    private static boolean error(PlayerFragment player) throws InterruptedException {
        // The link error is recognised only by the message prefix "Link lỗi!" in the error text
        // view.
        return PlayerFixture.until(() -> PlayerFixture.text(player, androidx.media3.ui.R.id.exo_error_message).startsWith("Link lỗi!"));
    }

    private static String uri(PlayerFragment player) {
        // The URI of the current media item shows which link is playing, and the tests match it on
        // its ending.
        return String.valueOf(player.mainPanel.player.getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void clearKeyStreamPlaysFromItsGridTile() throws Exception {
        // HLS and MP4 links reach READY in the tests below; the ClearKey one needs its license.
        PlayerFragment player = PlayerFixture.play("player.m3u", "ClearKey");
        assertTrue(ready(player));
        assertEquals("ClearKey", PlayerFixture.text(player, R.id.exo_video_title));
        assertEquals(View.GONE, player.mainPanel.loadingBar.getVisibility());
    }

    @Test
    public void brokenFirstLinkFallsBackToTheSecondAndALoneBrokenLinkShowsTheError() throws Exception {
        PlayerFragment twoLinks = PlayerFixture.play("player.m3u", "Hai link");
        assertTrue(ready(twoLinks));
        // "Hai link" reaches READY on the link ending in clip.mp4, while "Hỏng" on its own only
        // reaches the error message.
        assertTrue(uri(twoLinks).endsWith("clip.mp4"));
        assertTrue(error(PlayerFixture.play("player.m3u", "Hỏng")));
    }

    @Test
    public void linkAndSeekButtonsMovePlayback() throws Exception {
        PlayerFragment player = PlayerFixture.play("player.m3u", "Hai nguồn");
        ExoPlayer exo = player.mainPanel.player;
        assertTrue(ready(player));
        assertTrue(uri(player).endsWith("live.m3u8"));
        // M3U links have no names: the player numbers them.
        assertEquals("Link 1", String.valueOf(player.mainPanel.linkButton.getText()));
        player.mainPanel.nextLinkButton.performClick();
        assertTrue(PlayerFixture.until(() -> uri(player).endsWith("clip.mp4") && exo.getPlaybackState() == Player.STATE_READY));
        assertEquals("Link 2", String.valueOf(player.mainPanel.linkButton.getText()));
        player.mainPanel.forwardButton.performClick();
        // Forward takes the position to at least 15000 ms, and rewind brings it back below 15000.
        assertTrue(PlayerFixture.until(() -> exo.getCurrentPosition() >= 15000));
        player.mainPanel.rewindButton.performClick();
        assertTrue(PlayerFixture.until(() -> exo.getCurrentPosition() < 15000));
        player.mainPanel.previousLinkButton.performClick();
        assertTrue(PlayerFixture.until(() -> uri(player).endsWith("live.m3u8") && exo.getPlaybackState() == Player.STATE_READY));
    }

    @Test
    public void jsonChannelChoicesLeadToTheirStream() throws Exception {
        PlayerFragment player = PlayerFixture.play("player.json", "Kênh JSON");
        assertTrue(ready(player));
        assertEquals("Nguồn 1 - Trực tiếp - SD - HLS", PlayerFixture.text(player, R.id.exo_video_info));
        // Source and stream choices: the button lists them and opens the chosen one.
        assertEquals(View.VISIBLE, player.mainPanel.linkButton.getVisibility());
        player.mainPanel.linkButton.performClick();
        // The first pick is made in the dialog the link button opens, the second in the dialog
        // that choice leads to. Here item 1 and then item 1 move the info from SD-HLS to HD-MP4.
        pick(1);
        pick(1);
        assertTrue(PlayerFixture.until(() -> PlayerFixture.text(player, R.id.exo_video_info).equals("Nguồn 1 - Trực tiếp - HD - MP4")
                && player.mainPanel.player.getPlaybackState() == Player.STATE_READY));
        // HD has two links: take the second, then a source choice starts at the new first link.
        player.mainPanel.linkButton.performClick();
        // Item 2 and then item 1 switch to the second HD link, which plays live.m3u8 with the
        // label "HLS HD".
        pick(2);
        pick(1);
        assertTrue(PlayerFixture.until(() -> uri(player).endsWith("live.m3u8")));
        assertEquals("HLS HD", String.valueOf(player.mainPanel.linkButton.getText()));
        player.mainPanel.linkButton.performClick();
        // Item 0 leads to the source choice, and item 1 there opens Nguồn 2 at its MP4 link.
        pick(0);
        pick(1);
        assertTrue(PlayerFixture.until(() -> PlayerFixture.text(player, R.id.exo_video_info).equals("Nguồn 2 - Phim - HD - MP4")
                && player.mainPanel.player.getPlaybackState() == Player.STATE_READY));
        assertTrue(uri(player).endsWith("clip.mp4"));
        assertEquals("MP4", String.valueOf(player.mainPanel.linkButton.getText()));
        // Nguồn 2 offers only the source choice, which the button opens directly.
        player.mainPanel.linkButton.performClick();
        pick(0);
        assertTrue(PlayerFixture.until(() -> PlayerFixture.text(player, R.id.exo_video_info).equals("Nguồn 1 - Trực tiếp - SD - HLS")
                && player.mainPanel.player.getPlaybackState() == Player.STATE_READY));
        assertEquals("HLS", String.valueOf(player.mainPanel.linkButton.getText()));
    }

    private static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void udpMulticastPlaysAndRtspEndsInTheLinkError() throws Exception {
        PlayerFragment udp = PlayerFixture.play("player.m3u", "UDP");
        StreamStub.multicast("239.255.42.1", 5004);
        assertTrue(ready(udp));
        assertEquals("UDP", PlayerFixture.text(udp, R.id.exo_video_title));
        // The RTSP channel does not play and instead ends in the same link error message.
        assertTrue(error(PlayerFixture.play("player.m3u", "RTSP")));
    }
}
