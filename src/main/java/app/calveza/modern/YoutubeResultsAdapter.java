/*
 * Shows search results held in a JSONArray as list rows, each with a thumbnail and a title, and
 * fetches the thumbnails off the main thread. getView builds each row and queues a download only
 * when the row's id is an eleven-character video id. The decoded bitmap is posted back to the main
 * thread, which checks the image's tag against that id before showing it.
 */
package app.calveza.modern;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calveza.access.BackendFailover;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a new row view on every call from the JSON rows; thumbnails load on a pool of three
 * threads, so at most three downloads run at once. Idle threads end after 10 seconds.
 */
public final class YoutubeResultsAdapter extends BaseAdapter {
    private final Activity activity;
    private final JSONArray rows;
    /**
     * One pool serves every getView call on this adapter, so downloads for many rows queue behind
     * the three threads.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * Views may only be changed on the main thread, so finished bitmaps are handed over through
     * this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public YoutubeResultsAdapter(Activity activity, JSONArray rows) {
        this.activity = activity;
        this.rows = rows;
        ((ThreadPoolExecutor) worker).setKeepAliveTime(10, TimeUnit.SECONDS);
        ((ThreadPoolExecutor) worker).allowCoreThreadTimeOut(true);
    }

    @Override public int getCount() { return rows.length(); }
    /**
     * optJSONObject gives null for an index out of range or an entry that is not an object;
     * getView then shows an empty title and no thumbnail.
     */
    @Override public Object getItem(int position) { return rows.optJSONObject(position); }
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View reused, ViewGroup parent) {
        JSONObject row = rows.optJSONObject(position);
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(12, 8, 12, 8);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A 160 by 90 pixel box keeps a 16:9 shape, and CENTER_CROP fills it without letterboxing.
        line.addView(image, new LinearLayout.LayoutParams(160, 90));
        TextView title = new TextView(activity);
        title.setText(row == null ? "" : row.optString("title", "Video"));
        title.setTextSize(17);
        title.setPadding(16, 4, 4, 4);
        title.setMaxLines(3);
        // Width 0 with weight 1 gives the title all the width left after the image.
        line.addView(title, new LinearLayout.LayoutParams(0, 100, 1));
        final String id = row == null ? "" : row.optString("id", "");
        // Only an id of exactly 11 letters, digits, underscores or hyphens is downloaded, such as
        // "abcDEF_12-3". A missing row or id gives "", which fails here, so the image stays blank.
        if (id.matches("[A-Za-z0-9_-]{11}")) {
            // The tag lets a late thumbnail be dropped if the view was reused meanwhile.
            image.setTag(id);
            worker.execute(new Runnable() { public void run() {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                try {
                    // The connection comes from BackendFailover.open rather than a direct
                    // openConnection on the URL.
                    connection = (HttpURLConnection) BackendFailover.open(new URL("https://i.ytimg.com/vi/" + id + "/mqdefault.jpg"));
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // Only a 200 response is decoded; decodeStream returns null for data it cannot
                    // decode, and then nothing is shown.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                } catch (Exception ignored) {
                } finally {
                    // Disconnecting in finally releases the connection whether decoding worked,
                    // failed or threw.
                    if (connection != null) connection.disconnect();
                }
                final Bitmap loaded = bitmap;
                main.post(new Runnable() { public void run() {
                    // The image is left untouched when decoding gave no bitmap.
                    if (id.equals(image.getTag()) && loaded != null) image.setImageBitmap(loaded);
                } });
            } });
        }
        return line;
    }
}
