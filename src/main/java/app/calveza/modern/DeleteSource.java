/*
 * Adds a delete button to a playlist's edit dialog and removes the playlist after the user
 * confirms. It runs only when the playlist is local, meaning it has no row in remote_sources. The
 * database helper, the button theme, the activity's refresh method and the getId/getName accessors
 * of the passed object are all reached by reflection, so any mismatch surfaces as a caught
 * exception. Removal re-checks locality inside a transaction, then clears related preferences and
 * refreshes the list.
 */
package app.calveza.modern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class DeleteSource {
    /**
     * Throws if the helper class or its static getInstance(Context) cannot be found. Both callers
     * catch this.
     */
    private static SQLiteDatabase db(Activity c) throws Exception {
        Class<?> h = Class.forName("app.calveza.utils.PlaylistDatabaseHelper");
        Object helper = h.getMethod("getInstance", Context.class).invoke(null, c);
        return ((SQLiteOpenHelper) helper).getWritableDatabase();
    }

    // A playlist is local unless it is linked to a server-managed remote source.
    private static boolean local(SQLiteDatabase db, long id) {
        // Without a remote_sources table no playlist can be server-managed, so every id counts as
        // local.
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='remote_sources'", null)) {
            if (!t.moveToFirst()) return true;
        }
        boolean own;
        try (Cursor c = db.rawQuery("SELECT 1 FROM remote_sources WHERE playlist_id=?", new String[]{Long.toString(id)})) {
            own = !c.moveToFirst();
        }
        return own;
    }

    /**
     * s must expose getId returning a Number, and getName. Any failure is logged and no button is
     * added.
     */
    public static void attach(Activity c, Object s, LinearLayout form, AlertDialog dialog) {
        try {
            long id = ((Number) s.getClass().getMethod("getId").invoke(s)).longValue();
            if (!local(db(c), id)) return;
            String name = String.valueOf(s.getClass().getMethod("getName").invoke(s));

            Button b = new Button(c);
            b.setText("Xóa nguồn");
            b.setAllCaps(false);
            Class.forName("app.calveza.theme.OrangeTheme").getMethod("button", Button.class).invoke(null, b);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 8dp to pixels: at density 2.0 this gives a 16px top margin.
            lp.topMargin = (int) (8f * c.getResources().getDisplayMetrics().density);
            form.addView(b, lp);
            b.setOnClickListener(v -> {
                // The edit dialog closes first, so only the confirmation dialog is on screen.
                dialog.dismiss();
                new AlertDialog.Builder(c)
                        .setTitle("Xóa nguồn?")
                        .setMessage("Xóa nguồn “" + name + "” khỏi thiết bị này?")
                        .setNegativeButton("Hủy", null)
                        .setPositiveButton("Xóa nguồn", (d, w) -> remove(c, id))
                        .show();
            });
        } catch (Exception e) {
            Log.w("DeleteSource", "Cannot prepare source menu", e);
        }
    }

    public static void remove(Activity c, long id) {
        try {
            SQLiteDatabase db = db(c);
            int n = 0;
            db.beginTransaction();
            try {
                // The check is repeated because the playlist may have become server-managed or
                // been deleted since the button was shown.
                if (local(db, id)) {
                    n = db.delete("playlists", "id=?", new String[]{Long.toString(id)});
                }
                // The transaction is committed even when nothing was deleted; n stays 0 in that
                // case.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // n is 0 when the id no longer exists or is remote. In either case no preferences are
            // touched.
            if (n == 0) {
                Toast.makeText(c, "Nguồn không còn tồn tại hoặc được quản lý từ máy chủ", Toast.LENGTH_LONG).show();
                return;
            }
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
            // A missing key reads as -1, so the default playlist is cleared only when it is
            // exactly this id.
            if (p.getLong("default_playlist_id", -1L) == id) p.edit().remove("default_playlist_id").commit();
            // The key has the form "playlist:" plus the id, for example "playlist:42" for id 42.
            c.getSharedPreferences("tlg_source_passwords", Activity.MODE_PRIVATE).edit().remove("playlist:" + id).commit();
            // The activity must have a public no-arg refreshPlaylists. If it does not, the catch
            // shows the failure toast even though the row is already deleted.
            c.getClass().getMethod("refreshPlaylists").invoke(c);
            Toast.makeText(c, "Đã xóa nguồn", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("DeleteSource", "Delete failed", e);
            Toast.makeText(c, "Không thể xóa nguồn. Vui lòng thử lại", Toast.LENGTH_LONG).show();
        }
    }
}
