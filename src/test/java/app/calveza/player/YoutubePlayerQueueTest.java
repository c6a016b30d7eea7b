/*
 * Starts YoutubePlayerActivity with a signed highlight page and its video id, with YoutubeStub
 * serving the backend's list. The activity must first load the start page into its WebView. Down
 * and Up then move along a queue built from that list, and Right asks the page script to seek,
 * with the running total shown on screen.
 */
package app.calveza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import app.calveza.ui.BrowserFixture;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.YoutubeStub;

@RunWith(RobolectricTestRunner.class)
public class YoutubePlayerQueueTest {
    /**
     * Every queued page is this prefix, a video id with its event parameter, and the signed tail
     * below.
     */
    private static final String PAGE = "https://api-primary.example/getlink/highlight-youtube.html?yt=";
    private static final String SIGNED = "&id=highlight-test&device=d&credential=c&exp=1&sig=s";

    @Test
    public void upAndDownStepAlongTheBackendsQueueOfThisSourcesValidDistinctPagesAndRightSeeksThePage() throws Exception {
        BrowserFixture.setUp();
        YoutubeStub.register();
        String start = PAGE + "GoalRound02&event=round-2" + SIGNED;
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YoutubePlayerActivity.class)
                        .putExtra("page", start).putExtra("video", "GoalRound02")).setup().get();
        // The first load must be the exact page from the intent extra.
        assertEquals(start, shadowOf(player.web).getLastLoadedUrl());
        // Down is sent again inside the wait until another page loads, since the queue may not be
        // filled when the first key arrives.
        BrowserFixture.await(() -> {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            return !start.equals(shadowOf(player.web).getLastLoadedUrl());
        });
        // The served list also holds a repeated page, a bad video id, another source and another
        // host: the queue keeps neither. Down went back to its first page; up walks to its end.
        List<String> loaded = new ArrayList<>();
        // The page is recorded before each Up, so the four entries run from the queue's first page
        // (which Down reached) to its last.
        for (int i = 0; i < 4; i++) {
            loaded.add(shadowOf(player.web).getLastLoadedUrl());
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        }
        assertEquals(List.of(PAGE + "GoalRound01&event=round-1" + SIGNED, start,
                PAGE + "GoalShort01&event=short-1" + SIGNED, PAGE + "Interview01&event=talk-1" + SIGNED), loaded);
        // A further Up at the last page stays there instead of wrapping.
        assertEquals(loaded.get(3), shadowOf(player.web).getLastLoadedUrl());
        // The page's own script seeks (Robolectric runs none): right asks it for +15 s and shows the sum.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Each Right loads the same script URL asking for +15, so the two presses leave this as
        // the last load.
        assertEquals("javascript:if(window.calvezaSeek){window.calvezaSeek(15);}void(0);", shadowOf(player.web).getLastLoadedUrl());
        // The on-screen text adds up the presses, 2 × 15 = 30 s.
        assertTrue(shadowOf(player.getWindow().getDecorView()).innerText().contains("+30 giây"));
    }
}
