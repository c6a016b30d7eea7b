/*
 * Drives PlayerFragment with key events sent to its host activity under Robolectric. Up and Down
 * switch channels and show an info card, and the episode buttons switch the same way. Right and
 * Left seek and show an overlay. setUp starts "MP4" from "player.m3u": Up reaches ClearKey, and
 * from there two Downs pass MP4 to reach HLS.
 */
package app.calveza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;

import app.calveza.R;
import app.calveza.main.HostActivity;
import app.calveza.ui.PlayerFixture;
import app.calveza.ui.PlayerFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationRemoteKeysTest {
    private PlayerFragment player;
    private HostActivity host;

    @Before
    public void setUp() throws Exception {
        PlayerFixture.setUp();
        player = PlayerFixture.play("player.m3u", "MP4");
        host = (HostActivity) player.requireActivity();
    }

    /**
     * Sends a full press, down then up, and runs the main looper so posted work such as channel
     * switches takes effect.
     */
    private void press(int key) {
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of one child of a card or overlay, where child 0 is the title and child 1 the
     * status line.
     */
    private static String text(View panel, int child) {
        return String.valueOf(((TextView) ((android.view.ViewGroup) panel).getChildAt(child)).getText());
    }

    @Test
    public void upAndDownStepThroughTheChannelsWithTheInfoCard() {
        // The controller is hidden first, and Up then changes channel straight away.
        player.mainPanel.playerView.hideController();
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("ClearKey", player.mainPanel.channel.name);
        View card = player.mainPanel.playerView.findViewWithTag("tlg_video_info_314");
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("ClearKey", text(card, 0));
        // The second line of the card shows the playing status "Phát".
        assertEquals("Phát", text(card, 1));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("HLS", player.mainPanel.channel.name);
        // The card hides itself 2 s after the last key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void episodeButtonsStepLikeUpAndDown() {
        // Next moves the same way Up does (MP4 to ClearKey), and Previous undoes it.
        player.mainPanel.playerView.findViewById(R.id.tlg_episode_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ClearKey", player.mainPanel.channel.name);
        player.mainPanel.playerView.findViewById(R.id.tlg_episode_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MP4", player.mainPanel.channel.name);
    }

    @Test
    public void rightAndLeftSeekWithTheOverlay() throws Exception {
        Player exo = player.mainPanel.player;
        // Seeking needs a known duration, so the test waits for a ready player that reports one.
        assertTrue(PlayerFixture.until(() -> exo.getPlaybackState() == Player.STATE_READY && exo.getDuration() > 0));
        long duration = exo.getDuration();
        // With the controller hidden, right seeks 15 s ahead (clamped to the end) at once.
        player.mainPanel.playerView.hideController();
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        View overlay = player.mainPanel.playerView.findViewWithTag("tlg_seek_overlay_314");
        assertTrue(text(overlay, 0).startsWith("Tua tới "));
        // Seeking happens on key-down, within 300 ms. A clip shorter than 15 s ends up at its end.
        assertEquals(Math.min(15000L, duration), exo.getCurrentPosition(), 300);
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The overlay hides itself within 1.9 s after the key is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.GONE, overlay.getVisibility());

        // With the controller shown and the time bar focused, steps add up and seek on key-up.
        player.mainPanel.playerView.showController();
        View bar = player.mainPanel.playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        // Robolectric runs in touch mode, where a view must be focusable in touch mode for
        // requestFocus to succeed.
        bar.setFocusableInTouchMode(true);
        assertTrue(bar.requestFocus());
        // Robolectric's activity keeps its own current focus.
        shadowOf(host).setCurrentFocus(bar);
        // Starting from the end makes the backward jump measurable whatever the clip's length.
        exo.seekTo(duration);
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(text(overlay, 0).startsWith("Lùi -"));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        shadowOf(Looper.getMainLooper()).idle();
        // One Left press on the focused bar should land 60 s before the end. A 100 s clip stops at
        // 40 s, and a 30 s clip is clamped to 0.
        assertEquals(Math.max(0L, duration - 60000L), exo.getCurrentPosition(), 300);
    }
}
