/*
 * Rebuilds the picker's launch intent from the saved values and starts it from SettingsActivity
 * for a result.
 */
package picker;

import android.content.Intent;

import app.calveza.main.CustomFilePickerActivity;
import app.calveza.main.SettingsActivity;

/**
 * Opens the in-app picker again with the mode, file name and content stored before it was left.
 */
public final class ReopenPickerTask implements Runnable {
    public final SettingsActivity activity;
    public final int mode;
    public final String fileName;
    public final String content;

    public ReopenPickerTask(SettingsActivity activity, int mode, String fileName, String content) {
        this.activity = activity;
        this.mode = mode;
        this.fileName = fileName;
        this.content = content;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(activity, CustomFilePickerActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("file_name", fileName);
        intent.putExtra("file_content", content);
        // The request code follows the mode: 1004 for mode 2, the save mode, and 1003 for any
        // other mode. The result handling in SettingsActivity has to use the same codes.
        activity.startActivityForResult(intent, mode == 2 ? 1004 : 1003);
    }
}
