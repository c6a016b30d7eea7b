package runnables;

import app.calveza.service.PlaylistUpdateService;

/** Reports a failed playlist refresh through the service's status line. */
public final class ShowErrorRunnable implements Runnable {
    public final PlaylistUpdateService service;
    public final int kind;

    public ShowErrorRunnable(PlaylistUpdateService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        service.showStatus("Playlist update failed");
    }
}
