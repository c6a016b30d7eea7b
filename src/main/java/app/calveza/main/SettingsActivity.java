/*
 * Lets the user back up and restore playlists as JSON and shows the settings list, app version and
 * theme. onCreate wires the list, the database helper and the JSON codec. onActivityResult handles
 * four picker results: two read a backup, parse it and open showRestoreDialog, and two write or
 * confirm a backup whose text was staged in the "temp_backup" preferences beforehand. onResume
 * reopens a file picker after a pause when "pending_file_picker" preferences say one was
 * interrupted, and onDestroy closes the database helper.
 */
package app.calveza.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.calveza.R;
import app.calveza.access.ExpiryInfo;
import app.calveza.model.Playlist;
import app.calveza.release.ReleaseUi;
import app.calveza.theme.OrangeTheme;
import app.calveza.utils.PlaylistDatabaseHelper;

import backup.PlaylistJsonCodec;

import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

import picker.ReopenPickerTask;

import app.calveza.ui.AppBaseActivity;
import app.calveza.ui.CheckBoxToggleListener;
import app.calveza.ui.DialogButtonListener;
import app.calveza.ui.ListItemClickListener;
import app.calveza.ui.PlaylistDialogClickListener;
import app.calveza.ui.CheckedItemListener;

public class SettingsActivity extends AppBaseActivity {
    public PlaylistDatabaseHelper database;
    public ListView listView;
    /**
     * Keyed by a playlist's index in the parsed list passed to showRestoreDialog, not by a
     * database id. The dialog refills it with false for every index each time it opens.
     */
    public final HashMap<Long, Boolean> checkedItems = new HashMap<>();
    public ArrayList<Playlist> playlists;
    public PlaylistJsonCodec playlistParser;

