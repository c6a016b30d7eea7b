/*
 * A plain holder for the dialog's views. It is filled by the dialog builder and read by handlers
 * such as PlaylistDialogClickListener. Every field starts null, and nothing here checks that it
 * has been set.
 */
package binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The views of the playlist dialog (add and rename), looked up by PlaylistActivity.buildPlaylistDialog.
 */
public final class PlaylistDialogViews {
    public View root;
    public TextInputLayout nameLayout;
    public TextInputLayout urlLayout;
    public TextInputEditText nameInput;
    public TextInputEditText urlInput;
    public LinearLayout loadingLayout;
    public ProgressBar progressBar;
    public TextView statusText;
    public LinearLayout optionsLayout;
}
