/*
 * Keeps an in-memory access window, measured on the elapsed-realtime clock, and enforces it on
 * every activity resume. grant() opens the window from a server reply and deny() closes it, and
 * both bump a generation counter. Lifecycle callbacks from install() either send the user to
 * GateActivity or schedule the shared poll runnable on the main-thread handler. PollTask starts
 * CheckTask on a worker thread, which calls request() and hands the reply to ApplyTask on the main
 * thread. retryTransient() spaces out checks after network or protocol failures without closing
 * the window early.
 */
package app.calveza.access;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import app.calveza.modern.ModernUi;
import app.calveza.release.ReleaseUi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class Access {
    public static final String API = "https://api-primary.example/getlink/access-api.php";
    /**
     * End of the access window in elapsedRealtime milliseconds; the value 0 makes valid() false.
     */
    static volatile long allowedUntil = 0;
    /**
     * Incremented by each grant and deny so ApplyTask can discard replies to checks started before
     * the change.
     */
    static volatile int generation = 0;
    /**
     * Set by PollTask and cleared by ApplyTask, both on the main thread, so that at most one check
     * request is in flight.
     */
    static boolean checking = false;
    /**
     * Index into the retry backoff ladder in retryTransient(); grant() resets it to 0.
     */
    private static int retryCount = 0;
    /**
     * Elapsed-realtime time of the next planned server check; it is read together with
     * allowedUntil when scheduling the poll.
     */
    static long nextCheckAt = 0;
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The activity currently resumed, held weakly so the poll does not keep a finished activity
     * alive.
     */
    static WeakReference<Activity> current = new WeakReference<>(null);
    static final Runnable poll = new PollTask();

    public static boolean valid() { return SystemClock.elapsedRealtime() < allowedUntil; }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase digits, so a byte of -1 becomes
     * "ff" and a 32-byte digest yields 64 characters.
     */
    public static String hex(byte[] input) {
        StringBuilder output = new StringBuilder();
        for (byte value : input) output.append(String.format(Locale.US, "%02x", value & 0xFF));
        return output.toString();
    }

    /**
     * Hashes the package name, a colon and ANDROID_ID with SHA-256 into a 64-character hex id; it
     * throws when ANDROID_ID is null or empty.
     */
    public static String device(Context context) throws Exception {
        String android = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android == null || android.length() == 0) throw new IOException("Không thể xác định thiết bị.");
        return hex(MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + ":" + android).getBytes("UTF-8")));
    }

    public static int version(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * Blocking network call, run from CheckTask on a worker thread. A null code sends a "check"
     * with the stored token, or "" if none is stored; otherwise it sends an "activate" with the
     * code. It throws on any non-200 status, oversized body or unparsable JSON.
     */
    public static JSONObject request(Context context, String code) throws Exception {
        ModernUi.stage(context, 10);
        JSONObject request = new JSONObject();
        request.put("device", device(context));
        request.put("versionCode", version(context));
        request.put("packageName", context.getPackageName());
        request.put("versionName", versionName(context));
        request.put("deviceManufacturer", Build.MANUFACTURER);
        request.put("deviceModel", Build.MODEL);
        request.put("deviceFirmware", Build.DISPLAY);
        // Reports "tv" only when the UI mode type is television; every other mode reports
        // "android".
        request.put("deviceKind", (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ? "tv" : "android");
        request.put("action", code == null ? "check" : "activate");
        if (code != null) request.put("code", code);
        else {
            request.put("token", context.getSharedPreferences("tv_access", Context.MODE_PRIVATE).getString("token", ""));
        }

        HttpURLConnection connection = (HttpURLConnection) BackendFailover.open(new URL(API));
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            byte[] body = request.toString().getBytes("UTF-8");
            // Declares the exact body length up front, so the body is sent with a Content-Length
            // header instead of chunked.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream output = connection.getOutputStream();
            try { output.write(body); } finally { output.close(); }
            if (connection.getResponseCode() != 200) throw new IOException("Không thể kiểm tra máy chủ. Vui lòng thử lại.");
            ModernUi.checkpoint(55);
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    response.write(buffer, 0, length);
                    // The size is checked after each write, so a body of exactly 32768 bytes is
                    // accepted and anything longer throws.
                    if (response.size() > 32768) throw new IOException("Dữ liệu máy chủ không hợp lệ.");
                }
            } finally { input.close(); }
            return new JSONObject(response.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    /**
     * Returns "" when the lookup fails so that a missing version name does not abort the request.
     */
    private static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Saves the display data first and only then checks expiry, so an expired reply still updates
     * the stored expiry, notice and titles before throwing. The remaining time is the server's
     * expires minus its own serverTime, both in seconds, so the device clock plays no part.
     */
    public static void grant(Context context, JSONObject result) throws Exception {
        ExpiryInfo.save(context, result);
        SystemNotice.sync(context, result);
        HomeTitle.save(context, result);
        ReleaseUi.save(context, result);
        long remaining = result.getLong("expires") - result.getLong("serverTime");
        if (remaining <= 0) throw new IOException("Mã kích hoạt đã hết hạn.");
        // commit() writes synchronously, so the token is stored before the next check reads it.
        if (result.has("token")) context.getSharedPreferences("tv_access", Context.MODE_PRIVATE).edit().putString("token", result.getString("token")).commit();
        // Access is granted for at most 30 minutes; the server is asked again after 15.
        long tolerance = Math.min(30 * 60000L, remaining * 1000L);
        // Example: a remaining time of 600 s gives a window of 600000 ms, while 7200 s is capped
        // at 1800000 ms.
        allowedUntil = SystemClock.elapsedRealtime() + tolerance;
        nextCheckAt = SystemClock.elapsedRealtime() + 15 * 60000L;
        retryCount = 0;
        // Bumping the generation invalidates any check already in flight, so its reply cannot
        // overwrite this grant.
        generation++;
    }

    public static void deny() { allowedUntil = 0; generation++; }

    /**
     * Does nothing for a null or finishing activity or for the gate itself; otherwise it clears
     * the task and starts GateActivity as the new root.
     */
    static void gate(Activity activity) {
        if (activity == null || activity.isFinishing() || activity instanceof GateActivity) return;
        deny();
        Intent intent = new Intent(activity, GateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Must be registered before activities resume, because valid() is only enforced from these
     * callbacks.
     */
    public static void install(final Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {
                current = new WeakReference<>(activity);
                // Removing the poll before any repost keeps at most one poll pending on the
                // handler.
                handler.removeCallbacks(poll);
                if (activity instanceof GateActivity) return;
                // A valid window schedules the poll at the earlier of allowedUntil and
                // nextCheckAt, clamped to 1 s..15 min; for example, 40 s left gives 40000 ms, and
                // a time already past gives 1000 ms.
                if (!valid()) gate(activity);
                else handler.postDelayed(poll, Math.min(15 * 60000L, Math.max(1000L, Math.min(allowedUntil, nextCheckAt) - SystemClock.elapsedRealtime())));
            }
            public void onActivityPaused(Activity activity) {
                // Clears only when the paused activity is still the recorded one, so a late pause
                // from an older activity cannot cancel the newer activity's poll.
                if (current.get() == activity) { current.clear(); handler.removeCallbacks(poll); }
            }
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * All three fields must be present and boolean; a missing key makes get() throw, which yields
     * false.
     */
    public static boolean protocolValid(JSONObject result) {
        try {
            return result.get("ok") instanceof Boolean
                && result.get("updateRequired") instanceof Boolean
                && result.get("activationRequired") instanceof Boolean;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Used for failed or malformed replies. An expired window gates immediately. Otherwise the
     * delays step through 30 s, 60 s and 120 s, then stay at 300 s until grant() resets them. The
     * delay is cut to end of window, so with retryCount 0 and 20 s left the poll fires in 20 s.
     */
    public static void retryTransient(Activity activity) {
        if (!valid()) {
            gate(activity);
            return;
        }
        long delay = retryCount == 0 ? 30000L : retryCount == 1 ? 60000L : retryCount == 2 ? 120000L : 300000L;
        if (retryCount < 3) retryCount++;
        long now = SystemClock.elapsedRealtime();
        long retryAt = now + delay;
        nextCheckAt = Math.min(retryAt, allowedUntil);
        long postDelay = nextCheckAt - now;
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, postDelay);
    }

}
