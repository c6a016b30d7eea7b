package backup;

import app.calveza.model.Playlist;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backup file: a JSON array of {"name", "url", "logo"}. A text that is not such an array, or
 * an entry without name or url, throws JSONException.
 */
public final class PlaylistJsonCodec {

    public static ArrayList<Playlist> fromJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<Playlist> playlists = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Playlist playlist = new Playlist();
            playlist.setName(item.getString("name"));
            playlist.setUrl(item.getString("url"));
            playlist.setLogo(item.optString("logo", null));
            playlists.add(playlist);
        }
        return playlists;
    }

    public static String toJson(ArrayList<Playlist> playlists) throws JSONException {
        JSONArray array = new JSONArray();
        for (Playlist playlist : playlists) {
            array.put(new JSONObject().put("name", playlist.getName()).put("url", playlist.getUrl()).putOpt("logo", playlist.getLogo()));
        }
        return array.toString();
    }
}
