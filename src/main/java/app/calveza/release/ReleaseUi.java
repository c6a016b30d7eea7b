/*
 * Gathers static helpers around releases. save stores the server's currentRelease JSON as
 * current_release in the tv_access preferences, and version compares that with the installed
 * versionCode. settings adds an update-check button, and confirmExit asks before exiting through
 * an ExitRunnable.
 */
package app.calveza.release;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.calveza.R;
import app.calveza.modern.ModernUi;
import app.calveza.ui.ExitRunnable;
import app.calveza.utils.DialogClickListener;

import org.json.JSONObject;

/** Release information: the version text, the update check and the exit confirmation. */
public final class ReleaseUi {
    private ReleaseUi() {}

    /** Keeps the server's currentRelease; a reply without one keeps the stored release. */
    public static void save(Context context, JSONObject result) {
        JSONObject release = result.optJSONObject("currentRelease");
        if (release != null) context.getSharedPreferences("tv_access", Context.MODE_PRIVATE).edit().putString("current_release", release.toString()).apply();
    }

    /** "Phiên bản 1.0 (1)", with the newer release when the stored one is newer. */
    public static String version(Activity activity) {
        // These stay "?" and 0 when the package lookup fails, so the text still forms and any
        // stored release with a positive code counts as newer.
        String name = "?";
        int code = 0;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            name = info.versionName;
            code = info.versionCode;
        } catch (Exception ignored) {}
        String text = "Phiên bản " + name + " (" + code + ")";
        try {
            // Without a stored release this parses "{}", whose versionCode reads 0 and never
            // exceeds the installed code.
            JSONObject release = new JSONObject(activity.getSharedPreferences("tv_access", Context.MODE_PRIVATE).getString("current_release", "{}"));
            // For example, installed code 5 and a stored versionCode 7 named 1.2 append " · có bản
            // 1.2 mới"; an equal or lower code adds nothing.
            if (release.optInt("versionCode", 0) > code) text += " · có bản " + release.optString("versionName", "?") + " mới";
        } catch (Exception ignored) {}
        return text;
    }

    /** Adds the "check for updates" button under the version text. */
    public static void settings(final Activity activity) {
        TextView version = activity.findViewById(R.id.version_text);
        // A screen without version_text, or whose version_text has no ViewGroup parent, gets no
        // button.
        if (version == null || !(version.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) version.getParent();
        Button check = new Button(activity);
        check.setText("Kiểm tra cập nhật");
        check.setOnClickListener(v -> ModernUi.checkUpdate(activity));
        // The button goes directly after the version text, and each call adds another one.
        parent.addView(check, parent.indexOfChild(version) + 1);
    }

    public static void confirmExit(Activity activity) {
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme)).setTitle("Thoát ứng dụng")
                .setMessage("Bạn có muốn thoát ứng dụng?").setNegativeButton("Không", null)
                .setPositiveButton("Thoát", new DialogClickListener(new ExitRunnable(false), 0)).show();
    }
}
