package app.playlist;

import app.calveza.model.Playlist;
import app.calveza.utils.AppUtils;

import java.util.ArrayList;

/**
 * Fetches a playlist URL, parses it as JSON ("{...}") or M3U, drops blacklisted channels and
 * groups, and hands the result (or the error) to the listener on the calling thread.
 */
public final class ImportRunnable implements Runnable {
    public final String url;
    public final int kind;
    public final PlaylistListener listener;

    public ImportRunnable(String url, int kind, PlaylistListener listener) {
        this.url = url;
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        Playlist playlist = new Playlist();
        try {
            String body = PlaylistFetcher.fetchPlaylistWithRetry(url);
            ArrayList channels = body.trim().startsWith("{") ? new PlaylistParser().parsePlaylist(body) : M3uParser.parse(body);
            channels.removeIf(new ChannelFilter(AppUtils.getChannelBlacklist(), AppUtils.getGroupBlacklist()));
            playlist.setUrl(url);
            playlist.setChannels(channels);
        } catch (Throwable t) {
            listener.onError(t.getMessage() != null ? t.getMessage() : t.toString());
            return;
        }
        listener.onPlaylistLoaded(playlist);
    }
}
