/*
 * Serves two dialogs, chosen by kind and by the constructor used. Kind 0 needs the state array,
 * checkboxes and button; any other kind needs the activity, dialog and views, and the fields of
 * the other set stay null. The save path checks the inputs and locks the positive button. It then
 * loads the URL with ImportRunnable on PlaylistFetcher.executor and, on the UI thread, either
 * stores the result or shows the error.
 */
package app.calveza.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.calveza.main.PlaylistActivity;
import app.calveza.model.Playlist;
import app.playlist.ImportRunnable;
import app.playlist.PlaylistFetcher;
import app.playlist.PlaylistListener;

import com.google.android.material.textfield.TextInputLayout;

import binding.PlaylistDialogViews;

import java.util.ArrayList;

/**
 * 0 is the restore dialog's select-all button; 2 is the add-playlist dialog's save button, which
 * loads the URL before the playlist is stored.
 */
public final class PlaylistDialogClickListener implements View.OnClickListener {
    public final int kind;
    private boolean[] state;
    private ArrayList<CheckBox> checkBoxes;
    private Button button;
    private PlaylistActivity activity;
    private AlertDialog dialog;
    private PlaylistDialogViews views;

    public PlaylistDialogClickListener(boolean[] state, ArrayList checkBoxes, Button button, int kind) {
        this.state = state;
        this.checkBoxes = checkBoxes;
        this.button = button;
        this.kind = kind;
    }

    public PlaylistDialogClickListener(PlaylistActivity activity, AlertDialog dialog, PlaylistDialogViews views, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.views = views;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 0) {
            // state is a one-element array held by the caller, so the flag lasts across clicks.
            // Each press flips it and sets every box to the new value.
            state[0] = !state[0];
            for (CheckBox checkBox : checkBoxes) {
                checkBox.setChecked(state[0]);
            }
            button.setText(state[0] ? "Bỏ chọn tất cả" : "Chọn tất cả");
            return;
        }
        TextInputLayout nameLayout = views.nameLayout;
        TextInputLayout urlLayout = views.urlLayout;
        // Old errors are cleared first. The name is checked before the URL, so at most one error
        // shows per press.
        nameLayout.setError(null);
        urlLayout.setError(null);
        String name = views.nameInput.getText().toString().trim();
        String url = views.urlInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameLayout.setError("Vui lòng nhập tên danh sách phát");
            return;
        }
        if (url.isEmpty()) {
            urlLayout.setError("Vui lòng nhập URL");
            return;
        }
        ProgressBar progressBar = views.progressBar;
        TextView statusText = views.statusText;
        views.loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("Đang tải danh sách phát...");
        // The positive button stays disabled while loading, so a second press cannot start another
        // fetch. onError turns it back on; on success the dialog is dismissed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        PlaylistFetcher.executor.execute(new ImportRunnable(url, 0, new PlaylistListener() {
            @Override
            public void onPlaylistLoaded(Playlist playlist) {
                // ImportRunnable calls the listener on the executor's thread, so the insert,
                // refresh and dismiss are posted to the UI thread. The typed name replaces
                // whatever name the loader set.
                activity.runOnUiThread(() -> {
                    playlist.setName(name);
                    // A result of -1 from insertPlaylist counts as a failed save. It reuses
                    // onError, which keeps the dialog open for another try.
                    if (activity.playlistRepo.insertPlaylist(playlist) == -1L) {
                        onError("Không lưu được danh sách phát");
                        return;
                    }
                    activity.refreshPlaylists();
                    dialog.dismiss();
                });
            }

            @Override
            public void onError(String errorMessage) {
                activity.runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    statusText.setText("Lỗi: " + errorMessage);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                });
            }
        }));
    }
}
