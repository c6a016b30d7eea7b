/*
 * Holds app-wide static state and helpers: the shared progress dialog, analytics handle, local
 * config, connectivity filter and receiver, plus fields tracking touches, backgrounding and the
 * last URL and name. Its main helper fetches a remote JSON object, optionally pinging first and
 * retrying with settings and blacklists read from the local config. It also reads channel and
 * group blacklists, derives a device id from an MD5 hash, converts hex to Base64, picks a MIME
 * type for a stream link and logs analytics events tagged with that device id. Dialogs it shows
 * are wired to DialogClickListener kind 0.
 */
package app.calveza.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import app.calveza.R;
import app.calveza.config.LocalConfig;
import app.calveza.model.Channel;
import app.calveza.model.StreamLink;
import app.playlist.ChannelFunction;
import app.calveza.ui.ListSupplier;
import app.calveza.ui.StartupCallback;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.stream.Collectors;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import network.NetworkUtils;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import w.z.RemoteDataKey;

public abstract class AppUtils {

    public static ProgressDialog progressDialog;

    public static FirebaseAnalytics analytics;

    public static final LocalConfig config = new LocalConfig();

    public static final IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    /**
     * Final and assigned only in the static block below, so the receiver can be configured before
     * it is published.
     */
    public static final NetworkChangeReceiver networkReceiver;
    public static int touchPointers;
    public static boolean wentToBackground;
    public static String lastUrl;
    public static String lastName;
    public static WeakReference<Activity> activityRef;

    /**
     * devicePrefix and hashInput are the two inputs of buildDeviceId; hashInput has no default, so
     * it must be set before any device id is built.
     */
    public static String devicePrefix = "";
    public static String hashInput;

    public static final RemoteDataKey remoteDataKey;

    static {
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        // The receiver is configured before being stored in the final field.
        receiver.ignoreNextChange = true;
        networkReceiver = receiver;
        touchPointers = 1;
        wentToBackground = false;
        lastUrl = "";
        lastName = "";
        activityRef = null;
        remoteDataKey = new RemoteDataKey();
    }

    public static void setUp() {}

    public static void initApp(Context context) {

    }

    /**
     * Always reports false to the callback; neither the context nor the enabled flag is read.
     */
    public static void reportFailure(Context context, boolean enabled, final StartupCallback installCallback) {
        installCallback.onSetupComplete(false);
    }

    public static void reset() {

    }

    public static void release() {

    }

