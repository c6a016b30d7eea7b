package app.calveza.utils;

import android.view.ScaleGestureDetector;

import androidx.media3.ui.PlayerView;

public final class PlayerZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final PlayerView playerView;

    public PlayerZoomListener(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        detector.getScaleFactor();
        if (detector.getScaleFactor() > 1.0f) {
            this.playerView.setResizeMode(this.playerView.getResizeMode() == 0 ? 3 : 4);
        } else if (this.playerView.getResizeMode() == 4) {
            this.playerView.setResizeMode(3);
        } else {
            this.playerView.setResizeMode(0);
        }
        super.onScaleEnd(detector);
    }
}
