/*
 * Exercises the player's multi-view mode, starting from the HLS channel of player.m3u that setUp
 * opens. The helpers long-press a panel and read or pick its menu through pendingDialog, and click
 * channels in the fragment's channel list. Adding a panel means choosing "Thêm màn hình" on panel
 * 0 and then clicking a channel. Panel 0 is mainPanel and panel i is extraPanels.get(i - 1). The
 * tests check the layout mode as panels come and go, which panel is heard, promotion to a single
 * panel, how back steps out, and swipe and pinch gestures sent through the activity.
 */
package app.calveza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import androidx.media3.ui.AspectRatioFrameLayout;

import app.calveza.R;
import app.calveza.main.HostActivity;
import app.calveza.model.Channel;
import app.calveza.player.MultiViewLayout;
import app.calveza.player2.ChannelPlayer;
import app.calveza.player2.ViewMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiViewPlayerTest {
    private PlayerFragment player;
    private MultiViewLayout multiView;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh fixture and a freshly opened player, so no panel state
        // carries over between tests.
        PlayerFixture.setUp();
        player = PlayerFixture.play("player.m3u", "HLS");
        multiView = player.multiView;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a panel and returns the labels of the menu it opens. */
    private List<String> menu(int panel) {
        player.getPanelPlayerView(panel).performLongClick();
        idle();
        // The long click opens its dialog only after the idle above, and pendingDialog is read
        // after that.
        ListAdapter items = player.pendingDialog.getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) labels.add((String) items.getItem(i));
        return labels;
    }

    private void choose(int panel, String label) {
        // Asserting the index first makes a missing menu item fail with its label, instead of
        // clicking at position -1.
        int position = menu(panel).indexOf(label);
        assertTrue(label, position >= 0);
        player.pendingDialog.getListView().performItemClick(null, position, position);
        idle();
    }

    private void clickChannel(String name) {
        for (int i = 0; i < player.channelListView.getCount(); i++) {
            if (name.equals(((Channel) player.channelListView.getItemAtPosition(i)).name)) {
                player.channelListView.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    private void addPanel(String name) {
        choose(0, "Thêm màn hình");
        // 0 is View.VISIBLE: choosing to add a panel shows the channel list before a channel is
        // picked.
        assertEquals(0, player.containerLayout.getVisibility());
        clickChannel(name);
    }

    private void enterWithPanels(String... names) {
        // The multi-view button puts the layout in SINGLE_VIEW (the first test checks this), and
        // each name then adds one panel.
        player.mainPanel.playerView.findViewById(R.id.exo_multiview).performClick();
        for (String name : names) addPanel(name);
    }

    private static float volume(ChannelPlayer panel) {
        // Reads the ExoPlayer's volume. In these tests 0 means muted and 1 means heard.
        return panel.player.getVolume();
    }

    @Test
    public void multiViewAddsFocusesEnlargesRemovesAndGoesFullScreen() {
        player.mainPanel.playerView.findViewById(R.id.exo_multiview).performClick();
        assertEquals(ViewMode.SINGLE_VIEW, multiView.getCurrentLayoutMode());
        // The long-press hint stays hidden through the next layout pass once it is turned off.
        multiView.setShowInstructionText(false);
        // An exact 800 by 450 measure and layout runs the layout pass after which the hint's
        // visibility is checked.
        multiView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        multiView.layout(0, 0, 800, 450);
        assertEquals(View.GONE, multiView.instructionView.getVisibility());
        addPanel("MP4");
        addPanel("ClearKey");
        addPanel("HLS");
        // The main panel plus three added panels makes four, which gives QUAD_VIEW.
        assertEquals(ViewMode.QUAD_VIEW, multiView.getCurrentLayoutMode());
        assertEquals(4, multiView.getPlayerViewCount());
        // A fifth panel is refused: the menu no longer offers it, and a list click adds nothing.
        assertFalse(menu(0).contains("Thêm màn hình"));
        player.pendingDialog.dismiss();
        idle();
        // The channel list is filled again for the current group so that the click below can find
        // MP4 in it.
        player.populateChannels((ArrayList) player.channelsByGroup.get(player.currentGroup));
        clickChannel("MP4");
        // Still three extra panels, so the click on MP4 added no fifth panel.
        assertEquals(3, player.extraPanels.size());

        // Only the focused panel is heard.
        player.getPanelPlayerView(2).performClick();
        assertEquals(2, multiView.getFocusedPlayerIndex());
        assertEquals(0f, volume(player.mainPanel), 0f);
        assertEquals(1f, volume(player.extraPanels.get(1)), 0f);
        assertEquals(0f, volume(player.extraPanels.get(0)), 0f);

        // Enlarging sets the enlarged index to the chosen panel, and its menu then offers "Thu nhỏ
        // màn hình", which resets the index to -1.
        choose(2, "Phóng to màn hình");
        assertEquals(2, multiView.getEnlargedPanelIndex());
        assertTrue(menu(2).contains("Thu nhỏ màn hình"));
        player.pendingDialog.dismiss();
        idle();
        choose(2, "Thu nhỏ màn hình");
        assertEquals(-1, multiView.getEnlargedPanelIndex());

        // Removing the main panel promotes the next one.
        ChannelPlayer next = player.extraPanels.get(0);
        // Four panels become three, so the layout falls to TRIPLE_VIEW and the first extra panel
        // becomes mainPanel.
        choose(0, "Xoá màn hình");
        assertSame(next, player.mainPanel);
        assertEquals(ViewMode.TRIPLE_VIEW, multiView.getCurrentLayoutMode());

        ChannelPlayer chosen = player.extraPanels.get(1);
        // Panel 2 is now extraPanels.get(1). Full screen on it leaves just that panel, as
        // mainPanel, in NORMAL_VIEW at full volume.
        choose(2, "Toàn màn hình");
        assertSame(chosen, player.mainPanel);
        assertEquals(ViewMode.NORMAL_VIEW, multiView.getCurrentLayoutMode());
        assertEquals(1, multiView.getPlayerViewCount());
        assertEquals(1f, volume(player.mainPanel), 0f);
    }

    @Test
    public void promotePanelKeepsOnlyTheChosenPanel() {
        // Two panels: the main one and MP4, so index 1 is the last valid one.
        enterWithPanels("MP4");
        ChannelPlayer main = player.mainPanel;
        ChannelPlayer extra = player.extraPanels.get(0);
        // An index past the panels changes nothing.
        player.promotePanel(2);
        player.promotePanel(-1);
        assertEquals(2, multiView.getPlayerViewCount());
        // Index 0 keeps the main panel and releases the others.
        player.promotePanel(0);
        assertSame(main, player.mainPanel);
        // A released panel has its player set to null.
        assertNull(extra.player);
        assertTrue(player.extraPanels.isEmpty());
        assertEquals(ViewMode.NORMAL_VIEW, multiView.getCurrentLayoutMode());
    }

    @Test
    public void onlyTheFocusedPanelIsAudibleOutsideTheNormalView() {
        // Four panels in total, with indexes 0 to 3.
        enterWithPanels("MP4", "ClearKey", "HLS");
        // Removing the focused last panel hands focus and sound to the new last one.
        choose(3, "Xoá màn hình");
        // After panel 3 is removed, three panels are left and the new last index is 2, which is
        // extraPanels.get(1).
        assertEquals(2, multiView.getFocusedPlayerIndex());
        assertEquals(1f, volume(player.extraPanels.get(1)), 0f);
        // An index that matches no panel mutes them all.
        player.updateVolumeFocus(5);
        assertEquals(0f, volume(player.extraPanels.get(0)), 0f);
        assertEquals(0f, volume(player.mainPanel), 0f);
        // In the normal view the main panel is heard, whatever the focus.
        player.setLayoutMode(ViewMode.NORMAL_VIEW);
        player.updateVolumeFocus(2);
        assertEquals(1f, volume(player.mainPanel), 0f);
        assertEquals(0f, volume(player.extraPanels.get(1)), 0f);
    }

    @Test
    public void backStepsOutLayerByLayer() {
        HostActivity host = (HostActivity) player.requireActivity();
        enterWithPanels("MP4");
        // Refilling the channel list and showing the controller builds the layers that the four
        // back presses take off.
        player.populateChannels((ArrayList) player.channelsByGroup.get(player.currentGroup));
        player.mainPanel.playerView.showController();
        // The first back hides the channel list (8 is View.GONE) and keeps the controller. The
        // second hides the controller and keeps DUAL_VIEW. The third leaves multi-view and drops
        // the extra panels. The fourth removes the PlayerFragment.
        host.onBackPressed();
        assertEquals(8, player.containerLayout.getVisibility());
        assertTrue(player.mainPanel.playerView.isControllerFullyVisible());
        host.onBackPressed();
        assertFalse(player.mainPanel.playerView.isControllerFullyVisible());
        assertEquals(ViewMode.DUAL_VIEW, multiView.getCurrentLayoutMode());
        host.onBackPressed();
        assertEquals(ViewMode.NORMAL_VIEW, multiView.getCurrentLayoutMode());
        assertTrue(player.extraPanels.isEmpty());
        host.onBackPressed();
        idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("PlayerFragment"));
    }

    /**
     * Builds an event with one finger pointer for each x,y pair in xy, with ids 0, 1, and so on in
     * order. Four floats give two pointers. down is the gesture's start time and at is this
     * event's time.
     */
    private static MotionEvent touch(long down, long at, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(down, at, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void swipeShowsAndHidesTheListAndPinchZooms() {
        HostActivity host = (HostActivity) player.requireActivity();
        player.mainPanel.playerView.hideController();
        // Both swipes run along y 300 with a move at the midpoint x of 400. Going from 100 to 700
        // shows the channel list (0), and the way back hides it (8).
        for (float[] swipe : new float[][] {{100f, 700f}, {700f, 100f}}) {
            long t = SystemClock.uptimeMillis();
            host.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, swipe[0], 300f));
            host.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, (swipe[0] + swipe[1]) / 2, 300f));
            host.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_UP, swipe[1], 300f));
            idle();
            assertEquals(swipe[1] > swipe[0] ? 0 : 8, player.containerLayout.getVisibility());
        }

        // Pinching out goes FIT → FILL → ZOOM, pinching in comes back.
        int[] expected = {AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL};
        // Each pair gives the distance between the fingers at the start and at the end, centred on
        // x 400. For example, 200 to 600 moves the fingers from 300 and 500 out to 100 and 700.
        float[][] spans = {{200f, 600f}, {200f, 600f}, {600f, 200f}};
        for (int i = 0; i < expected.length; i++) {
            long t = SystemClock.uptimeMillis();
            float from = spans[i][0] / 2, to = spans[i][1] / 2;
            host.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 400f - from, 300f));
            // The second finger goes down: the pointer index 1 is shifted into the action's
            // pointer bits.
            host.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400f - from, 300f, 400f + from, 300f));
            for (int step = 1; step <= 5; step++) {
                // Five even steps of the half-span. From 100 to 300 that gives 140, 180, 220, 260
                // and 300.
                float half = from + (to - from) * step / 5;
                host.dispatchTouchEvent(touch(t, t + 10 + 20 * step, MotionEvent.ACTION_MOVE, 400f - half, 300f, 400f + half, 300f));
            }
            host.dispatchTouchEvent(touch(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400f - to, 300f, 400f + to, 300f));
            host.dispatchTouchEvent(touch(t, t + 140, MotionEvent.ACTION_UP, 400f - to, 300f));
            assertEquals(expected[i], player.mainPanel.playerView.getResizeMode());
            // Gestures come back 500 ms after the pinch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }
}