    /**
     * Dispatches on requestCode. Both restore paths (1001, 1003) read the whole text, parse it and
     * either show the restore dialog or a toast. Both backup paths (1002, 1004) clear the staged
     * backup text only after success.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker or a missing result intent leaves everything untouched, including
        // any pending backup text in temp_backup.
        if (resultCode != RESULT_OK || intent == null) {
            return;
        }
        // Restore from a document picked through the system picker
        if (requestCode == 1001) {
            Uri data = intent.getData();
            if (data != null) {
                try {
                    InputStream inputStream = getContentResolver().openInputStream(data);
                    // Lines are appended without their line breaks. This leaves JSON meaning
                    // unchanged because breaks between tokens are only whitespace.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    try {
                        while (true) {
                            String readLine = bufferedReader.readLine();
                            if (readLine == null) {
                                break;
                            }
                            sb.append(readLine);
                        }
                    } finally {
                        bufferedReader.close();
                    }
                    inputStream.close();
                    this.playlistParser.getClass();
                    // A JSONException from parsing shows the invalid-backup toast. Any other
                    // failure, such as a URI that cannot be opened, shows the read-error toast
                    // with the exception message.
                    ArrayList<Playlist> parsed = PlaylistJsonCodec.fromJson(sb.toString());
                    // An empty result gets a toast instead of an empty selection dialog.
                    if (parsed.isEmpty()) {
                        Toast.makeText(this, "Không tìm thấy danh sách phát trong tệp", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        showRestoreDialog(parsed);
                        return;
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, "Tệp sao lưu không hợp lệ", Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, "Lỗi khi đọc tệp: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            return;
        }
        // Write the pending backup to the chosen document
        if (requestCode == 1002) {
            Uri data = intent.getData();
            if (data != null) {
                try {
                    // The backup JSON must already be saved under "backup_json" before the picker
                    // was launched. With the empty default, nothing is written and the staged
                    // state is left as it is.
                    String string = getSharedPreferences("temp_backup", MODE_PRIVATE).getString("backup_json", "");
                    if (!string.isEmpty()) {
                        OutputStream outputStream = getContentResolver().openOutputStream(data);
                        if (outputStream != null) {
                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android, so the text is written as UTF-8.
                            try { outputStream.write(string.getBytes()); } finally { outputStream.close(); }
                            // For a content URI this is the URI's path part, shown only as
                            // feedback. It may not be a real file path.
                            String path = data.getPath();
                            if (path != null) {
                                Toast.makeText(this, "Sao lưu thành công\n".concat(path), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this, "Sao lưu thành công", Toast.LENGTH_SHORT).show();
                            }
                            // Clearing happens only after a completed write. A failed write keeps
                            // the staged text, so the user can try again.
                            getSharedPreferences("temp_backup", MODE_PRIVATE).edit().clear().apply();
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, "Lỗi khi lưu tệp: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            return;
        }
        // Restore from a file path returned by the in-app picker
        if (requestCode == 1003) {
            String filePath = intent.getStringExtra("file_path");
            if (filePath != null) {
                try {
                    // The in-app picker returns a plain filesystem path in the "file_path" extra.
                    // The file is then read and parsed exactly as in the 1001 branch.
                    File file = new File(filePath);
                    FileInputStream fileInputStream = new FileInputStream(file);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                    StringBuilder sb = new StringBuilder();
                    try {
                        while (true) {
                            String readLine = bufferedReader.readLine();
                            if (readLine == null) {
                                break;
                            }
                            sb.append(readLine);
                        }
                    } finally {
                        bufferedReader.close();
                    }
                    fileInputStream.close();
                    this.playlistParser.getClass();
                    ArrayList<Playlist> parsed = PlaylistJsonCodec.fromJson(sb.toString());
                    if (parsed.isEmpty()) {
                        Toast.makeText(this, "Không tìm thấy danh sách phát trong tệp", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        showRestoreDialog(parsed);
                        return;
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, "Tệp sao lưu không hợp lệ", Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, "Lỗi khi đọc tệp: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            return;
        }
        // Backup was saved by the in-app picker
        if (requestCode == 1004) {
            // In this case the picker has already written the file, so this branch only confirms
            // the save and clears the staged text.
            String filePath = intent.getStringExtra("file_path");
            if (filePath != null) {
                Toast.makeText(this, "Sao lưu thành công\n".concat(filePath), Toast.LENGTH_LONG).show();
                getSharedPreferences("temp_backup", MODE_PRIVATE).edit().clear().apply();
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.settings);
        ExpiryInfo.show(this);
        // The database helper and the codec are set here, before any list click or picker result
        // can use them.
        this.database = PlaylistDatabaseHelper.getInstance(this);
        this.playlistParser = new PlaylistJsonCodec();
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.version_text)).setText(ReleaseUi.version(this));
        String[] items = {"Khôi phục danh sách phát", "Hướng dẫn sử dụng", "Về ứng dụng", "Khởi động lại ứng dụng", "Sao lưu danh sách phát"};
        this.listView = (ListView) findViewById(R.id.settings_list);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.item, items);
        this.listView.setAdapter(arrayAdapter);
        // Clicks on the rows are handled by ListItemClickListener, which receives this activity so
        // it can call back into it.
        this.listView.setOnItemClickListener(new ListItemClickListener(this, 2));
        ReleaseUi.settings(this);
        OrangeTheme.apply(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate assigned the helper.
        SQLiteOpenHelper helper = this.database;
        if (helper != null) {
            helper.close();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The pending flag and its values come from shared preferences written outside this
        // method. Mode defaults to 1, and the file name and content default to null.
        SharedPreferences sharedPreferences = getSharedPreferences("pending_file_picker", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("pending_file_picker", false)) {
            int mode = sharedPreferences.getInt("pending_mode", 1);
            String fileName = sharedPreferences.getString("pending_filename", null);
            String content = sharedPreferences.getString("pending_content", null);
            Toast.makeText(this, "Quyền đã được cấp. Đang mở lại...", Toast.LENGTH_SHORT).show();
            // The reopen is posted on listView after 300 ms rather than run inline. It depends on
            // onCreate having already set listView.
            listView.postDelayed(new ReopenPickerTask(this, mode, fileName, content), 300L);
        }
    }

    /**
     * Returns false when no installed activity can handle an OPEN_DOCUMENT request for openable
     * content of any type.
     */
    public final boolean isFilePickerAvailable() {
        return new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").addCategory("android.intent.category.DEFAULT").setType("*/*").resolveActivity(getPackageManager()) != null;
    }

    /**
     * This undoes a busy state. It hides the spinner, shows the message in red, and re-enables
     * the input and the positive button so the user can retry.
     */
    public final void showError(TextInputEditText input, AlertDialog dialog, ProgressBar progressBar, TextView statusText, String message) {
        progressBar.setVisibility(View.GONE);
        statusText.setText(message);
        statusText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        input.setEnabled(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Builds one checkbox row per parsed playlist and passes the full list to the positive
     * button's listener. Changes to a checkbox go through CheckedItemListener with the row index,
     * which matches the checkedItems key.
     */
    public final void showRestoreDialog(ArrayList parsedPlaylists) {
        this.checkedItems.clear();
        for (int i = 0; i < parsedPlaylists.size(); i++) {
            this.checkedItems.put(Long.valueOf(i), Boolean.FALSE);
        }
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_playlists, (ViewGroup) null);
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.playlist_container);
        Button button = (Button) dialogView.findViewById(R.id.btn_apply_cancel);
        ArrayList checkBoxes = new ArrayList();
        for (int i = 0; i < parsedPlaylists.size(); i++) {
            Playlist playlist = (Playlist) parsedPlaylists.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            // The whole row is focusable and clickable with the theme's selectable background.
            // Clicking outside the checkbox toggles it through CheckBoxToggleListener.
            row.setFocusable(true);
            row.setClickable(true);
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            row.setBackgroundResource(typedValue.resourceId);
            // Converts 8 dp to pixels. For example, density 2.75 gives 22.0, so 22 px, and density
            // 1.5 gives 12 px.
            int padding = (int) (getResources().getDisplayMetrics().density * 8.0f);
            row.setPadding(padding, padding, padding, padding);
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(playlist.getName() + "\n" + playlist.getUrl());
            checkBox.setTextColor(getResources().getColor(R.color.title_color));
            checkBox.setMaxLines(2);
            checkBox.setOnCheckedChangeListener(new CheckedItemListener(this, i));
            row.setOnClickListener(new CheckBoxToggleListener(checkBox, 0));
            row.addView(checkBox);
            linearLayout.addView(row);
            checkBoxes.add(checkBox);
        }
        // A one-element array gives PlaylistDialogClickListener a boolean it can change between
        // clicks. That listener toggles every checkbox in checkBoxes through the apply/cancel
        // button.
        final boolean[] toggleState = {false};
        button.setOnClickListener(new PlaylistDialogClickListener(toggleState, checkBoxes, button, 0));
        // The positive button hands the parsed list to DialogButtonListener. The negative button
        // has no listener and only dismisses the dialog.
        new AlertDialog.Builder(this, R.style.CustomDialog).setTitle("Chọn danh sách phát để khôi phục").setView(dialogView).setPositiveButton("Khôi phục", new DialogButtonListener(this, 2, parsedPlaylists)).setNegativeButton("Huỷ", null).show();
    }
}
