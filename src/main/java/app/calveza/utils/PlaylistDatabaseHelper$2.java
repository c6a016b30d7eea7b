package app.calveza.utils;

import app.calveza.model.Channel;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class PlaylistDatabaseHelper$2 extends TypeToken<ArrayList<Channel>> {
    final PlaylistDatabaseHelper this$0;

    public PlaylistDatabaseHelper$2(PlaylistDatabaseHelper playlistDatabaseHelper) {
        super();
        this$0 = playlistDatabaseHelper;
    }
}
