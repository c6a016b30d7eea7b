/*
 * Rereads the stored playlist by the service's current id and attaches the freshly loaded channels
 * to it. Failures do not touch StateHolder; they post a ShowErrorRunnable on the service's handler
 * instead.
 */
package helpers;

import app.calveza.model.Channel;
import app.calveza.model.Playlist;
import app.calveza.service.PlaylistUpdateService;
import app.calveza.utils.AugmentedPlaylist;
import app.calveza.utils.StateHolder;
import app.playlist.PlaylistListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import runnables.ShowErrorRunnable;

/**
 * Receives the service's reload: groups the channels as MainFragment.applyPlaylist does and posts
 * the result to StateHolder.augmentedPlaylist, where the open channel browser picks it up.
 */
public final class ResultCallback implements PlaylistListener {
    public final PlaylistUpdateService service;
    public final int kind;

    public ResultCallback(PlaylistUpdateService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void onPlaylistLoaded(Playlist loaded) {
        Playlist playlist = service.playlistDatabase.getPlaylistById(service.playlist.getId());
        // Only the channel list comes from the load; the name and other fields come from the
        // database row.
        playlist.setChannels(loaded.getChannels());
        LinkedHashMap grouped = new LinkedHashMap();
        for (Channel channel : loaded.getChannels()) {
            String group = channel.getGroup();
            // Null or blank groups share one fallback bucket. The LinkedHashMap keeps groups in
            // the order they first appear.
            if (group == null || group.trim().isEmpty()) {
                group = "Chưa phân nhóm";
            }
            ((ArrayList) grouped.computeIfAbsent(group, key -> new ArrayList())).add(channel);
        }
        // postValue can be called from any thread, including the executor thread that runs the
        // load.
        StateHolder.INSTANCE.augmentedPlaylist.postValue(new AugmentedPlaylist(playlist, grouped));
    }

    @Override
    public final void onError(String errorMessage) {
        service.handler.post(new ShowErrorRunnable(service, 4));
    }
}
