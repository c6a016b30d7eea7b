/*
 * Runs a backup download in two roles chosen by mode. Mode 0 is the body of a background thread:
 * it fetches the URL with the client from NetworkUtils, parses the body into playlists and posts
 * the outcome to the UI thread. That outcome is either a DownloadResultTask or another
 * UrlDownloadTask carrying an error text. Modes 1 and 2 are those posted error tasks, and both
 * pass their text to the activity's showError.
 */
package app.calveza.ui;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.calveza.main.SettingsActivity;
import app.calveza.model.Playlist;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import org.json.JSONException;

import backup.PlaylistJsonCodec;

import network.NetworkUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tải tệp JSON từ URL trên luồng nền (mode 0), hoặc hiển thị thông báo lỗi trên luồng UI (các mode khác)
 */
public final class UrlDownloadTask implements Runnable {
    /**
     * 0 means download; 1 and every other value mean show the text held in url as an error.
     */
    public final int mode;
    public final SettingsActivity activity;
    public final TextInputEditText urlInput;
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final TextView statusText;
    /**
     * Holds the address in mode 0 and, when set through the message constructor, the error text to
     * show.
     */
    public final String url;

    public UrlDownloadTask(SettingsActivity activity, TextInputEditText urlInput, AlertDialog dialog, ProgressBar progressBar, TextView statusText, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.urlInput = urlInput;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.url = message;
    }

    public UrlDownloadTask(SettingsActivity activity, String url, TextInputEditText urlInput, AlertDialog dialog, ProgressBar progressBar, TextView statusText) {
        this.mode = 0;
        this.activity = activity;
        this.url = url;
        this.urlInput = urlInput;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                String urlStr = this.url;
                TextInputEditText targetEditText = this.urlInput;
                AlertDialog urlDialog = this.dialog;
                ProgressBar progressBar = this.progressBar;
                TextView targetTextView = this.statusText;
                SettingsActivity settingsActivity = this.activity;
                try {
                    OkHttpClient client = NetworkUtils.getClient();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(urlStr);
                    Request req = requestBuilder.build();
                    // execute blocks this thread until a response arrives; an I/O failure is
                    // thrown and handled by the generic catch below.
                    Response response = client.newCall(req).execute();
                    // Either failure check produces the same message with the value of response.code()
                    if (!response.isSuccessful() || response.body() == null) {
                        // The response is closed here because its body is not read on this path.
                        // For example, a 404 produces "Không thể tải xuống tệp (Mã lỗi: 404)".
                        response.close();
                        StringBuilder errorMsg = new StringBuilder("Không thể tải xuống tệp (Mã lỗi: ");
                        errorMsg.append(response.code());
                        errorMsg.append(")");
                        // Views may only be touched on the UI thread, so every outcome is posted
                        // with runOnUiThread.
                        settingsActivity.runOnUiThread(new UrlDownloadTask(settingsActivity, targetEditText, urlDialog, progressBar, targetTextView, errorMsg.toString(), 1));
                        return;
                    }
                    // The whole body is read into memory as one string before parsing.
                    String jsonString = response.body().string();
                    ArrayList<Playlist> parsedPlaylists = PlaylistJsonCodec.fromJson(jsonString);
                    // A well-formed document with no playlists is reported as DownloadResultTask
                    // mode 0, separately from malformed JSON.
                    if (parsedPlaylists.isEmpty()) {
                        settingsActivity.runOnUiThread(new DownloadResultTask(settingsActivity, targetEditText, urlDialog, progressBar, targetTextView, 0));
                    } else {
                        settingsActivity.runOnUiThread(new DownloadResultTask(settingsActivity, progressBar, targetTextView, urlDialog, parsedPlaylists));
                    }
                    return;
                } catch (JSONException e) {
                    settingsActivity.runOnUiThread(new DownloadResultTask(settingsActivity, targetEditText, urlDialog, progressBar, targetTextView, 1));
                    return;
                } catch (Exception e) {
                    // Any other failure, such as a URL that Request.Builder rejects or a network
                    // error, becomes "Lỗi: " plus the exception message. A null message yields
                    // "Lỗi: null".
                    StringBuilder errorLabel = new StringBuilder("Lỗi: ");
                    errorLabel.append(e.getMessage());
                    e.getMessage();
                    settingsActivity.runOnUiThread(new UrlDownloadTask(settingsActivity, targetEditText, urlDialog, progressBar, targetTextView, errorLabel.toString(), 2));
                    return;
                }
            // Both error modes take the same action.
            case 1:
                this.activity.showError(this.urlInput, this.dialog, this.progressBar, this.statusText, this.url);
                return;
            default:
                this.activity.showError(this.urlInput, this.dialog, this.progressBar, this.statusText, this.url);
                return;
        }
    }
}
