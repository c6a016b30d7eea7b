package app.calveza.player2;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;

import app.calveza.R;
import app.calveza.model.StreamLink;
import app.calveza.utils.AppUtils;
import app.calveza.utils.DialogClickListener;

import http.HttpClientHolder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaSourceHelper {
/**
 * Candidate values for createMediaSource's mimeType. Index 0 is null, which leaves the item
 * without a MIME type so DefaultMediaSourceFactory infers the format from the URI. The others
 * select HLS, DASH and SmoothStreaming.
 */
public static final List<String> MIME_TYPES = Arrays.asList(null, "application/x-mpegURL", "application/dash+xml", "application/vnd.ms-sstr+xml");

/** The client built from channelConfig, cached after its first full build. */
public static OkHttpClient channelClient;

public static MediaSource createMediaSource(AppCompatActivity activity, StreamLink streamLink, String mimeType) {
    if (streamLink.url != null && streamLink.url.toLowerCase().startsWith("udp://")) {
        Uri uri = streamLink.url == null ? null : Uri.parse(streamLink.url);
        String name = streamLink.name;
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMimeType("video/mp2t").setTag(name).build();
        // The lambda makes a new MulticastDataSource in mode 1 each time the source asks for one,
        // so datagrams pass through whole, and DefaultExtractorsFactory supplies the parsers for
        // them.
        return new ProgressiveMediaSource.Factory(() -> new MulticastDataSource(activity, 1), new DefaultExtractorsFactory()).createMediaSource(mediaItem);
    }
    if (streamLink.url != null) {
        String lowerUrl = streamLink.url.toLowerCase();
        if (lowerUrl.startsWith("rtsp://") || lowerUrl.startsWith("rtsps://")) {
            Uri uri = streamLink.url == null ? null : Uri.parse(streamLink.url);
            String name = streamLink.name;
            MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setTag(name).build();
            // RTSP links get none of the headers, user agent, subtitles or DRM handled further
            // down; RtspMediaSource opens its own connection.
            return new RtspMediaSource.Factory().createMediaSource(mediaItem);
        }
    }
    if (streamLink.url != null && streamLink.url.toLowerCase().startsWith("rtp://")) {
        // This matches the udp branch except for mode 0 (RTP) of the data source.
        Uri uri = streamLink.url == null ? null : Uri.parse(streamLink.url);
        String name = streamLink.name;
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMimeType("video/mp2t").setTag(name).build();
        return new ProgressiveMediaSource.Factory(() -> new MulticastDataSource(activity, 0), new DefaultExtractorsFactory()).createMediaSource(mediaItem);
    }
    // streamLink.headers must be non-null here. The clone is a separate map, so removing
    // User-Agent below leaves the StreamLink's own headers unchanged.
    HashMap headers = (HashMap) streamLink.headers.clone();
    String userAgent;
    // The lookup is case-sensitive, so only the exact key "User-Agent" is moved into setUserAgent,
    // and any other spelling stays among the request properties. Without it, the defaultUserAgent
    // config value is used.
    if (headers != null && headers.get("User-Agent") != null) {
        userAgent = (String) headers.remove("User-Agent");
    } else {
        userAgent = AppUtils.config.getString("defaultUserAgent");
    }
    // The HTTP client is built once from the channel config and cached afterwards
    OkHttpClient httpClient;
    try {
        // channelConfig is parsed on each call, before the cache is checked, so a JSONException
        // here also goes to the catch below even when channelClient is already set.
        JSONObject channelConfig = new JSONObject(AppUtils.config.getString("channelConfig"));
        httpClient = channelClient;
        if (httpClient == null) {
            // Each certs entry needs the string fields pattern and pins and adds one pin for that
            // host pattern. A missing field throws before the client is built, so channelClient
            // stays null and the next call tries again.
            JSONArray certs = channelConfig.getJSONArray("certs");
            CertificatePinner.Builder pins = new CertificatePinner.Builder();
            for (int i = 0; i < certs.length(); i++) {
                JSONObject cert = certs.getJSONObject(i);
                String pattern = cert.getString("pattern");
                String pin = cert.getString("pins");
                pins.add(pattern, pin);
            }
            OkHttpClient.Builder clientBuilder = HttpClientHolder.builder;
            CertificatePinner certificatePinner;
            // Below API 26 the pins read from config are not applied, and CertificatePinner.DEFAULT
            // is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                certificatePinner = CertificatePinner.DEFAULT;
            } else {
                certificatePinner = pins.build();
            }
            clientBuilder.certificatePinner(certificatePinner);
            long connectTimeout = channelConfig.getInt("defaultConnectTimeout");
            clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            long readTimeout = channelConfig.getInt("defaultReadTimeout");
            clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            httpClient = clientBuilder.build();
            channelClient = httpClient;
        }
    } catch (JSONException e) {
        e.printStackTrace();
        httpClient = null;
    }
    OkHttpDataSource.Factory httpDataSourceFactory = new OkHttpDataSource.Factory(httpClient);
    httpDataSourceFactory.setUserAgent(userAgent);
    // The request properties are every header except User-Agent.
    httpDataSourceFactory.setDefaultRequestProperties(headers);
    MediaItem.DrmConfiguration drmConfiguration = null;
    Uri uri = streamLink.url == null ? null : Uri.parse(streamLink.url);
    String name = streamLink.name;
    List<StreamLink.SubtitleItem> subtitles = streamLink.subtitles;
    ArrayList subtitleConfigs = new ArrayList<>();
    if (subtitles != null && !subtitles.isEmpty()) {
        for (int i = 0; i < subtitles.size(); i++) {
            StreamLink.SubtitleItem item = subtitles.get(i);
            // Each subtitle url must be non-null. The MIME type comes only from the lowercased
            // ending: "subs.EN.SRT" becomes application/x-subrip, while "subs.vtt?x=1" matches
            // nothing and leaves the MIME type null.
            MediaItem.SubtitleConfiguration.Builder subtitleBuilder = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(item.url));
            String lowerSubtitleUrl = item.url.toLowerCase();
            // Subtitle MIME type is guessed from the file extension
            subtitleBuilder.setMimeType(lowerSubtitleUrl.endsWith(".vtt") ? "text/vtt"
                    : lowerSubtitleUrl.endsWith(".srt") ? "application/x-subrip"
                    : lowerSubtitleUrl.endsWith(".ass") || lowerSubtitleUrl.endsWith(".ssa") ? "text/x-ssa"
                    : lowerSubtitleUrl.endsWith(".ttml") ? "application/ttml+xml" : null);
            subtitleBuilder.setLabel(item.label);
            subtitleBuilder.setSelectionFlags(item.isDefault ? C.SELECTION_FLAG_DEFAULT : 0);
            subtitleConfigs.add(subtitleBuilder.build());
        }
    }
    // The scheme UUID comes from getDRMUuid. The license URI and request headers are set only when
    // a license URL exists, so a ClearKey link with inline keys still gets a configuration, just
    // without a license server.
    if (streamLink.drmInfo != null) {
        UUID drmUuid = streamLink.drmInfo.getDRMUuid();
        MediaItem.DrmConfiguration.Builder drmConfigBuilder = new MediaItem.DrmConfiguration.Builder(drmUuid);
        String licenseUrl = streamLink.drmInfo.licenseUrl;
        if (licenseUrl != null) {
            drmConfigBuilder.setLicenseUri(licenseUrl);
            drmConfigBuilder.setLicenseRequestHeaders(streamLink.drmInfo.headers);
        }
        drmConfiguration = drmConfigBuilder.build();
    }
    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(httpDataSourceFactory, extractorsFactory);
    StreamLink.DrmInfo drmInfo = streamLink.drmInfo;
    if (drmInfo != null) {
        UUID drmUuid = drmInfo.getDRMUuid();
        UUID clearKeyUuid = C.CLEARKEY_UUID;
        // ClearKey without a license server: serve the keys locally
        if (drmUuid == clearKeyUuid && drmInfo.licenseUrl == null && toClearKeyJson(drmInfo.licenseKey) != null) {
            toClearKeyJson(drmInfo.licenseKey);
            // The key JSON is handed over as UTF-8 bytes. Other DRM schemes, and ClearKey with a
            // license URL, reach the item only through drmConfiguration.
            byte[] licenseBytes = toClearKeyJson(streamLink.drmInfo.licenseKey).getBytes(StandardCharsets.UTF_8);
            // With no key request parameters, an empty array of clear-content track types and
            // clear samples allowed before keys arrive, LocalMediaDrmCallback answers every key
            // request with licenseBytes, so no license server is contacted.
            HashMap keyRequestParameters = new HashMap<>();
            int[] clearContentTypes = new int[0];
            DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy();
            LocalMediaDrmCallback drmCallback = new LocalMediaDrmCallback(licenseBytes);
            DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(clearKeyUuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .setKeyRequestParameters(keyRequestParameters).setUseDrmSessionsForClearContent(clearContentTypes).setPlayClearSamplesWithoutKeys(true)
                    .setLoadErrorHandlingPolicy(loadErrorPolicy).build(drmCallback);
            mediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
        }
    }
    // mimeType may be null when MIME_TYPES index 0 was chosen. The DRM configuration is attached
    // to the item only when drmInfo is set.
    return mediaSourceFactory.createMediaSource(new MediaItem.Builder().setUri(uri).setMimeType(mimeType).setDrmConfiguration(drmConfiguration)
            .setSubtitleConfigurations(subtitleConfigs).setTag(name).build());
}