    /**
     * Shows nothing and only logs a warning when the context is not a live Activity; the dialog
     * cannot be cancelled, so only its single button closes it, running the runnable through
     * DialogClickListener kind 0.
     */
    public static void showMessageDialog(final Context context, final String message, final String buttonText, final Runnable runnable) {
        if (!isActivityAlive(context)) {
            Log.w("UIHelper", "Cannot show dialog - activity is finishing or destroyed");
            return;
        }
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogTheme)).setTitle("Thông báo")
                .setMessage(message).setCancelable(false).setPositiveButton(buttonText, new DialogClickListener(runnable, 0)).create().show();
    }

    /**
     * Blocks the calling thread on synchronous OkHttp calls and sleeps between attempts. It
     * returns the first response body that parses as a JSON object, or an empty object for a blank
     * URL, when every attempt fails or when the thread is interrupted.
     */
    public static JSONObject fetchRemoteConfig(final Channel.RemoteData configData) {
        JSONObject emptyResult = new JSONObject();
        if (configData.url == null || configData.url.trim().isEmpty()) return emptyResult;
        List<String> blacklist = new ArrayList<>();
        Map<String, String> extraHeaders = new HashMap<>();
        int maxRetry = 3;
        int retryDelay = 1000;
        boolean enablePing = true;
        try {
            // If parsing throws partway, settings read before the failure are kept and the rest
            // keep their defaults; for example, a bad header value leaves maxRetry at 3.
            JSONObject settings = new JSONObject(config.getString("rdConfig"));
            if (settings.has("headers")) {
                JSONObject headers = settings.getJSONObject("headers");
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    extraHeaders.put(key, headers.getString(key));
                }
            }
            // A maxRetry of 0 or less skips the request loop entirely, so the empty object is
            // returned.
            maxRetry = settings.optInt("maxRetry", 3);
            retryDelay = settings.optInt("retryDelay", 1000);
            enablePing = settings.optBoolean("enablePing", true);
            String blacklistUrls = settings.optString("blacklistUrls", "");
            if (!blacklistUrls.trim().isEmpty()) {
                // The comma-separated setting is split into one entry per part, so "a,b" yields
                // two entries before each passes through both ChannelFunction mappings.
                blacklist = (ArrayList) Arrays.stream(blacklistUrls.split(",")).map(new ChannelFunction(9)).map(new ChannelFunction(10)).collect(Collectors.toCollection(new ListSupplier()));
            }
        } catch (JSONException ignored) {
        }
        // The ping is best effort: its response is closed unread, and every failure is swallowed
        // so the main fetch still runs.
        if (enablePing) {
            // The ping URL is taken from a "ping" entry of the request headers
            String pingUrl = null;
            if (configData.requestHeaders != null) {
                Iterator<Map.Entry<String, String>> iterator = configData.requestHeaders.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    // The key match ignores case, and the first matching entry wins.
                    if (entry.getKey().toLowerCase().equals("ping")) {
                        pingUrl = entry.getValue();
                        break;
                    }
                }
            }
            if (pingUrl != null && !pingUrl.trim().isEmpty()) {
                try {

                    Request.Builder builder = new Request.Builder();
                    builder.url(pingUrl);
                    // The ping carries only the configured extra headers, not the channel's
                    // request headers; an invalid URL makes url() throw, which the outer catch
                    // absorbs.
                    builder.headers(Headers.of(extraHeaders));
                    Request pingRequest = builder.build();
                    try {
                        OkHttpClient pingClient = NetworkUtils.getClient();
                        Response pingResp = pingClient.newCall(pingRequest).execute();
                        pingResp.close();
                    } catch (IOException ignored) {
                    }
                } catch (Exception ignored) {
                }
            }
        }
        Request.Builder httpRequestBuilder = new Request.Builder();
        httpRequestBuilder.url(configData.url);
        // Unlike the ping lookup, this step requires requestHeaders to be non-null, and any "ping"
        // entry is sent along with the other headers.
        httpRequestBuilder.headers(Headers.of(configData.requestHeaders));
        // header() replaces a Content-Type taken from requestHeaders, while addHeader() appends,
        // so an extra header with an existing name is sent twice.
        httpRequestBuilder.header("Content-Type", "text/plain");
        for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
            httpRequestBuilder.addHeader(entry.getKey(), entry.getValue());
        }
        // Failed, blacklisted or unparsable responses are retried after a delay
        for (int attempt = 0; attempt < maxRetry; attempt++) {
            try {
                OkHttpClient httpClient = NetworkUtils.getClient();
                Request request = httpRequestBuilder.build();
                // try-with-resources closes each response before the retry sleep.
                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String content = body.string();
                            if (configData.encrypted) {
                                content = "";
                            }
                            if (!content.trim().isEmpty()) {
                                boolean isBlacklisted = false;
                                Iterator<String> blacklistIterator = blacklist.iterator();
                                while (true) {
                                    if (!blacklistIterator.hasNext()) {
                                        break;
                                    }
                                    // Only the content is lowercased before the substring test; a
                                    // match discards the response and moves on to the next
                                    // attempt.
                                    if (content.toLowerCase().contains(blacklistIterator.next())) {
                                        isBlacklisted = true;
                                        break;
                                    }
                                }
                                if (!isBlacklisted) {
                                    try {
                                        // Text that is not a JSON object, such as an array or
                                        // HTML, throws here and falls through to the retry delay.
                                        return new JSONObject(content);
                                    } catch (JSONException ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so the caller can still see the interruption after
                // the early empty return.
                Thread.currentThread().interrupt();
                return emptyResult;
            }
        }
        return emptyResult;


    }

    /**
     * Reads "channel_names" from the "blacklists" config; a missing key gives an empty list, and
     * any failure, such as config text that is not JSON, also yields an empty list.
     */
    public static ArrayList<String> getChannelBlacklist() {

        try {
            String channelNames = new JSONObject(config.getString("blacklists")).optString("channel_names", "");
            return channelNames.isEmpty() ? new ArrayList<>() : (ArrayList) Arrays.stream(channelNames.split(",")).map(new ChannelFunction(9)).map(new ChannelFunction(10))
                    .collect(Collectors.toCollection(new ListSupplier()));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Same as the channel list but reads the "groups" key.
     */
    public static ArrayList<String> getGroupBlacklist() {

        try {
            String groups = new JSONObject(config.getString("blacklists")).optString("groups", "");
            return groups.isEmpty() ? new ArrayList<>() : (ArrayList) Arrays.stream(groups.split(",")).map(new ChannelFunction(9)).map(new ChannelFunction(10))
                    .collect(Collectors.toCollection(new ListSupplier()));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * The id is devicePrefix followed by the first 14 characters of the uppercase MD5 hex of
     * hashInput, which is encoded with the platform default charset.
     */
    public static String buildDeviceId() {
        String hash;
        StringBuilder builder = new StringBuilder();
        builder.append(devicePrefix);
        String input = hashInput;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input.getBytes());
            byte[] digest = md5.digest();
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) {
                // Masking with 255 keeps bytes positive: byte -1 becomes 255, giving "ff" rather
                // than "ffffffff", and byte 0x0A gives "a", which the loop pads to "0a".
                String hexString = Integer.toHexString(value & 255);
                while (hexString.length() < 2) {
                    hexString = "0".concat(hexString);
                }
                hex.append(hexString);
            }
            hash = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash = "";
        }
        builder.append(hash.toUpperCase().substring(0, 14));
        return builder.toString();
    }

    public static String hexToBase64(String hex) {
        // Each pair of hex digits becomes one byte, so the length should be even; for example,
        // "0aff" gives the bytes 0x0A and 0xFF, which encode URL-safe without padding as "Cv8".
        byte[] bytes = new byte[hex.length() / 2];
        for (int index = 0; index < hex.length(); index += 2) {
            bytes[index / 2] = (byte) ((Character.digit(hex.charAt(index), 16) << 4) + Character.digit(hex.charAt(index + 1), 16));
        }
        return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Returns null when there is no hint. With an empty type, the udp and rtp prefixes are checked
     * case-insensitively, but the later substring checks are case-sensitive and run in order, so a
     * URL containing both "mpd" and "m3u8" is treated as DASH. Any explicit type other than "hls"
     * also gives null.
     */
    public static String guessMimeType(StreamLink streamLink) {
        String type = streamLink.type;
        if (type == null || type.isEmpty()) {
            if (streamLink.url.toLowerCase().startsWith("udp://") || streamLink.url.toLowerCase().startsWith("rtp://")) {
                return "video/mp2t";
            }
            if (streamLink.url.contains("mpd")) {
                return "application/dash+xml";
            }
            if (streamLink.url.contains("m3u8")) {
                return "application/x-mpegURL";
            }
            if (streamLink.url.contains("isml")) {
                return "application/vnd.ms-sstr+xml";
            }
            return null;
        } else if (streamLink.type.equalsIgnoreCase("hls")) {
            return "application/x-mpegURL";
        } else {
            return null;
        }
    }

    public static boolean isActivityAlive(Context context) {
        // Non-Activity contexts, such as an application context, always count as not alive.
        return context instanceof Activity && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
    }

    /**
     * Any failure, including analytics not yet set or hashInput being null inside buildDeviceId,
     * is printed and the event is dropped.
     */
    public static void logEvent(String eventName) {
        try {
            long uptimeMillis = SystemClock.elapsedRealtime();
            Bundle bundle = new Bundle();
            bundle.putString("device_id", buildDeviceId());
            bundle.putString("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
            bundle.putString("device_model", Build.MODEL);
            bundle.putString("device_manufacturer", Build.MANUFACTURER);
            bundle.putString("version", Build.VERSION.RELEASE);
            // elapsedRealtime counts time since boot, including deep sleep, truncated to whole
            // minutes; for example, 125000 ms gives 2.
            bundle.putLong("device_uptime_min", TimeUnit.MILLISECONDS.toMinutes(uptimeMillis));
            analytics.logEvent(eventName, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
