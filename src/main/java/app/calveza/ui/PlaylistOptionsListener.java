/*
 * Acts on the option chosen in a playlist's options dialog. The first option either clears or
 * stores the default playlist id in the activity's shared preferences, depending on setAsDefault,
 * then shows a toast and rebinds the playlist list. The rename option opens a second dialog whose
 * buttons RenameShowListener wires once it is shown. Delete asks for confirmation, and
 * DialogButtonListener carries the delete out. The options dialog itself is dismissed after every
 * choice.
 */
package app.calveza.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import adapters.PlaylistAdapter;

import app.calveza.R;
import app.calveza.main.PlaylistActivity;
import app.calveza.model.Playlist;

import binding.PlaylistDialogViews;

public final class PlaylistOptionsListener implements DialogInterface.OnClickListener {
    public final PlaylistActivity activity;
    /**
     * When true, option 0 removes the stored default id instead of saving this playlist's id.
     */
    public final boolean setAsDefault;
    public final Playlist playlist;

    public PlaylistOptionsListener(PlaylistActivity activity, boolean setAsDefault, Playlist playlist) {
        this.activity = activity;
        this.setAsDefault = setAsDefault;
        this.playlist = playlist;
    }

    // 0 toggles the default playlist, 1 renames, any other choice deletes.
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Playlist playlist = this.playlist;

        PlaylistActivity activity = this.activity;

        if (which == 0) {

            if (setAsDefault) {
                // apply saves the removal in the background without blocking the click handler.
                SharedPreferences.Editor editor = activity.prefs.edit();
                editor.remove("default_playlist_id");
                editor.apply();
                Toast.makeText(activity, "Đã bỏ chọn màn hình chính", Toast.LENGTH_SHORT).show();
                PlaylistAdapter adapter = activity.playlistAdapter;
                if (adapter != null) {
                    // The adapter is checked for null, and notifying it makes the rows rebind
                    // against the changed preference.
                    adapter.notifyDataSetChanged();
                }
            } else {
                SharedPreferences.Editor editor = activity.prefs.edit();
                // The id is stored as a long under the same key that the other branch removes.
                editor.putLong("default_playlist_id", playlist.getId());
                editor.apply();
                Toast.makeText(activity, "Đã đặt \"" + playlist.getName() + "\" làm màn hình chính", Toast.LENGTH_SHORT).show();
                PlaylistAdapter adapter = activity.playlistAdapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        } else {

            if (which == 1) {

                // A fresh set of dialog views is used; the option rows are hidden and the name and
                // URL fields are shown.
                PlaylistDialogViews renameViews = activity.buildPlaylistDialog();
                renameViews.optionsLayout.setVisibility(View.GONE);
                renameViews.nameLayout.setVisibility(View.VISIBLE);
                renameViews.urlLayout.setVisibility(View.VISIBLE);
                renameViews.nameInput.setText(playlist.getName());
                renameViews.urlInput.setText(playlist.getUrl());
                // The URL is shown but cannot be edited, focused or clicked, so only the name can
                // change.
                renameViews.urlInput.setEnabled(false);
                renameViews.urlInput.setFocusable(false);
                renameViews.urlInput.setClickable(false);
                View renameView = renameViews.root;

                // Focusing and selecting the current name lets typing replace it at once.
                renameViews.nameInput.requestFocus();
                renameViews.nameInput.selectAll();

                // Both buttons get null listeners here; RenameShowListener replaces them after
                // show, which lets Save keep the dialog open.
                AlertDialog renameDialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Đổi tên danh sách phát")
                        .setView(renameView)
                        .setNegativeButton("Huỷ", null)
                        .setPositiveButton("Lưu", null)
                        .create();

                // The show listener is attached before show, because the buttons can only be
                // fetched once the dialog is shown.
                renameDialog.setOnShowListener(new RenameShowListener(activity, renameDialog, renameViews, playlist));
                renameDialog.show();
            } else {
                // Only the confirm button acts, through DialogButtonListener mode 1 with this
                // playlist; Cancel just closes the dialog.
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Xoá danh sách phát")
                        .setMessage("Bạn có chắc chắn muốn xoá \"" + playlist.getName() + "\"?")
                        .setPositiveButton("Xoá", new DialogButtonListener(activity, 1, playlist))
                        .setNegativeButton("Huỷ", null)
                        .show();
            }
        }

        // Closes the options dialog whichever branch ran, while any dialog opened above stays on
        // screen.
        dialogInterface.dismiss();
    }
}
