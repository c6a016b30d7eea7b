/*
 * Maps flings, long presses and taps on the player to PlayerFragment actions on the channel panel
 * and the resolution dialog. host must be set before events arrive, because the handlers
 * dereference it.
 */
package app.calveza.utils;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.calveza.player2.ViewMode;
import app.calveza.ui.PlayerFragment;

import java.util.ArrayList;

public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public PlayerFragment host;

    @Override
    public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        // Skipped while AppUtils.touchPointers is 2, so a two-finger gesture does not also count
        // as a fling. Also skipped while the player controls are fully shown.
        if (start != null && end != null && AppUtils.touchPointers != 2) {
            PlayerFragment playerFragment = this.host;
            if (!playerFragment.mainPanel.playerView.isControllerFullyVisible()) {
                float diffX = end.getX() - start.getX();
                float diffY = end.getY() - start.getY();
                // Counts only when mostly horizontal and when both distance and speed exceed 100.
                // E.g. dx 150, dy 40, speed 300 qualifies, but dx 80 does not.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 100.0f && Math.abs(velocityX) > 100.0f) {
                    // A rightward fling fills the channel list for the current group, and a
                    // leftward one hides the panel if shown. Either way the fling is consumed.
                    if (diffX > 0.0f) {
                        playerFragment.populateChannels((ArrayList) playerFragment.channelsByGroup.get(playerFragment.currentGroup));
                    } else if (playerFragment.containerLayout.getVisibility() == View.VISIBLE) {
                        playerFragment.containerLayout.setVisibility(View.GONE);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        PlayerFragment playerFragment = this.host;
        if (playerFragment.multiView.getCurrentLayoutMode() == ViewMode.NORMAL_VIEW && AppUtils.touchPointers != 2) {
            playerFragment.showResolutionDialog();
        }
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        PlayerFragment playerFragment = this.host;
        // Consumed only when the panel is visible and the tap lands right of half the screen
        // width, which comes from the system display metrics and not this view.
        if (playerFragment.containerLayout.getVisibility() != View.VISIBLE || event.getX() <= Resources.getSystem().getDisplayMetrics().widthPixels * 0.5d) {
            return false;
        }
        playerFragment.containerLayout.setVisibility(View.GONE);
        return true;
    }
}
