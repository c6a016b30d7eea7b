package app.calveza.ui;

import app.calveza.main.PlaylistActivity;

/**
 * Holds one flag, fixed at construction and read on every run.
 */
public final class ExitRunnable implements Runnable {
    public final boolean shouldExit;

    public ExitRunnable(boolean shouldExit) {
        this.shouldExit = shouldExit;
    }

    @Override
    public final void run() {
        int i = PlaylistActivity.defaultFlag;
        if (!shouldExit) {
            System.exit(0);
        }
    }
}
