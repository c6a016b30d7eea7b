package app.calveza.access;

import android.content.Context;
import android.content.Intent;

/** Hands the app's visibility changes to PlaylistUpdateService (the intent names it). */
public final class VisiblePlaylistService {
    private VisiblePlaylistService() {}

    /** A start that the system refuses (the app is in the background) throws to the caller. */
    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }
}
