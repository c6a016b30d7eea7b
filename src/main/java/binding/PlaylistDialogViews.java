package binding;

/**
 * The views of the playlist dialog (add and rename), looked up by PlaylistActivity.buildPlaylistDialog.
 */
public final class PlaylistDialogViews {
    public Object root;
    public Object nameLayout;
    public Object urlLayout;
    public Object nameInput;
    public Object urlInput;
    public Object loadingLayout;
    public Object progressBar;
    public Object statusText;
    public Object optionsLayout;
}
