/*
 * Wires the buttons of a playlist dialog once it is shown, because AlertDialog.getButton returns
 * the buttons only after show. The positive button gets a PlaylistDialogClickListener in mode 2
 * together with the dialog views. The negative button gets a DismissClickListener, which closes
 * the dialog.
 */
package app.calveza.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.calveza.main.PlaylistActivity;

import binding.PlaylistDialogViews;

public final class RenameDialogShowListener implements DialogInterface.OnShowListener {
    public final PlaylistActivity activity;
    public final AlertDialog dialog;
    public final PlaylistDialogViews renameViews;

    public RenameDialogShowListener(PlaylistActivity activity, AlertDialog dialog, PlaylistDialogViews renameViews) {
        this.activity = activity;
        this.dialog = dialog;
        this.renameViews = renameViews;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        PlaylistActivity activity = this.activity;
        AlertDialog dialog = this.dialog;
        // A custom click listener replaces the automatic dismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PlaylistDialogClickListener(activity, dialog, renameViews, 2));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DismissClickListener(dialog, 0));
    }
}
