package app.calveza.player2;

import B0.o_2;

import D4.k2_2;

import F0.Z_2;

import N0.n_2;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.rtsp.RtspMediaSource$Factory;

import app.calveza.model.StreamLink;
import app.calveza.utils.AppUtils;
import app.calveza.utils.DialogClickListener;

import com.google.android.gms.internal.measurement.K1_2;

import h0.A_2;
import h0.D_2;
import h0.G;
import h0.r_2;
import h0.s_2;
import h0.t_2;
import h0.u_2;
import h0.v_2;
import h0.w_2;
import h0.x_2;
import h0.z_2;

import i3.I_2;
import i3.a0_2;
import i3.f0_2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import l5.q_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import r0.B_2;
import r0.y_2;

import u0.p_2;

public abstract class MediaSourceHelper {
/**
 * Index 0 is null, so choosing it passes a null mimeType to createMediaSource. The other entries
 * are the HLS, DASH and SmoothStreaming MIME types.
 */
public static final List<String> MIME_TYPES = Arrays.asList(null, "application/x-mpegURL", "application/dash+xml", "application/vnd.ms-sstr+xml");

/**
 * Scheme checks are case-insensitive. mimeType is used only on the HTTP path: the udp and rtp
 * branches fix it to "video/mp2t", and the rtsp branch passes null.
 */
public static F0.a_2 createMediaSource(AppCompatActivity activity, StreamLink streamLink, String mimeType) {
    if (streamLink.url != null && streamLink.url.toLowerCase().startsWith("udp://")) {
        F2.b_2 dataSourceFactory = new F2.b_2(activity, 15);
        N0.t_2 clippingBuilder = new N0.t_2();
        s_2 drmBuilder = new s_2();
        List streamKeys = Collections.EMPTY_LIST;
        a0_2 subtitleList = a0_2.z;
        u_2 liveBuilder = new u_2();
        x_2 requestMetadata = x_2.a;
        Uri uri = streamLink.url == null ? null : Uri.parse(streamLink.url);
        String name = streamLink.name;
        k0.a_2.k(drmBuilder.b == null || drmBuilder.a != null);
        w_2 localConfiguration = uri != null
                ? new w_2(uri, "video/mp2t", drmBuilder.a != null ? new t_2(drmBuilder) : null, streamKeys, subtitleList, name, -9223372036854775807L)
                : null;
        A_2 mediaItem = new A_2("", new r_2(clippingBuilder), localConfiguration, new v_2(liveBuilder), D_2.B, requestMetadata);
        n_2 extractorsFactory = new n_2();
        B0.u_2 extractorsProvider = new B0.u_2(extractorsFactory, 3);
        B_2 drmProvider = new B_2(5);
        x3.c_2 loadErrorPolicy = new x3.c_2();
        // getClass() is used as a null check. It throws NullPointerException when
        // localConfiguration is null.
        localConfiguration.getClass();
        p_2 drmSessionManager = drmProvider.h(mediaItem);
        return new Z_2(mediaItem, dataSourceFactory, extractorsProvider, drmSessionManager, loadErrorPolicy, 1048576, null);
    }
    if (streamLink.url != null) {
        String lowerUrl = streamLink.url.toLowerCase();
        if (lowerUrl.startsWith("rtsp://") || lowerUrl.startsWith("rtsps://")) {
            N0.t_2 clippingBuilder = new N0.t_2();
            s_2 drmBuilder = new s_2();
            List streamKeys = Collections.EMPTY_LIST;
            a0_2 subtitleList = a0_2.z;
            u_2 liveBuilder = new u_2();
            x_2 requestMetadata = x_2.a;
            Uri uri = streamLink.url == null ? null : Uri.parse(streamLink.url);
            String name = streamLink.name;
            k0.a_2.k(drmBuilder.b == null || drmBuilder.a != null);
            w_2 localConfiguration = uri != null
                    ? new w_2(uri, null, drmBuilder.a != null ? new t_2(drmBuilder) : null, streamKeys, subtitleList, name, -9223372036854775807L)
                    : null;
            A_2 mediaItem = new A_2("", new r_2(clippingBuilder), localConfiguration, new v_2(liveBuilder), D_2.B, requestMetadata);
            return new RtspMediaSource$Factory().d(mediaItem);
        }
    }
    if (streamLink.url != null && streamLink.url.toLowerCase().startsWith("rtp://")) {
        // This matches the udp branch except for the value 14 passed to F2.b_2.
        F2.b_2 dataSourceFactory = new F2.b_2(activity, 14);
        N0.t_2 clippingBuilder = new N0.t_2();
        s_2 drmBuilder = new s_2();
        List streamKeys = Collections.EMPTY_LIST;
        a0_2 subtitleList = a0_2.z;
        u_2 liveBuilder = new u_2();
        x_2 requestMetadata = x_2.a;
        Uri uri = streamLink.url == null ? null : Uri.parse(streamLink.url);
        String name = streamLink.name;
        k0.a_2.k(drmBuilder.b == null || drmBuilder.a != null);
        w_2 localConfiguration = uri != null
                ? new w_2(uri, "video/mp2t", drmBuilder.a != null ? new t_2(drmBuilder) : null, streamKeys, subtitleList, name, -9223372036854775807L)
                : null;
        A_2 mediaItem = new A_2("", new r_2(clippingBuilder), localConfiguration, new v_2(liveBuilder), D_2.B, requestMetadata);
        n_2 extractorsFactory = new n_2();
        B0.u_2 extractorsProvider = new B0.u_2(extractorsFactory, 3);
        B_2 drmProvider = new B_2(5);
        x3.c_2 loadErrorPolicy = new x3.c_2();
        localConfiguration.getClass();
        p_2 drmSessionManager = drmProvider.h(mediaItem);
        return new Z_2(mediaItem, dataSourceFactory, extractorsProvider, drmSessionManager, loadErrorPolicy, 1048576, null);
    }
    // This is a shallow copy, so removing User-Agent below leaves streamLink.headers unchanged.
    HashMap headers = (HashMap) streamLink.headers.clone();
    String userAgent;
    // User-Agent is taken out of the map because it is set on the factory separately, and the
    // remaining headers become the request properties. Without it, the configured defaultUserAgent
    // is used.
    if (headers != null && headers.get("User-Agent") != null) {
        userAgent = (String) headers.remove("User-Agent");
    } else {
        userAgent = AppUtils.config.getString("defaultUserAgent");
    }
    // The HTTP client is built once from the channel config and cached afterwards
    l5.r_2 httpClient;
    // A JSONException from any missing or malformed config key leaves httpClient null. The cache
    // is written only after a full build, so the next call tries again.
    try {
        JSONObject channelConfig = new JSONObject(AppUtils.config.getString("channelConfig"));
        httpClient = t5.d.a;
        if (httpClient == null) {
            // Each entry needs both a "pattern" and a "pins" string. Otherwise the whole build
            // ends in the catch below.
            JSONArray certs = channelConfig.getJSONArray("certs");
            ArrayList pins = new ArrayList<>();
            for (int i = 0; i < certs.length(); i++) {
                JSONObject cert = certs.getJSONObject(i);
                String pattern = cert.getString("pattern");
                String pin = cert.getString("pins");
                pins.add(new l5.d(pattern, pin));
            }
            q_2 clientBuilder = o3.b_2.a;
            l5.f certificatePinner;
            // Below API 26 the pins read from config are not applied, and l5.f.c is used instead.
            if (Build.VERSION.SDK_INT < 26) {
                certificatePinner = l5.f.c;
            } else {
                certificatePinner = new l5.f(H4.h_2.S(pins), null);
            }
            clientBuilder.getClass();
            certificatePinner.equals(clientBuilder.s);
            clientBuilder.s = certificatePinner;
            long connectTimeout = channelConfig.getInt("defaultConnectTimeout");
            clientBuilder.u = m5.b_2.b(connectTimeout);
            long readTimeout = channelConfig.getInt("defaultReadTimeout");
            clientBuilder.v = m5.b_2.b(readTimeout);
            httpClient = new l5.r_2(clientBuilder);
            t5.d.a = httpClient;
        }
    } catch (JSONException e) {
        e.printStackTrace();
        httpClient = null;
    }
    k2_2 httpDataSourceFactory = new k2_2(httpClient);
    httpDataSourceFactory.y = userAgent;
    K1_2 requestProperties = (K1_2) httpDataSourceFactory.w;
    // Clearing and refilling under the lock means code synchronizing on this object never sees a
    // half-replaced map. The new contents are every header except User-Agent.
    synchronized (requestProperties) {
        requestProperties.w = null;
        ((HashMap) requestProperties.v).clear();
        ((HashMap) requestProperties.v).putAll(headers);
    }
    N0.t_2 clippingBuilder = new N0.t_2();
    s_2 drmBuilder = new s_2();
    List streamKeys = Collections.EMPTY_LIST;
    u_2 liveBuilder = new u_2();
    x_2 requestMetadata = x_2.a;
    Uri uri = streamLink.url == null ? null : Uri.parse(streamLink.url);
    String name = streamLink.name;
    List subtitles = streamLink.subtitles;
    ArrayList subtitleConfigs = new ArrayList<>();
    if (subtitles != null && !subtitles.isEmpty()) {
        for (int i = 0; i < subtitles.size(); i++) {
            StreamLink.SubtitleItem item = (StreamLink.SubtitleItem) subtitles.get(i);
            o_2 subtitleBuilder = new o_2();
            subtitleBuilder.d = Uri.parse(item.url);
            // The URL is lower-cased so ".VTT" and ".vtt" match alike. Any other extension gives a
            // null type.
            String lowerSubtitleUrl = item.url.toLowerCase();
            // Subtitle MIME type is guessed from the file extension
            subtitleBuilder.b = G.p(lowerSubtitleUrl.endsWith(".vtt") ? "text/vtt"
                    : lowerSubtitleUrl.endsWith(".srt") ? "application/x-subrip"
                    : lowerSubtitleUrl.endsWith(".ass") || lowerSubtitleUrl.endsWith(".ssa") ? "text/x-ssa"
                    : lowerSubtitleUrl.endsWith(".ttml") ? "application/ttml+xml" : null);
            subtitleBuilder.c = item.label;
            subtitleBuilder.a = item.isDefault ? 1 : 0;
            subtitleConfigs.add(new z_2(subtitleBuilder));
        }
    }
    // With no subtitles this is an empty list.
    I_2 subtitleList = I_2.u(subtitleConfigs);
    // The license URL and its headers are copied only when licenseUrl is set. A UUID alone still
    // yields DRM configuration on the item.
    if (streamLink.drmInfo != null) {
        UUID drmUuid = streamLink.drmInfo.getDRMUuid();
        s_2 drmConfigBuilder = new s_2();
        drmConfigBuilder.a = drmUuid;
        String licenseUrl = streamLink.drmInfo.licenseUrl;
        if (licenseUrl != null) {
            drmConfigBuilder.b = Uri.parse(licenseUrl);
            drmConfigBuilder.c = f0_2.a(streamLink.drmInfo.headers);
        }
        drmBuilder = new t_2(drmConfigBuilder).a();
    }
    n_2 extractorsFactory = new n_2();
    F0.t_2 mediaSourceFactory = new F0.t_2(httpDataSourceFactory, extractorsFactory);
    StreamLink.DrmInfo drmInfo = streamLink.drmInfo;
    if (drmInfo != null) {
        UUID drmUuid = drmInfo.getDRMUuid();
        UUID clearKeyUuid = h0.e_2.c;
        // ClearKey without a license server: serve the keys locally
        if (drmUuid == clearKeyUuid && drmInfo.licenseUrl == null) {
            toClearKeyJson(drmInfo.licenseKey);
            // The key JSON is handed over as UTF-8 bytes. Other DRM schemes, and ClearKey with a
            // license URL, reach the item only through drmBuilder.
            byte[] licenseBytes = toClearKeyJson(streamLink.drmInfo.licenseKey).getBytes(StandardCharsets.UTF_8);
            HashMap keyRequestParameters = new HashMap<>();
            int[] clearContentTypes = new int[0];
            x3.c_2 loadErrorPolicy = new x3.c_2();
            clearKeyUuid.getClass();
            y_2 drmCallback = new y_2(licenseBytes);
            u0.g_2 drmSessionManager = new u0.g_2(clearKeyUuid, drmCallback, keyRequestParameters, clearContentTypes, true, loadErrorPolicy);
            mediaSourceFactory.g(new s2.j_2(drmSessionManager, 8));
        }
    }
    // Checks that a license URI (b) is never set without a DRM UUID (a). The DRM configuration is
    // attached to the item only when a UUID is present.
    k0.a_2.k(drmBuilder.b == null || drmBuilder.a != null);
    w_2 localConfiguration = uri != null
            ? new w_2(uri, mimeType, drmBuilder.a != null ? new t_2(drmBuilder) : null, streamKeys, subtitleList, name, -9223372036854775807L)
            : null;
    // mimeType may be null when MIME_TYPES index 0 was chosen.
    return mediaSourceFactory.d(new A_2("", new r_2(clippingBuilder), localConfiguration, new v_2(liveBuilder), D_2.B, requestMetadata));
}

/**
 * Converts a license key to ClearKey JSON. Returns null for null, empty or unrecognised input.
 */
public static String toClearKeyJson(String key) {
    if (key == null || key.isEmpty()) {
        return null;
    }
    if (key.trim().startsWith("{")) {
        try {
            // Standard Base64 is rewritten as unpadded base64url across the whole text, not only
            // the key values; for example "ab+/==" becomes "ab-_". Invalid JSON, or JSON without
            // "keys", falls through to the checks below.
            if (new JSONObject(key).has("keys")) {
                return key.trim().replace("+", "-").replace("/", "_").replace("=", "");
            }
        } catch (Exception e) {
            Log.w("DRMInfo", "Invalid JSON clearkey format: " + e.getMessage());
        }
    }
    // "kid:key" in hex
    if (key.contains(":")) {
        // Only the first two parts are used, the first as kid and the second as k. For example,
        // "a1b2:c3d4" yields kid from a1b2 and k from c3d4.
        String[] parts = key.split(":");
        return "{\"keys\":[{\"kty\":\"oct\",\"k\":\"" + AppUtils.hexToBase64(parts[1]) + "\",\"kid\":\"" + AppUtils.hexToBase64(parts[0]) + "\"}],\"type\":\"temporary\"}";
    }
    Log.w("DRMInfo", "Unsupported clearkey format");
    return null;
}

/**
 * Returns the dialog without showing it. checkedItem is the row shown as preselected.
 */
public static AlertDialog showSingleChoiceDialog(AppCompatActivity activity, String[] items, String title, int checkedItem, SelectionListener listener) {
    ArrayAdapter adapter = new ArrayAdapter<>(activity, 2131558437, items);
    androidx.appcompat.app.i_2 builder = new androidx.appcompat.app.i_2(activity, 2131951618).setTitle(title);
    DialogClickListener clickListener = new DialogClickListener(listener, 3);
    androidx.appcompat.app.e_2 params = builder.a;
    params.o = adapter;
    params.p = clickListener;
    params.s = checkedItem;
    params.r = true;
    return builder.create();
}
}
