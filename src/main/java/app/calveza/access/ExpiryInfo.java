/*
 * save() copies the expiry time and activation mode from a server reply into the tv_access
 * preferences. show() reads them back to fill two tag-located TextViews. Saving happens on each
 * grant, while display depends only on what was last stored.
 */
package app.calveza.access;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Stores the activation expiry and mode and shows them in the expiry panel. */
public final class ExpiryInfo {
    public static void save(Context context, JSONObject result) {
        SharedPreferences.Editor editor = context.getSharedPreferences("tv_access", Context.MODE_PRIVATE).edit();
        // A missing or non-positive expires value, or an empty mode, leaves the previously stored
        // value untouched.
        long expires = result.optLong("expires", 0);
        if (expires > 0) editor.putLong("activation_expires", expires);
        String mode = result.optString("activationMode", "");
        if (!mode.isEmpty()) editor.putString("activation_mode", mode);
        // apply() writes asynchronously, unlike the synchronous token commit in Access.grant().
        editor.apply();
    }

    public static void show(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("tv_access", Context.MODE_PRIVATE);
        TextView status = activity.getWindow().getDecorView().findViewWithTag("activation_status_title");
        TextView expiry = activity.getWindow().getDecorView().findViewWithTag("activation_expiry");
        // The expiry view is required, while the status title is optional and updated only when
        // present.
        if (expiry == null) return;
        String mode = preferences.getString("activation_mode", "");
        // Any mode other than the three known ones, including none stored yet, shows the syncing
        // label.
        String label = "free".equals(mode) ? "Free" : "vip".equals(mode) ? "mã VIP" : "standard".equals(mode) ? "mã thường" : "Đang đồng bộ";
        if (status != null) status.setText("Bạn đang sử dụng : " + label);
        if ("free".equals(mode)) { expiry.setText("Chế độ không yêu cầu mã kích hoạt"); return; }
        long expires = preferences.getLong("activation_expires", 0);
        if (expires <= 0) { expiry.setText("Đang chờ đồng bộ hạn sử dụng"); return; }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("vi", "VN"));
        format.setTimeZone(TimeZone.getTimeZone("GMT+07:00"));
        // expires is in seconds, so it is multiplied by 1000 for Date; the time is always shown in
        // GMT+7 whatever the device zone.
        expiry.setText("Hết hạn: " + format.format(new Date(expires * 1000)) + " (GMT+7)");
    }
}
