/*
 * Pairs a playlist with an extras map: the constructor runs the TV favorites, movie library and
 * YouTube search augment steps on both, in that order, and keeps the same map instance it was
 * given.
 */
package app.calveza.utils;

import app.calveza.model.Playlist;
import app.calveza.modern.YoutubeSearch;
import app.calveza.player.MovieLibrary;
import app.calveza.player.TvFavorites;

import java.util.LinkedHashMap;

public final class AugmentedPlaylist {
    public final LinkedHashMap extras;
    public final Playlist playlist;

    public AugmentedPlaylist(Playlist playlist, LinkedHashMap extras) {
        this.playlist = playlist;
        TvFavorites.augment(playlist, extras);
        MovieLibrary.augment(playlist, extras);
        YoutubeSearch.augment(playlist, extras);
        this.extras = extras;
    }
}
