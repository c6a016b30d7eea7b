/*
 * Callback pair reporting either a loaded Playlist or an error message.
 */
package app.playlist;

import app.calveza.model.Playlist;

public interface PlaylistListener {
    void onPlaylistLoaded(Playlist playlist);
    void onError(String errorMessage);
}
