/*
 * Hosts the main browsing fragment and, above it, the player fragment, and routes input between
 * them. onCreate adds MainFragment for the requested playlist and registers FullscreenRestorer for
 * back stack changes. Key, touch and back events each look up the visible fragment tagged
 * PlayerFragment and let it act first, falling back to default handling; dispatchKeyEvent gives
 * episode navigation and seeking the first look at every key. When the activity finishes, the
 * shared StateHolder lists are cleared.
 */
package app.calveza.main;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.calveza.R;
import app.calveza.player.EpisodeNavigation;
import app.calveza.player.SeekControl;
import app.calveza.theme.OrangeTheme;
import app.calveza.utils.AppUtils;
import app.calveza.utils.StateHolder;

import java.util.ArrayList;

import app.calveza.player2.ViewMode;

import app.calveza.ui.AppBaseActivity;
import app.calveza.ui.FullscreenRestorer;
import app.calveza.ui.MainFragment;
import app.calveza.ui.PlayerFragment;

public class HostActivity extends AppBaseActivity {

    public static int defaultIndex = -1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(5894);
        setContentView(R.layout.activity_host);

        // -1 when no playlist_id extra was passed; MainFragment receives it unchanged.
        long playlistId = getIntent().getLongExtra("playlist_id", -1L);
        // On recreation the fragment manager restores MainFragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            MainFragment mainFragment = new MainFragment();
            Bundle args = new Bundle();
            args.putLong("playlist_id", playlistId);
            mainFragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().add(R.id.fragment_container, mainFragment, "MainFragment").commit();
        }

        FullscreenRestorer fullscreenRestorer = new FullscreenRestorer(this);
        FragmentManager fragmentManager2 = getSupportFragmentManager();
        // FullscreenRestorer is called each time the back stack changes.
        fragmentManager2.addOnBackStackChangedListener(fullscreenRestorer);
        OrangeTheme.apply(this);
    }

    @Override
    public final void onDestroy() {
        // Only on a real finish; a configuration change keeps the shared data for the recreated
        // activity.
        if (isFinishing()) {
            StateHolder stateHolder = StateHolder.INSTANCE;
            stateHolder.groupNames.setValue(null);
            stateHolder.augmentedPlaylist.setValue(null);
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        PlayerFragment playerFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("PlayerFragment");
        // Player handling applies only when the fragment is found and visible; otherwise every
        // key goes to super.
        if (fragment == null || !fragment.isVisible()) {
            playerFragment = null;
        } else {
            playerFragment = (PlayerFragment) fragment;
        }

        boolean handled = false;
        if (playerFragment != null) {
            // Outside the normal layout multiView gets the key. In the normal layout, ENTER and
            // DPAD_CENTER act only on long press, and DPAD_LEFT refills the current group's
            // channels when the controller is hidden and the container is GONE.
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                if (playerFragment.multiView.getCurrentLayoutMode() != ViewMode.NORMAL_VIEW) {
                    handled = playerFragment.multiView.onKeyDown(keyCode, event);
                } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (event.isLongPress()) {
                        playerFragment.showResolutionDialog();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (!playerFragment.mainPanel.playerView.isControllerFullyVisible() && playerFragment.containerLayout.getVisibility() == View.GONE && playerFragment.channelsByGroup != null && playerFragment.currentGroup != null && playerFragment.channelsByGroup.containsKey(playerFragment.currentGroup)) {
                        playerFragment.populateChannels((ArrayList) playerFragment.channelsByGroup.get(playerFragment.currentGroup));
                    }
                }
            }
            // Only multiView sets handled; the ENTER, DPAD_CENTER and DPAD_LEFT branches still
            // pass the key on to super.
            if (handled) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // EpisodeNavigation and the time-bar seek see every key, down and up, before the views do.
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Either helper consuming the event stops dispatch, and SeekControl is not consulted when
        // EpisodeNavigation has already taken the key.
        if (EpisodeNavigation.remoteKey(this, event) || SeekControl.remote(this, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        PlayerFragment playerFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("PlayerFragment");
        if (fragment == null || !fragment.isVisible()) {
            playerFragment = null;
        } else {
            playerFragment = (PlayerFragment) fragment;
        }

        boolean handled = false;
        if (playerFragment != null) {
            // Outside the normal layout, touches go straight to default dispatch.
            if (playerFragment.multiView.getCurrentLayoutMode() == ViewMode.NORMAL_VIEW) {
                // A second finger switches to the scale detector; a delayed task runs after 500 ms.
                if (AppUtils.touchPointers == 1 && event.getPointerCount() == 2) {
                    AppUtils.touchPointers = 2;
                    // Until the reset, further two-finger events do not post again, since the
                    // count is already 2; afterwards the single-finger detector takes over even if
                    // both fingers remain down.
                    new Handler().postDelayed(() -> AppUtils.touchPointers = 1, 500L);
                }
                if (AppUtils.touchPointers == 1) {
                    handled = playerFragment.gestureDetector.onTouchEvent(event);
                } else {
                    handled = playerFragment.scaleDetector.onTouchEvent(event);
                }
            }
            if (handled) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onBackPressed() {
        PlayerFragment playerFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("PlayerFragment");
        // This lookup also checks the type, unlike onKeyDown and dispatchTouchEvent.
        if (fragment == null || !fragment.isVisible() || !(fragment instanceof PlayerFragment)) {
            playerFragment = null;
        } else {
            playerFragment = (PlayerFragment) fragment;
        }

        // Each press undoes one layer in order: the channel container, then the player controller,
        // then multi view (panel 0 is promoted), and only then is the player reset and navigation
        // continues below.
        if (playerFragment != null) {
            if (playerFragment.containerLayout.getVisibility() == View.VISIBLE) {
                playerFragment.containerLayout.setVisibility(View.GONE);
                return;
            }
            if (playerFragment.mainPanel.playerView.isControllerFullyVisible()) {
                playerFragment.mainPanel.playerView.hideController();
                return;
            }
            if (playerFragment.multiView.getCurrentLayoutMode() != ViewMode.NORMAL_VIEW) {
                playerFragment.promotePanel(0);
                return;
            }
            playerFragment.mainPanel.resetPlayer();
        }

        FragmentManager fragmentManager2 = getSupportFragmentManager();
        int stackEntryCount = fragmentManager2.getBackStackEntryCount();
        // With nothing on the back stack the activity's default back handling runs.
        if (stackEntryCount > 0) {
            // Pops the top back stack entry.
            fragmentManager2.popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
