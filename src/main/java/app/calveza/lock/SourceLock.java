/*
 * Gates opening the host activity behind a per-playlist four-digit PIN, and supplies the playlist
 * menu that creates or removes that PIN. open looks up the playlist by reflection, derives its
 * storage key, and launches at once when no hash is stored; otherwise it shows prompt in unlock
 * mode and launches only on success. prompt hashes or verifies on the CRYPTO thread and applies
 * the result on the main thread through MAIN. Hashes live in a private SharedPreferences file, one
 * per key. ACTIVE allows one prompt per activity at a time.
 */
package app.calveza.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calveza.modern.DeleteSource;
import app.calveza.theme.OrangeTheme;

import java.util.Arrays;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SourceLock {
    /**
     * An activity is present while its prompt dialog exists and is removed on dismiss; weak keys
     * let a destroyed activity be collected.
     */
    private static final WeakHashMap<Activity, Boolean> ACTIVE = new WeakHashMap<Activity, Boolean>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so hash work runs one task at a time and off the UI thread.
     */
    static final ExecutorService CRYPTO = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context context) {
        // Values are strings from PasswordHash.create, keyed by the result of key().
        return context.getSharedPreferences("tlg_source_passwords", Context.MODE_PRIVATE);
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels with rounding, for example 20 dp at density 2.0 gives 40 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static String name(Object source) throws Exception {
        // The source must expose a public getName returning String, or this throws.
        return (String) source.getClass().getMethod("getName").invoke(source);
    }

    /**
     * Remote downloads are keyed by their id query parameter, so "…/iptv-download.php?id=42" gives
     * "remote:42"; any other source uses its row id, for example "playlist:7".
     */
    private static String key(Object source) throws Exception {
        String url = (String) source.getClass().getMethod("getUrl").invoke(source);
        if (url != null) {
            Uri uri = Uri.parse(url);
            // getQueryParameter throws on opaque URIs, so hierarchy is checked first.
            if (uri.isHierarchical() && uri.getPath() != null && uri.getPath().endsWith("/iptv-download.php")) {
                String id = uri.getQueryParameter("id");
                if (id != null && !id.isEmpty()) return "remote:" + id;
            }
        }
        return "playlist:" + source.getClass().getMethod("getId").invoke(source);
    }

    // Resolves the playlist through the host app's repository by reflection.
    private static Object playlist(Context context, long id) throws Exception {
        // The helper class name is built from the app package; getPlaylistById may return null,
        // which open treats as a failure.
        Class<?> utils = Class.forName(context.getPackageName() + ".utils.PlaylistDatabaseHelper");
        Object instance = utils.getMethod("getInstance", Context.class).invoke(null, context);
        return utils.getMethod("getPlaylistById", long.class).invoke(instance, id);
    }

    private static Activity activity(Context context) {
        // Unwraps the chain of base contexts until an Activity is found; a wrapper whose base is
        // itself ends the loop, and null is returned if none is found.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) break;
            context = next;
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    public static void open(final Context context, final Intent intent) {
        ComponentName component = intent.getComponent();
        // Only intents aimed at HostActivity are gated; every other intent starts at once below.
        if (component != null && component.getClassName().equals(context.getPackageName() + ".main.HostActivity")) {
            try {
                // A missing extra passes -1 to the lookup; a null playlist goes to the error
                // toast.
                Object source = playlist(context, intent.getLongExtra("playlist_id", -1));
                if (source == null) throw new IllegalStateException();
                String key = key(source);
                // No stored hash means the source is not locked.
                if (prefs(context).getString(key, null) == null) {
                    context.startActivity(intent);
                    return;
                }
                Activity owner = activity(context);
                if (owner == null) throw new IllegalStateException();
                // Mode 0 unlocks; the launch runs only from the success callback. If a prompt is
                // already showing for this activity, prompt returns and nothing is launched.
                prompt(owner, source, key, 0, new Runnable() {
                    @Override public void run() { context.startActivity(intent); }
                });
            } catch (Exception ignored) {
                Toast.makeText(context, "Không kiểm tra được mật khẩu nguồn. Vui lòng mở lại từ menu.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        context.startActivity(intent);
    }

    private static LinearLayout panel(Activity activity) {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 20), dp(activity, 18), dp(activity, 20), dp(activity, 18));
        layout.setBackground(OrangeTheme.panel(activity)); return layout;
    }

    private static void title(Activity activity, LinearLayout layout, String text) {
        TextView view = new TextView(activity); view.setText(text); view.setTextColor(Color.WHITE);
        view.setTextSize(20); view.setPadding(0, 0, 0, dp(activity, 14)); layout.addView(view);
    }

    private static Button button(Activity activity, String text) {
        Button button = new Button(activity); button.setText(text); button.setAllCaps(false); button.setTextSize(15);
        button.setMinWidth(0); button.setMinimumWidth(0); OrangeTheme.button(button); return button;
    }

    private static LinearLayout.LayoutParams params(Activity activity) {
        // Full width and 50 dp tall, with 8 dp above each row.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 50));
        p.topMargin = dp(activity, 8); return p;
    }

    private static EditText input(Activity activity, String hint) {
        EditText input = new EditText(activity); input.setSingleLine(true); input.setTextColor(Color.WHITE);
        input.setHintTextColor(0xffccc0b5); input.setTextSize(16); input.setHint(hint);
        // The digit listener and the numeric password type limit entry to digits, and the filter
        // below caps it at four.
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789")); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 8));
        input.setBackground(OrangeTheme.panel(activity)); return input;
    }

    private static void show(Activity activity, AlertDialog dialog) {
        // The decor width is 0 before layout, so the screen width is used instead. Example at
        // density 2.625 with 1080 px: min(1523, max(473, 1080 - 84)) = 996 px.
        dialog.show(); int width = activity.getWindow().getDecorView().getWidth();
        if (width <= 0) width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(Math.min(dp(activity, 580), Math.max(dp(activity, 180), width - dp(activity, 32))), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void menu(final Activity activity, final Object source, final DialogInterface.OnClickListener original, boolean pinned) {
        try {
            // locked uses the same key that open checks, so both agree on which sources are
            // protected.
            final String key = key(source); boolean locked = prefs(activity).contains(key);
            LinearLayout layout = panel(activity); title(activity, layout, name(source));
            final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).create();
            DeleteSource.attach(activity, source, layout, dialog);
            Button pin = button(activity, pinned ? "Bỏ đặt làm màn hình chính" : "Đặt làm màn hình chính");
            layout.addView(pin, params(activity)); pin.setOnClickListener(new View.OnClickListener() {
                // The original handler receives which = 0 here and which = 1 for rename.
                @Override public void onClick(View view) { dialog.dismiss(); original.onClick(dialog, 0); }
            });
            Button rename = button(activity, "Đổi tên"); layout.addView(rename, params(activity));
            rename.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { dialog.dismiss(); original.onClick(dialog, 1); }
            });
            Button action = button(activity, locked ? "Xóa mật khẩu nguồn" : "Tạo mật khẩu nguồn");
            layout.addView(action, params(activity));
            // A locked source offers removal (mode 2) and an unlocked one offers creation (mode
            // 1); no success callback is needed because both report with a toast.
            final int mode = locked ? 2 : 1;
            action.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { dialog.dismiss(); prompt(activity, source, key, mode, null); }
            });
            show(activity, dialog); pin.requestFocus();
        } catch (Exception ignored) {
            Toast.makeText(activity, "Không mở được quản lý mật khẩu nguồn", Toast.LENGTH_LONG).show();
        }
    }

    // mode: 0 unlocks the source, 1 creates a password, 2 removes it.
    private static void prompt(final Activity activity, final Object source, final String key, final int mode, final Runnable success) {
        // A second call while a prompt is open returns silently, and its success callback never
        // runs.
        if (ACTIVE.containsKey(activity)) return;
        try {
            // Registered before building the views so that the catch can undo it if construction
            // throws.
            ACTIVE.put(activity, Boolean.TRUE);
            LinearLayout layout = panel(activity); title(activity, layout, (mode == 1 ? "Tạo mật khẩu nguồn" : mode == 2 ? "Xóa mật khẩu nguồn" : "Nhập mật khẩu nguồn") + "\n" + name(source));
            final EditText first = input(activity, mode == 1 ? "Mật khẩu mới (4 số)" : "Nhập 4 số đã đặt"); layout.addView(first, params(activity));
            final EditText second = mode == 1 ? input(activity, "Nhập lại 4 số") : null; if (second != null) layout.addView(second, params(activity));
            final TextView error = new TextView(activity); error.setTextColor(Color.WHITE); error.setTextSize(14);
            error.setPadding(0, dp(activity, 8), 0, dp(activity, 4)); layout.addView(error);
            LinearLayout row = new LinearLayout(activity); final Button ok = button(activity, mode == 1 ? "Lưu mật khẩu" : mode == 2 ? "Xóa mật khẩu" : "Mở nguồn");
            final Button cancel = button(activity, "Hủy"); LinearLayout.LayoutParams cancelLayout = new LinearLayout.LayoutParams(0, dp(activity, 50), 1);
            cancelLayout.rightMargin = dp(activity, 8); row.addView(cancel, cancelLayout); row.addView(ok, new LinearLayout.LayoutParams(0, dp(activity, 50), 1)); layout.addView(row);
            final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).create();
            // Every dismissal path, including Cancel, a successful save and back, clears the
            // ACTIVE entry.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface ignored) { ACTIVE.remove(activity); } });
            cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { dialog.dismiss(); } });
            ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                // The typed characters are copied so they can be wiped: here on a validation
                // failure and in the worker's finally block.
                final char[] typed = first.getText().toString().toCharArray();
                // Requires exactly four ASCII digits; "123" and "12a4" are both rejected.
                if (!first.getText().toString().matches("[0-9]{4}")) { error.setText("Vui lòng nhập đúng 4 số (0–9)."); Arrays.fill(typed, '\0'); return; }
                // In create mode the second field must repeat the first exactly.
                if (mode == 1 && !first.getText().toString().equals(second.getText().toString())) { error.setText("Hai mật khẩu chưa khớp."); Arrays.fill(typed, '\0'); return; }
                if (typed.length == 0) { error.setText("Vui lòng nhập mật khẩu."); return; }
                // Disabled so the PIN cannot be submitted twice while the worker runs; it is
                // re-enabled on the main thread.
                ok.setEnabled(false); error.setText("Đang kiểm tra…");
                // Hashing runs off the main thread; the result is applied back on it.
                CRYPTO.execute(new Runnable() { @Override public void run() {
                    // The worker only computes an outcome; all UI and preference writes happen in
                    // the posted runnable.
                    String generated = null; boolean allowed = false; String failure = null;
                    try {
                        // Create makes a new encoded hash; unlock and remove verify against the
                        // stored hash, and a missing hash counts as a wrong PIN.
                        if (mode == 1) { generated = PasswordHash.create(typed); allowed = true; }
                        else { String stored = prefs(activity).getString(key, null); allowed = stored != null && PasswordHash.matches(typed, stored); }
                    } catch (Exception ignored) { failure = "Không xử lý được mật khẩu. Vui lòng thử lại."; } finally { Arrays.fill(typed, '\0'); }
                    final String result = generated, message = failure; final boolean correct = allowed;
                    MAIN.post(new Runnable() { @Override public void run() {
                        // Drops the result if the dialog was dismissed or the activity is
                        // finishing while hashing ran.
                        if (!dialog.isShowing() || activity.isFinishing()) return; ok.setEnabled(true);
                        if (message != null) { error.setText(message); return; }
                        // A wrong PIN clears the field and keeps the dialog open for another try.
                        if (!correct) { error.setText("Mật khẩu chưa đúng. Vui lòng nhập lại."); first.setText(""); first.requestFocus(); return; }
                        boolean saved;
                        // Rechecks at save time so a hash stored since the menu opened is not
                        // overwritten; commit writes synchronously and reports success.
                        if (mode == 1) { if (prefs(activity).contains(key)) { error.setText("Nguồn đã có mật khẩu. Đóng khung và thử lại."); return; } saved = prefs(activity).edit().putString(key, result).commit(); }
                        else saved = mode == 2 ? prefs(activity).edit().remove(key).commit() : true;
                        // A failed commit leaves the dialog open with an error.
                        if (!saved) { error.setText("Không lưu được thay đổi. Vui lòng thử lại."); return; }
                        first.setText(""); if (second != null) second.setText(""); dialog.dismiss();
                        // Only unlock runs the success callback; create and remove confirm with a
                        // toast.
                        if (mode == 0) { if (success != null) success.run(); }
                        else Toast.makeText(activity, mode == 1 ? "Đã tạo mật khẩu nguồn" : "Đã xóa mật khẩu nguồn", Toast.LENGTH_SHORT).show();
                    } });
                } });
            } });
            show(activity, dialog); first.requestFocus();
        } catch (Exception ignored) { ACTIVE.remove(activity); Toast.makeText(activity, "Không mở được khung mật khẩu", Toast.LENGTH_LONG).show(); }
    }

}
