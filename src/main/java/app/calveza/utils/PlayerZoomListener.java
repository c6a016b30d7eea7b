/*
 * Cycles the player's resize mode on pinch: spreading turns FIT into FILL and any other mode into
 * ZOOM; pinching turns ZOOM into FILL and anything else into FIT.
 */
package app.calveza.utils;

import android.view.ScaleGestureDetector;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

public final class PlayerZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final PlayerView playerView;

    public PlayerZoomListener(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        // getScaleFactor is the ratio of the last step only, so above 1 means the gesture ended
        // spreading. E.g. from FIT, spread, spread, pinch gives FILL, ZOOM, FILL.
        if (detector.getScaleFactor() > 1.0f) {
            this.playerView.setResizeMode(this.playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FIT ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        } else if (this.playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
            this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        } else {
            this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
        super.onScaleEnd(detector);
    }
}
