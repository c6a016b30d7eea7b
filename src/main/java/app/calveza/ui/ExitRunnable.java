package app.calveza.ui;

import app.calveza.main.PlaylistActivity;

/**
 * Holds one flag, fixed at construction and read on every run.
 */
public final class ExitRunnable implements Runnable {
    public final boolean keepRunning;

    public ExitRunnable(boolean keepRunning) {
        this.keepRunning = keepRunning;
    }

    @Override
    public final void run() {
        int i = PlaylistActivity.defaultFlag;
        if (!keepRunning) {
            System.exit(0);
        }
    }
}
