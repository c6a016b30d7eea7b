/*
 * Adds a search entry to a channel catalog, opens a query dialog when that entry is chosen, runs
 * the search on a background thread and shows the results in a list dialog. augment creates the
 * entry tile, whose episodes_url is "youtube-search:" plus the browser URL. open recognises that
 * prefix, takes back the URL and passes the typed query to search. search builds the endpoint from
 * that URL, downloads and parses the JSON rows, then on the UI thread registers them with
 * HighlightLibrary and wires up the adapter and click listeners. queue restores a result list
 * passed back in through an intent.
 */
package app.calveza.modern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import app.calveza.access.BackendFailover;
import app.calveza.player.HighlightLibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YoutubeSearch {
    /**
     * Copies the intent's "searchQueue" list into the activity's private "queue", sets "current"
     * and calls the private buttons method. It returns false when there is no list or any
     * reflective step fails.
     */
    public static boolean queue(Activity a) {
        ArrayList list = a.getIntent().getStringArrayListExtra("searchQueue");
        if (list == null || list.isEmpty()) return false;
        try {
            Class c = a.getClass();
            Field queueField = c.getDeclaredField("queue"), currentField = c.getDeclaredField("current");
            queueField.setAccessible(true); currentField.setAccessible(true);
            ArrayList q = (ArrayList) queueField.get(a);
            q.clear(); q.addAll(list);
            // indexOf gives -1 when the "page" extra is missing or not in the list, so current can
            // end up as -1.
            currentField.setInt(a, list.indexOf(a.getIntent().getStringExtra("page")));
            Method buttons = c.getDeclaredMethod("buttons");
            buttons.setAccessible(true);
            buttons.invoke(a);
            return true;
        } catch (Exception e) { return false; }
    }

    public static void augment(Object browser, LinkedHashMap catalog) {
        try {
            String group = "TÌM VIDEO YOUTUBE";
            String url = (String) browser.getClass().getMethod("getUrl").invoke(browser);
            // The "id" query parameter picks the group: "highlight-test" keeps the video group,
            // "karaoke-test" switches to the song group, and any other or missing id leaves the
            // catalog unchanged.
            String id = Uri.parse(url).getQueryParameter("id");
            if ("highlight-test".equals(id)) group = "TÌM VIDEO YOUTUBE";
            else if ("karaoke-test".equals(id)) group = "TÌM BÀI HÁT";
            else return;
            // The Channel is built reflectively through its no-argument constructor.
            Object ch = Class.forName("app.calveza.model.Channel").newInstance();
            ch.getClass().getField("name").set(ch, group);
            ch.getClass().getField("group").set(ch, group);
            // The 15-character prefix marks this tile; open strips it and keepTile looks for it.
            ch.getClass().getField("episodes_url").set(ch, "youtube-search:" + url);
            ArrayList list = new ArrayList(); list.add(ch);
            // Insert the search group right after the first existing group.
            LinkedHashMap out = new LinkedHashMap(); boolean inserted = false;
            // Keys A, B, C become A, the search group, B, C. An empty catalog skips the loop and
            // the next line makes the group its only key.
            for (Object key : catalog.keySet()) { out.put(key, catalog.get(key)); if (!inserted) { out.put(group, list); inserted = true; } }
            if (!inserted) out.put(group, list);
            // The caller's map is changed in place, so anything else holding it sees the new
            // order.
            catalog.clear(); catalog.putAll(out);
            promoteHighlightGroups(catalog);
        } catch (Exception ignored) {}
    }

    public static boolean open(final Object browser) {
        try {
            final Object channel = browser.getClass().getField("channel").get(browser);
            String url = (String) channel.getClass().getField("episodes_url").get(channel);
            // Returning false for any other channel lets the caller handle it as usual.
            if (url == null || !url.startsWith("youtube-search:")) return false;
            final Activity activity = (Activity) browser.getClass().getField("activity").get(browser);
            // Strip the "youtube-search:" prefix.
            final String ticket = url.substring(15);
            final EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setHint("Nhập tên video YouTube");
            input.setTextColor(Color.WHITE);
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Tìm video YouTube · trên 3 phút").setView(input)
                    .setNegativeButton("Quay lại", null)
                    .setPositiveButton("Tìm", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        // search rejects a query that is empty or longer than 100 characters after
                        // this trim.
                        search(activity, ticket, input.getText().toString().trim());
                    } })
                    .setNeutralButton("Giọng nói", null)
                    .show();
            // getButton returns a button only after show, and replacing its listener stops the
            // builder's automatic dismiss, so the dialog stays open for voice input.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new VoiceSearchClick(activity, input, dialog.getButton(AlertDialog.BUTTON_POSITIVE)));
            // The SeriesPicker.cancel call is posted to run after the current message, and any
            // failure is ignored.
            new Handler().post(new Runnable() { public void run() {
                try { Class.forName("app.calveza.player.SeriesPicker").getMethod("cancel", Activity.class, Object.class, Object.class).invoke(null, activity, browser, channel); } catch (Exception ignored) {}
            } });
            return true;
        } catch (Exception e) { return false; }
    }

    private static void search(final Activity activity, final String ticket, final String query) {
        if (query.length() == 0 || query.length() > 100) return;
        // path replaces only the path. The ticket's scheme, host and query stay, and provider,
        // event and q are appended after its existing parameters.
        final String endpoint = Uri.parse(ticket).buildUpon().path("/getlink/youtube-search")
                .appendQueryParameter("provider", "yt").appendQueryParameter("event", "search")
                .appendQueryParameter("q", query).build().toString();
        final ProgressDialog progress = new ProgressDialog(activity);
        // Cancelable lets Back dismiss the dialog, which the UI callback reads as a cancelled
        // search.
        progress.setMessage("Đang tìm video…"); progress.setCancelable(true); progress.show();
        new Thread(new Runnable() { public void run() {
            JSONArray rows = null; String error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) BackendFailover.open(new URL(endpoint));
                connection.setConnectTimeout(12000); connection.setReadTimeout(15000);
                // A non-200 status is thrown so that it ends in the same error message as any
                // other failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream(); byte[] block = new byte[4096];
                int count;
                // The size is checked after each chunk, so a body over 128000 bytes fails as soon
                // as the chunk that crosses that limit is written.
                while ((count = input.read(block)) != -1) { data.write(block, 0, count); if (data.size() > 128000) throw new IOException(); }
                // The body must be a JSON object with a "rows" array; anything else throws and
                // gives the error toast.
                input.close(); rows = new JSONObject(data.toString("UTF-8")).getJSONArray("rows");
            } catch (Exception ignored) { error = "Không tìm được video. Vui lòng thử lại sau."; }
            finally { if (connection != null) connection.disconnect(); }
            final JSONArray stableRows = rows; final String stableError = error;
            activity.runOnUiThread(new Runnable() { public void run() {
                // If the activity is finishing, the dialog is dismissed and no results are shown.
                if (activity.isFinishing()) { progress.dismiss(); return; }
                // A dismissed progress dialog means the user cancelled the search.
                if (!progress.isShowing()) return;
                progress.dismiss();
                if (stableError != null) { Toast.makeText(activity, stableError, Toast.LENGTH_LONG).show(); return; }
                if (stableRows.length() == 0) { Toast.makeText(activity, "Không có video phù hợp dài hơn 3 phút", Toast.LENGTH_LONG).show(); return; }
                HighlightLibrary.registerSearch(stableRows);
                AlertDialog results = new AlertDialog.Builder(activity)
                        .setAdapter(new YoutubeResultsAdapter(activity, stableRows), new YoutubeSearchItemClick(null, stableRows, activity)).show();
                results.getListView().setOnItemLongClickListener(new YoutubeSearchItemLongClick(null, stableRows));
            } });
        } }).start();
    }

    /**
     * Picks the video set of groups, or the song set if the video group is absent, and needs all
     * three of its keys. The order becomes: the first key if it contains "CALVEZA", then the
     * search, watched and favorite groups, then the rest in their old order.
     */
    private static void promoteHighlightGroups(LinkedHashMap catalog) {
        String video = "TÌM VIDEO YOUTUBE", watched = "VIDEO ĐÃ XEM", favorite = "VIDEO YÊU THÍCH";
        if (!catalog.containsKey(video)) {
            video = "TÌM BÀI HÁT"; watched = "BÀI ĐÃ HÁT"; favorite = "BÀI YÊU THÍCH";
            if (!catalog.containsKey(video)) return;
        }
        if (!catalog.containsKey(watched) || !catalog.containsKey(favorite)) return;
        LinkedHashMap out = new LinkedHashMap();
        // The catalog cannot be empty here, since it holds the search group.
        Object first = catalog.keySet().iterator().next();
        if (!video.equals(first) && String.valueOf(first).contains("CALVEZA"))
            out.put(first, catalog.get(first));
        out.put(video, catalog.get(video));
        out.put(watched, catalog.get(watched));
        out.put(favorite, catalog.get(favorite));
        for (Object key : catalog.keySet()) if (!out.containsKey(key)) out.put(key, catalog.get(key));
        catalog.clear(); catalog.putAll(out);
    }
}
