package app.calveza.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import app.calveza.main.PlaylistActivity;
import app.calveza.model.Playlist;
import app.calveza.utils.PlaylistDatabaseHelper;

import java.util.ArrayList;

/**
 * Keeps the bundled and the server-managed sources of the home screen in step with the database.
 */
public final class SourceSync implements Runnable {
    private final PlaylistActivity activity;

    public SourceSync(PlaylistActivity activity) {
        this.activity = activity;
    }

    /**
     * The bundled sources are added on the first start only, so one the user deleted stays deleted.
     */
    public static void seedOnce(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("bundled_sources_seeded", false)) return;
        PlaylistDatabaseHelper.getInstance(context).seedBundledSources();
        prefs.edit().putBoolean("bundled_sources_seeded", true).apply();
    }

    /**
     * A playlist downloaded through /iptv-download.php with an id is a server-managed source (the
     * same rule as SourceLock's key): it is linked in remote_sources under that id. Links whose
     * playlist is gone are dropped.
     */
    @Override
    public void run() {
        synchronized (SourceSync.class) {
            PlaylistDatabaseHelper helper = PlaylistDatabaseHelper.getInstance(activity);
            try {
                // getPlaylists also creates the two tables when they do not exist yet.
                ArrayList<Playlist> playlists = helper.getPlaylists();
                SQLiteDatabase db = helper.getWritableDatabase();
                for (Playlist playlist : playlists) {
                    Uri uri = Uri.parse(playlist.getUrl());
                    String id = uri.isHierarchical() && uri.getPath() != null && uri.getPath().endsWith("/iptv-download.php") ? uri.getQueryParameter("id") : null;
                    if (id == null || id.isEmpty()) continue;
                    ContentValues values = new ContentValues();
                    values.put("remote_id", id);
                    values.put("playlist_id", playlist.getId());
                    db.insertWithOnConflict("remote_sources", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                db.delete("remote_sources", "playlist_id NOT IN (SELECT id FROM playlists)", null);
            } catch (Exception e) {
                Log.w("SourceSync", "Source sync failed", e);
            }
        }
    }
}
