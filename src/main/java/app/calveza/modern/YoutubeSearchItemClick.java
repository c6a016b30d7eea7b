/*
 * Opens the player activity for a tapped result and passes its page and id, plus the pages of all
 * results as "searchQueue", which YoutubeSearch.queue later reads back.
 */
package app.calveza.modern;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class YoutubeSearchItemClick implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final JSONArray rows;
    final Object outer;

    YoutubeSearchItemClick(Object outer, JSONArray rows, Activity activity) {
        this.outer = outer; this.rows = rows; this.activity = activity;
    }

    public void onClick(DialogInterface d, int w) {
        try {
            // w is the tapped position; a missing "page" or "id" throws and ends in the toast.
            JSONObject row = rows.getJSONObject(w);
            Intent intent = new Intent(activity, Class.forName("app.calveza.player.YoutubePlayerActivity"));
            intent.putExtra("page", row.getString("page"));
            intent.putExtra("video", row.getString("id"));
            ArrayList pages = new ArrayList();
            // If any row lacks "page", the whole click fails, not just that entry.
            for (int index = 0; index < rows.length(); index++) pages.add(rows.getJSONObject(index).getString("page"));
            intent.putStringArrayListExtra("searchQueue", pages);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(activity, "Không mở được video", Toast.LENGTH_LONG).show();
        }
    }
}
