/*
 * Handles the three buttons of CustomFilePickerActivity by the kind fixed at construction. It
 * keeps no state of its own: it reads the activity's mode, currentDir and fileName, and each
 * action is a call back into the activity.
 */
package app.calveza.ui;

import android.view.View;
import android.widget.Toast;

import app.calveza.main.CustomFilePickerActivity;

import java.io.File;

/**
 * The picker's buttons: 0 cancel, 1 confirm (save in mode 2), 2 up.
 */
public final class FilePickerClickListener implements View.OnClickListener {
    public final CustomFilePickerActivity activity;
    public final int kind;

    public FilePickerClickListener(CustomFilePickerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        CustomFilePickerActivity picker = activity;
        switch (kind) {
            case 0:
                picker.onBackPressed();
                return;
            case 1:
                // Only mode 2 writes on confirm. The target is fileName inside currentDir, and an
                // existing file goes through confirmOverwrite instead of being written at once.
                // Any other mode shows a short toast.
                if (picker.mode == 2) {
                    File file = new File(picker.currentDir, picker.fileName);
                    if (file.exists()) {
                        picker.confirmOverwrite(file);
                    } else {
                        picker.saveContentTo(file);
                    }
                } else {
                    Toast.makeText(picker, "Vui lòng chọn một tệp .json", Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                // At the filesystem root getParentFile returns null, so the up button then does
                // nothing.
                File parent = picker.currentDir.getParentFile();
                if (parent != null) {
                    picker.showDirectory(parent);
                }
        }
    }
}
