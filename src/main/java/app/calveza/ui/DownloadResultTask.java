/*
 * Applies the outcome of a URL backup download to the dialog's views on the UI thread, after
 * UrlDownloadTask posts it with runOnUiThread. Modes 0 and 1 pass the input field and views to the
 * activity's showError with a fixed message: mode 0 is for a file with no playlists and mode 1 for
 * one that cannot be parsed. The list constructor sets mode 2, which shows success, closes the
 * dialog and opens the restore dialog.
 */
package app.calveza.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.calveza.main.SettingsActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * Cập nhật giao diện trên luồng UI theo kết quả tải tệp sao lưu từ URL
 */
public final class DownloadResultTask implements Runnable {
    public final int mode;
    public final SettingsActivity activity;
    /**
     * Holds the URL input field when built with the first constructor and the parsed playlist list
     * when built with the second. run casts it according to mode, so mode and payload type must
     * match.
     */
    public final Object payload;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final AlertDialog dialog;

    public DownloadResultTask(SettingsActivity activity, TextInputEditText urlInput, AlertDialog dialog, ProgressBar progressBar, TextView statusText, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = urlInput;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    public DownloadResultTask(SettingsActivity activity, ProgressBar progressBar, TextView statusText, AlertDialog dialog, ArrayList parsedPlaylists) {
        this.mode = 2;
        this.activity = activity;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.dialog = dialog;
        this.payload = parsedPlaylists;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.showError((TextInputEditText) this.payload, this.dialog, this.progressBar, this.statusText, "Không tìm thấy danh sách phát trong tệp");
                return;
            case 1:
                this.activity.showError((TextInputEditText) this.payload, this.dialog, this.progressBar, this.statusText, "Tệp sao lưu không hợp lệ");
                return;
            default:
                SettingsActivity settingsActivity = this.activity;
                // On success the spinner is hidden and the status text turns green before the
                // dialog is dismissed. The parsed list is then handed to showRestoreDialog.
                this.progressBar.setVisibility(View.GONE);
                TextView targetTextView = this.statusText;
                targetTextView.setText("✓ Tải xuống thành công");
                targetTextView.setTextColor(settingsActivity.getResources().getColor(android.R.color.holo_green_dark));
                this.dialog.dismiss();
                settingsActivity.showRestoreDialog((ArrayList) this.payload);
                return;
        }
    }
}
