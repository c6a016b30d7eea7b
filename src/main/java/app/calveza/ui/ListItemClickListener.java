/*
 * Casts owner to the screen that matches kind: CustomFilePickerActivity, MainFragment or
 * SettingsActivity. It then reads that screen's fields, such as entries, groupNames,
 * groupedChannels, playlists and checkedItems, and either calls back into the screen or opens a
 * dialog. The owner's type must match the kind, or the cast throws ClassCastException.
 */
package app.calveza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.calveza.R;
import app.calveza.main.CustomFilePickerActivity;
import app.calveza.main.SettingsActivity;
import app.calveza.model.Playlist;
import app.calveza.release.ReleaseUi;

import java.io.File;
import java.util.ArrayList;

/**
 * Item clicks of three lists: 0 the in-app file picker, 1 MainFragment's groups, 2 the settings
 * list.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final Object owner;
    public final int kind;

    public ListItemClickListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                // A folder opens; a file is returned (mode 1) or written, after a confirmation
                // when it exists (mode 2).
                CustomFilePickerActivity picker = (CustomFilePickerActivity) owner;
                // position indexes entries directly, so entries must hold the files the adapter
                // shows, in the same order.
                File file = picker.entries.get(position);
                if (file.isDirectory()) {
                    picker.showDirectory(file);
                } else if (picker.mode == 1) {
                    // In mode 1 the pending_file_picker preferences are emptied with commit, which
                    // writes before it returns, and this happens ahead of setResult and finish.
                    // The absolute path goes back as the file_path extra with RESULT_OK.
                    picker.getSharedPreferences("pending_file_picker", Context.MODE_PRIVATE).edit().clear().commit();
                    picker.setResult(Activity.RESULT_OK, new Intent().putExtra("file_path", file.getAbsolutePath()));
                    picker.finish();
                } else {
                    picker.confirmOverwrite(file);
                }
                return;
            }
            case 1: {
                MainFragment fragment = (MainFragment) owner;
                // The group name is kept on the fragment and is then used as the key into
                // groupedChannels. groupNames must share the adapter's order, or position selects
                // the wrong group.
                fragment.selectedGroup = (String) fragment.groupNames.get(position);
                fragment.showChannels((ArrayList) fragment.groupedChannels.get(fragment.selectedGroup));
                return;
            }
            default: {
                SettingsActivity activity = (SettingsActivity) owner;
                // Settings rows are fixed by position: 0 restore, 1 usage help, 2 about, 3
                // restart. Any other position opens the backup chooser.
                switch (position) {
                    case 0:
                        new AlertDialog.Builder(activity, R.style.HomeDialogTheme).setTitle("Khôi phục danh sách phát")
                                .setItems(new String[]{"Từ tệp", "Từ URL"}, new ImportExportDialogListener(activity, 1)).show();
                        return;
                    case 1:
                        new AlertDialog.Builder(activity, R.style.HomeDialogTheme).setTitle("Hướng dẫn sử dụng")
                                .setMessage("Nhấn một danh sách phát để mở. Nhấn giữ để đặt làm màn hình chính, đổi tên, đặt mật khẩu hoặc xóa nguồn. Nút Menu ở màn hình chính thêm danh sách phát mới và mở Cài đặt.")
                                .setPositiveButton("OK", null).show();
                        return;
                    case 2:
                        new AlertDialog.Builder(activity, R.style.HomeDialogTheme).setTitle("Về ứng dụng")
                                .setMessage(ReleaseUi.version(activity)).setPositiveButton("OK", null).show();
                        return;
                    case 3:
                        // Restart first starts the launcher intent with NEW_TASK and CLEAR_TASK,
                        // then runs ExitRunnable(false) at once on this thread. When the package
                        // has no launch intent, only the ExitRunnable runs.
                        Intent restart = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                        if (restart != null) {
                            activity.startActivity(restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                        new ExitRunnable(false).run();
                        return;
                    default: {
                        // Backup: the playlists to export are chosen here, keyed by playlist id,
                        // and ImportExportDialogListener mode 0 writes them.
                        activity.playlists = activity.database.getPlaylists();
                        // Playlists are reloaded and checkedItems is cleared each time the chooser
                        // opens, so ticks from an earlier dialog never carry over into this one.
                        activity.checkedItems.clear();
                        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_playlists, null);
                        LinearLayout container = dialogView.findViewById(R.id.playlist_container);
                        // The layout's own button row is hidden; the AlertDialog's Backup and
                        // Cancel buttons act instead.
                        dialogView.findViewById(R.id.btn_apply_cancel).setVisibility(View.GONE);
                        for (Playlist playlist : activity.playlists) {
                            CheckBox checkBox = new CheckBox(activity);
                            checkBox.setText(playlist.getName() + "\n" + playlist.getUrl());
                            // Each checkbox reports its toggles to CheckedItemListener with the
                            // playlist's id, narrowed from long to int.
                            checkBox.setOnCheckedChangeListener(new CheckedItemListener(activity, (int) playlist.getId()));
                            container.addView(checkBox);
                        }
                        new AlertDialog.Builder(activity, R.style.CustomDialog).setTitle("Chọn danh sách phát để sao lưu").setView(dialogView)
                                .setPositiveButton("Sao lưu", new ImportExportDialogListener(activity, 0)).setNegativeButton("Huỷ", null).show();
                    }
                }
            }
        }
    }
}
