package app.calveza.access;

import android.content.Context;
import android.content.SharedPreferences;

import app.calveza.utils.AppUtils;

import org.json.JSONObject;

/** A notice that the access server sends ("notice" of a granted reply), shown once per text. */
public final class SystemNotice {
    private SystemNotice() {}

    public static void sync(Context context, JSONObject result) {
        String notice = result.optString("notice", "");
        SharedPreferences preferences = context.getSharedPreferences("tv_access", Context.MODE_PRIVATE);
        if (notice.isEmpty() || notice.equals(preferences.getString("notice", ""))) return;
        // Counted as seen once the user closes it, so a notice that never showed comes again.
        AppUtils.showMessageDialog(context, notice, "Đóng", new Runnable() {
            @Override public void run() {
                preferences.edit().putString("notice", notice).apply();
            }
        });
    }
}
