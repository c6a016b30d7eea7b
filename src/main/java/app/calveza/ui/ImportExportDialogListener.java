/*
 * Handles a click in the backup dialog. In mode 0 it collects the checked playlists, serializes
 * them to JSON and asks for a place to save the file. In other modes, item 0 opens a backup file
 * for import and any other item opens a dialog for a backup URL. Both file paths try the system
 * document picker first and fall back to CustomFilePickerActivity, writing the request into the
 * "pending_file_picker" preferences before starting it. Each path starts its activity with a
 * distinct request code from 1001 to 1004.
 */
package app.calveza.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.calveza.R;
import app.calveza.main.CustomFilePickerActivity;
import app.calveza.main.SettingsActivity;
import app.calveza.model.Playlist;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import backup.PlaylistJsonCodec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Xử lý lựa chọn trong dialog sao lưu: xuất các danh sách phát đã chọn (mode 0)
 * hoặc nhập bản sao lưu từ tệp hoặc từ URL (các mode khác)
 */
public final class ImportExportDialogListener implements DialogInterface.OnClickListener {
    /**
     * 0 selects export and any other value selects import; selectedIndex is only consulted for
     * import.
     */
    public final int mode;
    public final SettingsActivity activity;

    public ImportExportDialogListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int selectedIndex) {
        switch (this.mode) {
            case 0:
                SettingsActivity settingsActivity = this.activity;
                ArrayList selected = new ArrayList();
                // An entry counts only if its value is true. Its Long key is compared with
                // playlist ids and the first match is added, so a checked id with no matching
                // playlist is skipped silently and only one of several playlists sharing an id is
                // taken.
                for (Map.Entry entry : settingsActivity.checkedItems.entrySet()) {
                    if (((Boolean) entry.getValue()).booleanValue()) {
                        for (Playlist playlist : settingsActivity.playlists) {
                            if (playlist.getId() == ((Long) entry.getKey()).longValue()) {
                                selected.add(playlist);
                                break;
                            }
                        }
                    }
                }
                // With nothing checked, a toast asks for at least one playlist and no file or
                // picker is started.
                if (selected.isEmpty()) {
                    Toast.makeText(settingsActivity, "Vui lòng chọn ít nhất một danh sách phát", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    try {
                        String jsonString = PlaylistJsonCodec.toJson(selected);
                        // The name is "playlist_backup_" plus the current time in yyyyMMdd_HHmmss
                        // form in the default locale, plus ".json". Two exports within the same
                        // second therefore get the same suggested name.
                        String fileName = "playlist_backup_" +
                                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) +
                                ".json";
                        // The JSON is stored under "backup_json" before either picker starts, so
                        // it remains available after this method returns; apply writes
                        // asynchronously.
                        settingsActivity.getSharedPreferences("temp_backup", Context.MODE_PRIVATE).edit().putString("backup_json", jsonString).apply();
                        // If isFilePickerAvailable returns false, or the system picker cannot be
                        // resolved, control falls through to the custom picker below.
                        if (settingsActivity.isFilePickerAvailable()) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("application/json");
                                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                                // Returning here means the fallback below runs only when
                                // startActivityForResult throws ActivityNotFoundException.
                                settingsActivity.startActivityForResult(intent, 1002);
                                return;
                            } catch (ActivityNotFoundException e) {
                                Log.w("SettingsActivity", "System file picker not available, using custom picker");
                            }
                        }
                        // commit writes synchronously, so the pending flag, mode 2, file name and
                        // content are stored before the custom picker starts. The same name and
                        // content also travel as intent extras.
                        settingsActivity.getSharedPreferences("pending_file_picker", Context.MODE_PRIVATE).edit()
                                .putBoolean("pending_file_picker", true)
                                .putInt("pending_mode", 2)
                                .putString("pending_filename", fileName)
                                .putString("pending_content", jsonString)
                                .commit();
                        Intent customIntent = new Intent(settingsActivity, CustomFilePickerActivity.class);
                        customIntent.putExtra("mode", 2);
                        customIntent.putExtra("file_name", fileName);
                        customIntent.putExtra("file_content", jsonString);
                        settingsActivity.startActivityForResult(customIntent, 1004);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(settingsActivity, "Lỗi khi tạo tệp sao lưu: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            default:
                SettingsActivity hostActivity = this.activity;
                // Item 0 imports from a file; every other index opens the URL dialog.
                if (selectedIndex == 0) {
                    if (hostActivity.isFilePickerAvailable()) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // The wildcard type lets the picker open, while EXTRA_MIME_TYPES
                            // narrows the choice to application/json.
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json"});
                            hostActivity.startActivityForResult(intent, 1001);
                            dialog.dismiss();
                            return;
                        } catch (ActivityNotFoundException e) {
                            Log.w("SettingsActivity", "System file picker not available, using custom picker");
                        }
                    }
                    // Mode 1 with a null file name and null content records a pending open request
                    // rather than a save.
                    hostActivity.getSharedPreferences("pending_file_picker", Context.MODE_PRIVATE).edit()
                            .putBoolean("pending_file_picker", true)
                            .putInt("pending_mode", 1)
                            .putString("pending_filename", null)
                            .putString("pending_content", null)
                            .commit();
                    Intent customIntent = new Intent(hostActivity, CustomFilePickerActivity.class);
                    customIntent.putExtra("mode", 1);
                    hostActivity.startActivityForResult(customIntent, 1003);
                    dialog.dismiss();
                    return;
                }
                // The URL dialog is inflated from dialog_download_url. Its input, progress and
                // status views are passed down to the listeners that run the download.
                View view = LayoutInflater.from(hostActivity).inflate(R.layout.dialog_download_url, null);
                TextInputLayout urlLayout = (TextInputLayout) view.findViewById(R.id.download_url_layout);
                TextInputEditText urlInput = (TextInputEditText) view.findViewById(R.id.download_url_input);
                LinearLayout progressContainer = (LinearLayout) view.findViewById(R.id.download_progress_container);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.download_progress_bar);
                TextView statusText = (TextView) view.findViewById(R.id.download_status_text);
                // A button given a null listener still dismisses the dialog on click.
                // UrlDialogShowListener therefore replaces the button's click handler after the
                // dialog is shown, which keeps it open during validation and download.
                AlertDialog dialogUrl = new AlertDialog.Builder(hostActivity, R.style.HomeDialogTheme)
                        .setTitle("Nhập URL sao lưu")
                        .setView(view)
                        .setPositiveButton("Tải xuống", null)
                        .setNegativeButton("Huỷ", null)
                        .create();
                dialogUrl.setOnShowListener(new UrlDialogShowListener(
                        dialogUrl, progressContainer, progressBar, statusText, urlInput, urlLayout, hostActivity));
                dialogUrl.show();
                // The selection dialog is closed only after the URL dialog has been shown.
                dialog.dismiss();
                return;
        }
    }
}
