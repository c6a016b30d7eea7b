/*
 * Passes a long-pressed result's view and page to HighlightLibrary.toggleSearch, whose boolean
 * result tells the list whether the press was consumed.
 */
package app.calveza.modern;

import android.view.View;
import android.widget.AdapterView;

import app.calveza.player.HighlightLibrary;

import org.json.JSONArray;
import org.json.JSONObject;

class YoutubeSearchItemLongClick implements AdapterView.OnItemLongClickListener {
    private final JSONArray rows;
    final Object outer;

    YoutubeSearchItemLongClick(Object outer, JSONArray rows) {
        this.outer = outer; this.rows = rows;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
        JSONObject row = rows.optJSONObject(index);
        // optString gives "" when the row has no "page".
        return HighlightLibrary.toggleSearch(view, row.optString("page"));
    }
}
