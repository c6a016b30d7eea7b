/*
 * Runs a dialog's positive-button action chosen by kind, casting owner and payload to what that
 * action needs. Kind 0 passes the File to CustomFilePickerActivity.saveContentTo, and kind 1
 * passes the playlist's id to DeleteSource.remove. Every other kind restores playlists using the
 * SettingsActivity's checkedItems and database.
 */
package app.calveza.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import app.calveza.main.CustomFilePickerActivity;
import app.calveza.main.PlaylistActivity;
import app.calveza.main.SettingsActivity;
import app.calveza.model.Playlist;
import app.calveza.modern.DeleteSource;

import java.io.File;
import java.util.ArrayList;

/**
 * Positive buttons: 0 overwrites a file in the picker, 1 deletes a playlist, 2 restores the checked
 * playlists of a backup.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final int kind;
    public final Object payload;

    public DialogButtonListener(Object owner, int kind, Object payload) {
        this.owner = owner;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((CustomFilePickerActivity) owner).saveContentTo((File) payload);
                return;
            case 1:
                DeleteSource.remove((PlaylistActivity) owner, ((Playlist) payload).getId());
                return;
            default: {
                // checkedItems is keyed by the index of each parsed playlist.
                SettingsActivity activity = (SettingsActivity) owner;
                ArrayList<Playlist> parsed = (ArrayList<Playlist>) payload;
                int restored = 0;
                for (int i = 0; i < parsed.size(); i++) {
                    // An index counts only when its entry is exactly TRUE and insertPlaylist does
                    // not return -1. For example, three playlists with indexes 0 and 2 checked and
                    // one failed insert give 1.
                    if (Boolean.TRUE.equals(activity.checkedItems.get((long) i)) && activity.database.insertPlaylist(parsed.get(i)) != -1L) {
                        restored++;
                    }
                }
                // A count of zero shows the please-select text even when boxes were checked but
                // every insert failed.
                Toast.makeText(activity, restored == 0 ? "Vui lòng chọn ít nhất một danh sách phát" : "Đã khôi phục " + restored + " danh sách phát", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
