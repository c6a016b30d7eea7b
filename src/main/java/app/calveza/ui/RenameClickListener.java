/*
 * Saves a new playlist name when the rename dialog's positive button is clicked. It trims the
 * typed text and shows an inline error when the result is empty. Otherwise it updates the
 * playlists row whose id matches and reports the outcome in a toast. The dialog is dismissed only
 * after a successful update, which also asks the activity to reload its playlists; after an error
 * or a failed update it stays open for another try.
 */
package app.calveza.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Toast;

import app.calveza.main.PlaylistActivity;
import app.calveza.model.Playlist;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class RenameClickListener implements View.OnClickListener {
    public final PlaylistActivity activity;
    public final TextInputEditText nameInput;
    public final TextInputLayout nameLayout;
    public final Playlist playlist;
    public final AlertDialog dialog;

    public RenameClickListener(PlaylistActivity activity, TextInputEditText nameInput, TextInputLayout nameLayout, Playlist playlist, AlertDialog dialog) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.nameLayout = nameLayout;
        this.playlist = playlist;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        PlaylistActivity activity = this.activity;
        TextInputLayout nameLayout = this.nameLayout;
        // Clears any earlier error first, so a corrected name does not keep the old message.
        nameLayout.setError(null);

        // Example: "  " trims to an empty string and takes the error branch below.
        String newName = nameInput.getText().toString().trim();

        boolean shouldDismiss = false;
        if (newName.isEmpty()) {
            nameLayout.setError("Vui lòng nhập tên danh sách phát");
        } else {
            String[] whereArgs = {String.valueOf(playlist.getId())};
            // Stays 0 when the update throws, so an exception is reported the same way as a
            // missing row.
            int updated = 0;
            try {
                SQLiteDatabase db = activity.playlistRepo.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("name", newName);
                // update returns the number of rows changed, which is 0 when no playlist has this
                // id.
                updated = db.update("playlists", values, "id = ?", whereArgs);
            } catch (Exception ignored) {

            }

            // Example: one row changed gives 1, which takes the success branch and marks the
            // dialog for dismissal.
            if (updated <= 0) {
                Toast.makeText(activity, "Đổi tên danh sách phát không thành công", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "Đổi tên danh sách phát thành công", Toast.LENGTH_SHORT).show();
                activity.refreshPlaylists();
                shouldDismiss = true;
            }
        }

        if (shouldDismiss) {
            dialog.dismiss();
        }
    }
}
