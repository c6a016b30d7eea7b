package app.calveza.callback;

import android.os.Handler;
import android.os.Looper;

import app.calveza.model.Playlist;
import app.calveza.ui.MainFragment;
import app.playlist.PlaylistListener;

/**
 * Brings an ImportRunnable's result back to the main thread: a loaded playlist goes to
 * MainFragment.applyPlaylist, a failure empties the grid and shows its message.
 */
public final class TaskCallback implements PlaylistListener {
    public final MainFragment fragment;
    public final int kind;

    public TaskCallback(MainFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onPlaylistLoaded(Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.isAdded()) {
                MainFragment.applyPlaylist(fragment, playlist);
            }
        });
    }

    @Override
    public final void onError(String errorMessage) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.isAdded()) {
                fragment.showChannels(null);
                fragment.emptyView.setText("Không tải được danh sách: " + errorMessage);
            }
        });
    }
}
