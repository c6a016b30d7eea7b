/*
 * Lets the user browse the device's files, listing folders and .json files, and either pick a file
 * or save given text into one. The intent supplies mode (1 when absent; mode 2 shows a cancel
 * button), a file name and the content to write. onCreate checks or requests storage permission
 * under request code 100 and onRequestPermissionsResult completes that path; both end in
 * loadStartDirectory, which picks a readable root and hands it to showDirectory. showDirectory
 * keeps entries and the adapter rows in the same order, so row i of the list is entries.get(i).
 * saveContentTo writes the content, returns its path as the result and clears the
 * pending_file_picker preferences.
 */
package app.calveza.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.calveza.R;
import app.calveza.theme.OrangeTheme;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import androidx.core.content.ContextCompat;

import app.calveza.ui.AppBaseActivity;
import app.calveza.ui.DialogButtonListener;
import app.calveza.ui.FilePickerClickListener;
import app.calveza.ui.ListItemClickListener;

public class CustomFilePickerActivity extends AppBaseActivity {
    public ListView listView;
    public ArrayAdapter<String> adapter;
    /**
     * Files behind the rows currently shown: folders first, then JSON files, in the same order as
     * the adapter.
     */
    public ArrayList<File> entries;
    public TextView pathText;
    public Button confirmButton, upButton;
    /**
     * Directory last shown successfully; saveContentTo checks write access on it.
     */
    public File currentDir;
    public int mode;
    public String fileName;
    public String fileContent;
    /**
     * When true, shared storage roots are tried before app-private ones; it becomes true once
     * storage permission is granted, or directly when no runtime request applies.
     */
    public boolean useExtendedRoots = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);

        mode = getIntent().getIntExtra("mode", 1);
        fileName = getIntent().getStringExtra("file_name");
        fileContent = getIntent().getStringExtra("file_content");

        listView = findViewById(R.id.file_list);
        pathText = findViewById(R.id.path_text);
        confirmButton = findViewById(R.id.picker_confirm);
        upButton = findViewById(R.id.picker_up);
        Button cancelButton = findViewById(R.id.picker_cancel);

        if (mode == 2) {
            cancelButton.setVisibility(View.VISIBLE);
            // FilePickerClickListener codes 0, 1 and 2 are used for the cancel, confirm and up
            // buttons.
            cancelButton.setOnClickListener(new FilePickerClickListener(this, 0));
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        confirmButton.setOnClickListener(new FilePickerClickListener(this, 1));
        upButton.setOnClickListener(new FilePickerClickListener(this, 2));

        entries = new ArrayList<>();
        // Starts empty; showDirectory fills it.
        adapter = new ArrayAdapter<>(this, R.layout.file_item, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListItemClickListener(this, 0));

        int currentApiVersion = Build.VERSION.SDK_INT;
        // Runtime storage permission is handled only from API 23 through 32; outside that range
        // the code at the end loads with extended roots directly.
        if (currentApiVersion >= Build.VERSION_CODES.M && currentApiVersion < Build.VERSION_CODES.TIRAMISU) {
            String[] neededPermissions;
            int readStatus = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
            
            // From API 30 only read access is checked and requested; below that, read and write
            // are both required.
            if (currentApiVersion >= Build.VERSION_CODES.R) {
                if (readStatus == PackageManager.PERMISSION_GRANTED) {
                    useExtendedRoots = true;
                    loadStartDirectory();
                    OrangeTheme.apply(this);
                    // Already granted: the list loads now and no request is made.
                    return;
                }
                neededPermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
            } else {
                int writeStatus = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
                if (readStatus == PackageManager.PERMISSION_GRANTED && writeStatus == PackageManager.PERMISSION_GRANTED) {
                    useExtendedRoots = true;
                    loadStartDirectory();
                    OrangeTheme.apply(this);
                    return;
                }
                neededPermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            }

            if (currentApiVersion >= Build.VERSION_CODES.M && currentApiVersion < Build.VERSION_CODES.TIRAMISU) {
                // A null or empty entry throws; POST_NOTIFICATIONS entries are dropped below API
                // 33. With nothing dropped, finalPermissions stays the same array.
                HashSet<Integer> skippedIndices = new HashSet<>();
                for (int i = 0; i < neededPermissions.length; i++) {
                    if (TextUtils.isEmpty(neededPermissions[i])) {
                        String requestedArray = Arrays.toString(neededPermissions);
                        throw new IllegalArgumentException("Permission request for permissions " + requestedArray + " must not contain null or empty values");
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(neededPermissions[i], "android.permission.POST_NOTIFICATIONS")) {
                        skippedIndices.add(i);
                    }
                }

                int skippedCount = skippedIndices.size();
                String[] finalPermissions = neededPermissions;
                if (skippedCount > 0) {
                    finalPermissions = new String[neededPermissions.length - skippedCount];
                }

                if (skippedCount > 0) {
                    // If every entry was dropped there is nothing to request, and no directory is
                    // loaded.
                    if (skippedCount == neededPermissions.length) {
                        OrangeTheme.apply(this);
                        return;
                    }
                    int validPosition = 0;
                    for (int j = 0; j < neededPermissions.length; j++) {
                        if (!skippedIndices.contains(j)) {
                            finalPermissions[validPosition] = neededPermissions[j];
                            validPosition++;
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The answer arrives in onRequestPermissionsResult under code 100; until then
                    // the list stays empty.
                    ActivityCompat.requestPermissions(this, neededPermissions, 100);
                } else {
                    ActivityCompat.requestPermissions(this, finalPermissions, 100);
                }
                OrangeTheme.apply(this);
                return;
            }
        }
        // No runtime request applies at this API level, so shared storage is tried directly.
        useExtendedRoots = true;
        loadStartDirectory();
        OrangeTheme.apply(this);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this picker's request code is handled; an empty result array, as after an
        // interrupted request, loads nothing.
        if (requestCode == 100 && grantResults.length > 0) {
            boolean granted = true;
            // Every permission must be granted; a single denial limits browsing to app folders and
            // shows a toast.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                useExtendedRoots = true;
            } else {
                Toast.makeText(this, "Quyền truy cập bộ nhớ bị từ chối. Chỉ hiển thị thư mục ứng dụng.", Toast.LENGTH_LONG).show();
                useExtendedRoots = false;
            }
            loadStartDirectory();
        }
    }

    public final void loadStartDirectory() {
        File[] candidates;
        // Candidates are tried in order and the first that exists and is readable wins; without
        // permission, for example, an available external app folder is chosen over internal files.
        if (useExtendedRoots) {
            candidates = new File[]{
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    Environment.getExternalStorageDirectory(),
                    new File("/storage/emulated/0/Download"),
                    new File("/storage/emulated/0/Documents"),
                    getExternalFilesDir(null),
                    getFilesDir()
            };
        } else {
            candidates = new File[]{
                    getExternalFilesDir(null),
                    getFilesDir()
            };
        }

        File targetDir = null;
        for (File candidate : candidates) {
            if (candidate != null && candidate.exists() && candidate.canRead()) {
                targetDir = candidate;
                break;
            }
        }

        // When none qualifies, internal files are used, and /storage as a last resort.
        if (targetDir == null) {
            targetDir = getFilesDir();
            if (targetDir == null || !targetDir.exists()) {
                targetDir = new File("/storage");
            }
        }
        showDirectory(targetDir);
    }

    public final void showDirectory(File directory) {
        // An unreadable target shows a toast and leaves currentDir and the list unchanged.
        if (!directory.exists() || !directory.canRead()) {
            Toast.makeText(this, "Không thể truy cập thư mục này", Toast.LENGTH_SHORT).show();
            return;
        }

        currentDir = directory;
        pathText.setText(directory.getAbsolutePath());
        // Up is disabled at the file system root, where getParent is null.
        upButton.setEnabled(directory.getParent() != null);

        entries.clear();
        // listFiles returns null on an I/O error or for a non-directory, which leaves the list
        // empty.
        File[] children = directory.listFiles();
        if (children != null) {
            java.util.List<File> folders = new java.util.ArrayList<>();
            java.util.List<File> jsonFiles = new java.util.ArrayList<>();

            for (File child : children) {
                // Hidden entries and non-JSON files are skipped, and the .json test ignores case:
                // for children A, b.json, x.txt, .cfg and a.JSON the list becomes A, a.JSON,
                // b.json.
                if (!child.isHidden()) {
                    if (child.isDirectory()) {
                        folders.add(child);
                    } else if (child.getName().toLowerCase().endsWith(".json")) {
                        jsonFiles.add(child);
                    }
                }
            }

            // Each group is sorted case-insensitively by name, so "a" and "B" order as a, B.
            Collections.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            Collections.sort(jsonFiles, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));

            entries.addAll(folders);
            entries.addAll(jsonFiles);
        }

        ArrayList<String> displayNames = new ArrayList<>();
        for (File file : entries) {
            String name = file.getName();
            // The prefix marks the type only in the label; entries keeps the File for each row.
            displayNames.add(file.isDirectory() ? "📁 " + name : "📄 " + name);
        }

        // The adapter's contents are replaced in place, so the ListView stays bound to the same
        // adapter.
        adapter.clear();
        adapter.addAll(displayNames);
        adapter.notifyDataSetChanged();

        // An empty listing shows a mode-specific toast: mode 1 mentions missing JSON files, other
        // modes say the folder is empty.
        if (entries.isEmpty()) {
            if (mode == 1) {
                Toast.makeText(this, "Không tìm thấy tệp JSON trong thư mục này", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Thư mục trống", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void saveContentTo(File targetFile) {
        try {
            // Write access is checked on the directory being shown, not on targetFile's parent.
            if (!currentDir.canWrite()) {
                Toast.makeText(this, "Không có quyền ghi vào thư mục này", Toast.LENGTH_SHORT).show();
                return;
            }
            FileOutputStream outStream = new FileOutputStream(targetFile);
            // finally closes the stream even if the write fails, and the exception then reaches
            // the toast below. The content is encoded with the platform default charset.
            try { outStream.write(fileContent.getBytes()); } finally { outStream.close(); }

            Intent resultIntent = new Intent();
            resultIntent.putExtra("file_path", targetFile.getAbsolutePath());
            // The caller receives the saved path as file_path with RESULT_OK.
            setResult(RESULT_OK, resultIntent);

            // commit writes synchronously, so the cleared state is stored before finish.
            getSharedPreferences("pending_file_picker", MODE_PRIVATE).edit().clear().commit();
            finish();
        } catch (Exception exception) {
            // Any failure, including missing content, shows the message and keeps the picker open.
            Toast.makeText(this, "Lỗi khi lưu tệp: " + exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public final void confirmOverwrite(File targetFile) {
        // The negative button has a null listener, so it only dismisses the dialog; overwriting is
        // left to DialogButtonListener with the target file.
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("Xác nhận")
                .setMessage("Tệp \"" + targetFile.getName() + "\" đã tồn tại. Bạn có muốn ghi đè?")
                .setPositiveButton("Ghi đè", new DialogButtonListener(this, 0, targetFile))
                .setNegativeButton("Huỷ", null)
                .show();
    }

    @Override
    public final void onBackPressed() {
        // Backing out clears the pending_file_picker preferences, as a successful save does,
        // before the usual back handling.
        getSharedPreferences("pending_file_picker", MODE_PRIVATE).edit().clear().commit();
        super.onBackPressed();
    }
}
