/*
 * Installs the rename dialog's button handlers when the dialog appears, because the buttons can
 * only be fetched after show. Replacing the positive button's click listener stops it from closing
 * the dialog by itself, so RenameClickListener can keep the dialog open on an empty name or a
 * failed update and close it on success. The negative button gets a DismissClickListener, which
 * just closes it.
 */
package app.calveza.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.calveza.main.PlaylistActivity;
import app.calveza.model.Playlist;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import binding.PlaylistDialogViews;

public final class RenameShowListener implements DialogInterface.OnShowListener {
    public final PlaylistActivity activity;
    public final AlertDialog dialog;
    public final PlaylistDialogViews renameViews;
    public final Playlist playlist;

    public RenameShowListener(PlaylistActivity activity, AlertDialog dialog, PlaylistDialogViews renameViews, Playlist playlist) {
        this.activity = activity;
        this.dialog = dialog;
        this.renameViews = renameViews;
        this.playlist = playlist;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        PlaylistActivity activity = this.activity;
        PlaylistDialogViews views = renameViews;
        TextInputEditText nameInput = views.nameInput;
        TextInputLayout nameLayout = views.nameLayout;

        AlertDialog dialog = this.dialog;
        // The same dialog instance is passed in so the click listener can dismiss it after a
        // successful rename.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RenameClickListener(activity, nameInput, nameLayout, playlist, dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(dialog, 1));
    }
}
