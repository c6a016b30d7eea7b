/*
 * Drives the YouTube search reached from the highlights list. The @Before step registers
 * YoutubeStub, opens the highlight playlist from home, selects the SEARCH group and waits until
 * its tile shows. Each test opens the search dialog, either from that tile or from the player's
 * sidebar group, and checks what follows: a blank query starts nothing, a query lists results in a
 * dialog, a picked result plays with the other results queued, and voice input fills the field and
 * searches. Small helpers read the dialog's input, the result titles and the player's WebView.
 */
package app.calveza.modern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.calveza.main.HostActivity;
import app.calveza.player.YoutubePlayerActivity;
import app.calveza.ui.BrowserFixture;
import app.calveza.ui.MainFragment;
import app.calveza.ui.PlayerFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import stubs.YoutubeStub;

@RunWith(RobolectricTestRunner.class)
public class YoutubeSearchTest {
    static final String HIGHLIGHTS = "https://api-primary.example/getlink/iptv-download.php?id=highlight-test&device=d&credential=c&exp=1&sig=s";
    /**
     * Used both as a group name, in the browser's list and in the player's sidebar, and as the
     * title of the tile inside that group.
     */
    static final String SEARCH = "TÌM VIDEO YOUTUBE";
    private HostActivity host;
    private MainFragment browser;

    @Before
    public void openHighlights() throws Exception {
        BrowserFixture.setUp();
        YoutubeStub.register();
        host = BrowserFixture.openFromHome("Highlight", HIGHLIGHTS);
        browser = BrowserFixture.browser(host);
        BrowserFixture.await(() -> BrowserFixture.groups(browser).contains(SEARCH));
        ListView groups = host.findViewById(0x7f0a0190);
        // The click position is the index of SEARCH in the group list. The following wait lasts
        // until the grid shows a tile with the same title.
        groups.performItemClick(null, BrowserFixture.groups(browser).indexOf(SEARCH), 0);
        BrowserFixture.await(() -> BrowserFixture.tiles(browser).contains(SEARCH));
    }

    /** Clicks the search tile of the grid and returns the dialog it opens. */
    private AlertDialog openSearchTile() {
        RecyclerView grid = browser.getView().findViewById(0x7f0a01d7);
        grid.findViewHolderForAdapterPosition(BrowserFixture.tiles(browser).indexOf(SEARCH)).itemView.performClick();
        // Idling the main looper runs the work the click posted, so the dialog exists before
        // getLatestAlertDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The exact title proves that the latest alert dialog is the search dialog and not some
        // earlier one.
        assertEquals("Tìm video YouTube · trên 3 phút", String.valueOf(shadowOf(dialog).getTitle()));
        return dialog;
    }

    private static EditText input(AlertDialog dialog) {
        // The dialog's custom view is expected to be the EditText itself, so the cast fails if the
        // field is ever wrapped in a layout.
        return (EditText) shadowOf(dialog).getView();
    }

    /** Waits for the results dialog of a search and returns the titles it lists. */
    private static AlertDialog results() throws InterruptedException {
        // Results are recognised by the adapter type, because the search dialog is also an alert
        // dialog and stays the latest one until the results arrive.
        BrowserFixture.await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter() instanceof YoutubeResultsAdapter);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> titles(AlertDialog results) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < results.getListView().getAdapter().getCount(); i++) {
            // Each adapter item is a JSONObject. A missing title becomes an empty string through
            // optString rather than an exception.
            out.add(((JSONObject) results.getListView().getAdapter().getItem(i)).optString("title"));
        }
        return out;
    }

    private static WebView web(View view) {
        // Depth-first search that returns the view itself if it is a WebView, otherwise the first
        // match among its children in order, or null when there is none.
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = web(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theTileSearchesTheBackendAndAPickedVideoPlaysWithTheResultsAsItsQueue() throws Exception {
        AlertDialog search = openSearchTile();
        // A whitespace-only query, which the assertion below expects to be handled like an empty
        // one.
        input(search).setText("  ");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty query is dropped before any request: no progress dialog, no results.
        assertSame(search, ShadowDialog.getLatestDialog());

        search = openSearchTile();
        input(search).setText("BÀN THẮNG");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog results = results();
        assertEquals(List.of("Bàn thắng đẹp vòng 1", "Bàn thắng đẹp vòng 2"), titles(results));

        // Position 1 picks the second result, so the test can later show the queue moving to the
        // first.
        results.getListView().performItemClick(null, 1, 1);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, after which its WebView
        // should have loaded the picked result's page.
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, started).setup().get();
        WebView page = web(player.getWindow().getDecorView());
        // Each result carries its address under page, and the player is expected to load exactly
        // that string.
        String second = ((JSONObject) results.getListView().getAdapter().getItem(1)).getString("page");
        String first = ((JSONObject) results.getListView().getAdapter().getItem(0)).getString("page");
        assertEquals(second, shadowOf(page).getLastLoadedUrl());
        // After a D-pad down press the player loads the first result. This shows that the queue
        // holds every result, not only the picked one.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(first, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theYoutubeGroupOfThePlayersGroupListOpensTheSearch() throws Exception {
        ListView groups = host.findViewById(0x7f0a0190);
        // Playing a tile from the HIGHLIGHT group opens PlayerFragment, whose sidebar also lists
        // SEARCH.
        groups.performItemClick(null, BrowserFixture.groups(browser).indexOf("HIGHLIGHT"), 0);
        BrowserFixture.await(() -> BrowserFixture.tiles(browser).contains("Bàn thắng đẹp"));
        RecyclerView grid = browser.getView().findViewById(0x7f0a01d7);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlayerFragment player = (PlayerFragment) host.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
        assertNotNull(player);
        ListView sidebar = player.groupListView;
        // The sidebar fills asynchronously, so the SEARCH row index is read only after both the
        // adapter and channelsByGroup are set.
        BrowserFixture.await(() -> sidebar.getAdapter() != null && player.channelsByGroup != null);
        int row = player.groupNames.indexOf(SEARCH);
        // Passes a row view built by the adapter, together with the row as both the position and
        // the id.
        sidebar.performItemClick(sidebar.getAdapter().getView(row, null, sidebar), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tìm video YouTube · trên 3 phút", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void voiceSearchFillsTheFieldWithWhatWasHeardAndSearches() throws Exception {
        // Voice search needs the RECORD_AUDIO grant and a resolvable recognition service. The
        // ResolveInfo below registers one for the RecognitionService interface intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        AlertDialog search = openSearchTile();
        // The neutral button starts VoiceSearchActivity instead of searching directly.
        search.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VoiceSearchActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(VoiceSearchActivity.class, started).setup();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("phỏng vấn")));
        // Delivers a single recognised phrase as the recogniser's results.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertEquals("phỏng vấn", input(search).getText().toString());
        // The field is checked before the clock moves. Results are awaited only after 600 ms of
        // main-looper time, so the search is expected to start after a delay within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of("Phỏng vấn sau trận"), titles(results()));
    }
}
