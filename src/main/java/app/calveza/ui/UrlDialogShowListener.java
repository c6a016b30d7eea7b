/*
 * Runs when the URL dialog is shown and attaches a UrlDownloadClickListener to its positive
 * button, passing along the dialog, its input and progress views and the activity. AlertDialog
 * buttons can be fetched only once the dialog has been shown, so this wiring waits for the show
 * event instead of happening when the dialog is built.
 */
package app.calveza.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.calveza.main.SettingsActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Bộ lắng nghe sự kiện mở dialog URL, đăng ký sự kiện cho nút tải xuống
 */
public final class UrlDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialogUrl;
    public final SettingsActivity activity;
    public final LinearLayout progressContainer;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final TextInputEditText urlInput;
    public final TextInputLayout urlInputLayout;

    public UrlDialogShowListener(AlertDialog dialogUrl, LinearLayout progressContainer, ProgressBar progressBar, TextView progressText, TextInputEditText urlInput, TextInputLayout urlInputLayout, SettingsActivity activity) {
        this.activity = activity;
        this.dialogUrl = dialogUrl;
        this.urlInput = urlInput;
        this.urlInputLayout = urlInputLayout;
        this.progressContainer = progressContainer;
        this.progressBar = progressBar;
        this.progressText = progressText;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialog) {
        SettingsActivity settingsActivity = this.activity;
        // Setting a View.OnClickListener directly on the button replaces the dialog's own click
        // handling, so pressing it no longer closes the dialog by itself.
        View positiveButton = this.dialogUrl.getButton(AlertDialog.BUTTON_POSITIVE);
        ProgressBar progressBar = this.progressBar;
        TextView textView = this.progressText;
        TextInputEditText textInputEditText = this.urlInput;
        TextInputLayout textInputLayout = this.urlInputLayout;
        LinearLayout linearLayout = this.progressContainer;
        positiveButton.setOnClickListener(new UrlDownloadClickListener(this.dialogUrl, linearLayout, progressBar, textView, textInputEditText, textInputLayout, settingsActivity));
    }
}
