/*
 * Validates the URL typed in the download dialog, normalizes it, puts the dialog into a busy state
 * and starts UrlDownloadTask on a new thread. The dialog stays open throughout, and results come
 * back through tasks posted to the UI thread.
 */
package app.calveza.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.calveza.main.SettingsActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Bộ lắng nghe sự kiện click vào nút tải xuống trong dialog URL, kiểm tra URL, hiển thị
 * tiến trình và khởi chạy luồng tải tệp JSON
 */
public final class UrlDownloadClickListener implements View.OnClickListener {
    public final TextInputEditText urlInput;
    public final TextInputLayout urlInputLayout;
    public final AlertDialog dialogUrl;
    public final SettingsActivity activity;
    public final LinearLayout progressContainer;
    public final ProgressBar progressBar;
    public final TextView progressText;

    public UrlDownloadClickListener(AlertDialog dialogUrl, LinearLayout progressContainer, ProgressBar progressBar, TextView progressText, TextInputEditText urlInput, TextInputLayout urlInputLayout, SettingsActivity activity) {
        this.activity = activity;
        this.urlInput = urlInput;
        this.urlInputLayout = urlInputLayout;
        this.dialogUrl = dialogUrl;
        this.progressContainer = progressContainer;
        this.progressBar = progressBar;
        this.progressText = progressText;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        SettingsActivity settingsActivity = this.activity;
        TextInputEditText targetEditText = urlInput;
        String urlStr = targetEditText.getText().toString().trim();
        TextInputLayout textInputLayout = urlInputLayout;
        // Clearing any earlier error first keeps a corrected entry from showing the old message.
        textInputLayout.setError(null);
        // Input made only of whitespace trims to empty and is rejected without starting a
        // download.
        if (urlStr.isEmpty()) {
            textInputLayout.setError("Vui lòng nhập URL");
            return;
        }
        if (!urlStr.startsWith("http")) {
            urlStr = "http://" + urlStr;
            targetEditText.setText(urlStr);
        }
        this.progressContainer.setVisibility(View.VISIBLE);
        ProgressBar progressBar = this.progressBar;
        progressBar.setVisibility(View.VISIBLE);
        TextView targetTextView = this.progressText;
        targetTextView.setText("Đang tải xuống...");
        targetTextView.setTextColor(settingsActivity.getResources().getColor(android.R.color.darker_gray));
        // Disabling the field and the download button stops a second click from starting another
        // download while this one runs.
        targetEditText.setEnabled(false);
        AlertDialog urlDialog = this.dialogUrl;
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        // The network call runs on a plain background thread because Android forbids network
        // access on the main thread.
        new Thread(new UrlDownloadTask(settingsActivity, urlStr, targetEditText, urlDialog, progressBar, targetTextView)).start();
    }
}
