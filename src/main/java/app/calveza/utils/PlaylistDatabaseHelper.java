/*
 * Stores playlists in a SQLite database through one shared helper from getInstance, keeping each
 * channel list as Gson JSON text in the channels column. getPlaylists returns rows without
 * channels, ordered by the remote source tables, while getPlaylistById loads one row with its
 * channels. seedBundledSources adds fixed entries only when their URL is absent. Upgrading to
 * schema version 2 adds the logo and channels columns.
 */
package app.calveza.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.calveza.model.Channel;
import app.calveza.model.Playlist;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public final class PlaylistDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Volatile and set inside a synchronized method, so all callers share one helper.
     */
    public static volatile PlaylistDatabaseHelper instance;
    public final Gson converter = new Gson();

    /**
     * Uses the application context so that no passed Activity is held. The database is at schema
     * version 2.
     */
    public PlaylistDatabaseHelper(Context context) {
        super(context.getApplicationContext(), "iptv_playlists.db", null, 2);
    }

    public static synchronized PlaylistDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the new row id, or -1 on any exception, as SQLiteDatabase.insert also does when the
     * insert fails. A null or empty channel list is stored as NULL, so getPlaylistById leaves
     * channels unset.
     */
    public final long insertPlaylist(Playlist playlist) {
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", playlist.getName());
            contentValues.put("url", playlist.getUrl());
            contentValues.put("logo", playlist.getLogo());
            contentValues.put("channels", (playlist.getChannels() == null || playlist.getChannels().isEmpty()) ? null : this.converter.toJson(playlist.getChannels()));
            return writableDatabase.insert("playlists", null, contentValues);
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Returns every playlist without channels. On an error it returns the rows read so far instead
     * of throwing.
     */
    public final ArrayList<Playlist> getPlaylists() {
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            // Creating both tables first lets the joins run before anything has written to them;
            // while they are empty every position is NULL.
            writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS remote_sources (remote_id TEXT PRIMARY KEY, playlist_id INTEGER UNIQUE NOT NULL)");
            writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS remote_source_order (remote_id TEXT PRIMARY KEY, position INTEGER NOT NULL)");
            // Playlists with a position come first, in position order, then the rest, with id
            // breaking ties. The unique playlist_id and the primary-key remote_id keep the joins
            // from duplicating a row.
            cursor = writableDatabase.rawQuery("SELECT playlists.id, playlists.name, playlists.url, playlists.logo FROM playlists LEFT JOIN remote_sources ON remote_sources.playlist_id = playlists.id LEFT JOIN remote_source_order ON remote_source_order.remote_id = remote_sources.remote_id ORDER BY CASE WHEN remote_source_order.position IS NULL THEN 1 ELSE 0 END, remote_source_order.position, playlists.id", null);
            if (cursor.moveToFirst()) {
                do {
                    Playlist playlist = new Playlist();
                    playlist.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                    playlist.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    playlist.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                    // The logo column is looked up without throwing, so if it is missing the logo
                    // stays unset.
                    int columnIndex = cursor.getColumnIndex("logo");
                    if (columnIndex != -1) {
                        playlist.setLogo(cursor.getString(columnIndex));
                    }
                    playlists.add(playlist);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return playlists;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return playlists;
    }

    /**
     * Returns the playlist with its decoded channels. Returns null when no row matches or when any
     * read or JSON step fails.
     */
    public final Playlist getPlaylistById(long id) {
        Cursor cursor = null;
        Playlist playlist = null;
        try {
            cursor = getReadableDatabase().query("playlists", null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToFirst()) {
                Playlist found = new Playlist();
                found.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                found.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                found.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                int columnIndex = cursor.getColumnIndex("logo");
                if (columnIndex != -1) {
                    found.setLogo(cursor.getString(columnIndex));
                }
                int channelsIndex = cursor.getColumnIndex("channels");
                if (channelsIndex != -1) {
                    String string = cursor.getString(channelsIndex);
                    if (string != null && !string.isEmpty()) {
                        // A TypeToken subclass keeps ArrayList<Channel> at runtime, so Gson builds
                        // Channel objects rather than maps.
                        Type type = new ChannelListType(this).getType();
                        found.setChannels((ArrayList) this.converter.fromJson(string, type));
                    }
                }
                playlist = found;
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return playlist;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE playlists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, url TEXT NOT NULL, logo TEXT, channels TEXT)");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version below 2 gets both columns, which stay NULL for existing rows.
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE playlists ADD COLUMN logo TEXT");
            database.execSQL("ALTER TABLE playlists ADD COLUMN channels TEXT");
        }
    }

    /**
     * Adds each bundled playlist only when no row has its URL, so repeated calls add nothing. Only
     * name and url are set, and logo and channels stay NULL. A failure is logged and skips the
     * inserts that follow it.
     */
    public final void seedBundledSources() {
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            writableDatabase.execSQL("INSERT INTO playlists (name, url) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM playlists WHERE url = ?)", new Object[]{"THE THAO", "https://sources.example/lists/s.m3u", "https://sources.example/lists/s.m3u"});
            writableDatabase.execSQL("INSERT INTO playlists (name, url) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM playlists WHERE url = ?)", new Object[]{"TIVI", "https://sources.example/lists/tv.m3u", "https://sources.example/lists/tv.m3u"});
            writableDatabase.execSQL("INSERT INTO playlists (name, url) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM playlists WHERE url = ?)", new Object[]{"HIGHLIGHT", "https://sources.example/lists/bl.m3u", "https://sources.example/lists/bl.m3u"});
            writableDatabase.execSQL("INSERT INTO playlists (name, url) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM playlists WHERE url = ?)", new Object[]{"XXX", "https://iptv.org.ua/iptv/avtox.m3u", "https://iptv.org.ua/iptv/avtox.m3u"});
        } catch (Exception e) {
            Log.e("BundledSources", "Unable to add bundled playlist sources", e);
        }
    }

    static class ChannelListType extends TypeToken<ArrayList<Channel>> {
        final PlaylistDatabaseHelper owner;

        public ChannelListType(PlaylistDatabaseHelper playlistDatabaseHelper) {
            super();
            owner = playlistDatabaseHelper;
        }
    }
}
