package tasks;

import app.calveza.service.PlaylistUpdateService;

/**
 * The service's refresh timer: reloads the playlist unless the service counts as in the
 * background, then schedules itself again after the configured interval.
 */
public final class UpdateTask implements Runnable {
    public final PlaylistUpdateService service;
    public final int kind;

    public UpdateTask(PlaylistUpdateService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!service.inBackground) {
            service.startUpdate();
        }
        service.handler.postDelayed(this, PlaylistUpdateService.getUpdateIntervalMs());
    }
}