/**
 * Returns the ClearKey JSON key set that LocalMediaDrmCallback serves, or null for null, empty or
 * unrecognised input. A JSON object with a keys member is trimmed, and its base64 '+', '/' and '='
 * are rewritten to base64url across the whole text. Input that fails to parse, or lacks keys, is
 * then tested for a kid:key colon form.
 */
public static String toClearKeyJson(String key) {
    if (key == null || key.isEmpty()) {
        return null;
    }
    if (key.trim().startsWith("{")) {
        try {
            if (new JSONObject(key).has("keys")) {
                return key.trim().replace("+", "-").replace("/", "_").replace("=", "");
            }
        } catch (Exception e) {
            Log.w("DRMInfo", "Invalid JSON clearkey format: " + e.getMessage());
        }
    }
    // "kid:key" in hex
    if (key.contains(":")) {
        String[] parts = key.split(":");
        // Only the first two colon-separated parts are used: for "abcd:1234", hexToBase64("1234")
        // fills k and hexToBase64("abcd") fills kid in a single oct key.
        return "{\"keys\":[{\"kty\":\"oct\",\"k\":\"" + AppUtils.hexToBase64(parts[1]) + "\",\"kid\":\"" + AppUtils.hexToBase64(parts[0]) + "\"}],\"type\":\"temporary\"}";
    }
    Log.w("DRMInfo", "Unsupported clearkey format");
    return null;
}

/**
 * checkedItem is the index shown as selected, each item uses the R.layout.choice_item layout, and
 * clicks go to a DialogClickListener built from target and 3. The dialog is created here but not
 * shown.
 */
public static AlertDialog createSingleChoiceDialog(AppCompatActivity activity, String[] items, String title, int checkedItem, ChannelDialogTarget target) {
    ArrayAdapter adapter = new ArrayAdapter<>(activity, R.layout.choice_item, items);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(title);
    DialogClickListener clickListener = new DialogClickListener(target, 3);
    builder.setSingleChoiceItems(adapter, checkedItem, clickListener);
    return builder.create();
}
}
