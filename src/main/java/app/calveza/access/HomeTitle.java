package app.calveza.access;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import org.json.JSONObject;

/** The home screen's title as the access server sets it ("homeTitle" of a granted reply). */
public final class HomeTitle {
    private HomeTitle() {}

    /** A reply without a title keeps the stored one. */
    public static void save(Context context, JSONObject result) {
        String title = result.optString("homeTitle", "");
        if (!title.isEmpty()) context.getSharedPreferences("tv_access", Context.MODE_PRIVATE).edit().putString("home_title", title).apply();
    }

    /** Sets the TextView tagged home_title; without one, or without a stored title, nothing changes. */
    public static void apply(Activity activity) {
        TextView view = activity.getWindow().getDecorView().findViewWithTag("home_title");
        String title = activity.getSharedPreferences("tv_access", Context.MODE_PRIVATE).getString("home_title", "");
        if (view != null && !title.isEmpty()) view.setText(title);
    }
}
