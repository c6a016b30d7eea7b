/*
 * Describes one playable link: its URL, a free-form type string, HTTP headers, subtitle tracks and
 * optional DRM settings. Every constructor leaves headers and subtitles non-null, but none sets
 * drmInfo, so it is null until assigned. DrmInfo turns its license type string into the Media3 DRM
 * scheme UUID from androidx.media3.common.C. All three classes use value-based equals and
 * hashCode, and the equality covers drmInfo.
 */
package app.calveza.model;

import androidx.media3.common.C;

import java.util.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class StreamLink implements Serializable {
    public String id;
    public String name;
    public String url;
    public String type;
    public HashMap<String, String> headers;
    public ArrayList<SubtitleItem> subtitles;
    /**
     * Null unless set directly, and equals, hashCode and toString tolerate that through Objects.
     */
    public DrmInfo drmInfo;

    /**
     * No constructor, so url and label start null and isDefault starts false.
     */
    public static class SubtitleItem implements Serializable {
        public String url;
        public String label;
        public boolean isDefault;

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            SubtitleItem that = (SubtitleItem) o;
            return isDefault == that.isDefault && Objects.equals(url, that.url) && Objects.equals(label, that.label);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, label, isDefault);
        }

        @Override
        public String toString() {
            return "SubtitleItem{" +
                    "url='" + url + '\'' +
                    ", label='" + label + '\'' +
                    ", isDefault=" + isDefault +
                    '}';
        }
    }

    /**
     * No constructor, so headers here starts null, unlike StreamLink.headers.
     */
    public static class DrmInfo implements Serializable {
        public String licenseType;
        public String licenseKey;
        public String licenseUrl;
        public HashMap<String, String> headers;

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            DrmInfo drmInfo = (DrmInfo) o;
            return Objects.equals(licenseType, drmInfo.licenseType) && Objects.equals(licenseKey, drmInfo.licenseKey) && Objects.equals(licenseUrl, drmInfo.licenseUrl) && Objects.equals(headers, drmInfo.headers);
        }

        /**
         * licenseType must be non-null, or this throws NullPointerException. Matching ignores
         * case, so "ClearKey" and "clearkey" give the same result. Any unlisted type falls back to
         * C.UUID_NIL.
         */
        public UUID getDRMUuid() {
            // Compares against the full identifier only: "COM.WIDEVINE.ALPHA" gives WIDEVINE_UUID,
            // but "widevine" gives UUID_NIL.
            if (this.licenseType.equalsIgnoreCase("clearkey")) {
                return C.CLEARKEY_UUID;
            } else if (this.licenseType.equalsIgnoreCase("com.widevine.alpha")) {
                return C.WIDEVINE_UUID;
            } else if (this.licenseType.equalsIgnoreCase("com.microsoft.playready")) {
                return C.PLAYREADY_UUID;
            } else {
                return C.UUID_NIL;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(licenseType, licenseKey, licenseUrl, headers);
        }

        @Override
        public String toString() {
            return "DrmInfo{" +
                    "licenseType='" + licenseType + '\'' +
                    ", licenseKey='" + licenseKey + '\'' +
                    ", licenseUrl='" + licenseUrl + '\'' +
                    ", headers=" + headers +
                    '}';
        }
    }

    /**
     * Sets only the URL, with name as ""; id and type stay null.
     */
    public StreamLink(String url) {
        this.url = url;
        this.name = "";
        this.headers = new HashMap<>();
        this.subtitles = new ArrayList<>();
    }

    /**
     * name is stored as given, so it can be null here, unlike the URL-only constructor.
     */
    public StreamLink(String id, String name, String url, String type) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.type = type;
        this.headers = new HashMap<>();
        this.subtitles = new ArrayList<>();
    }

    public StreamLink(String id, String name, String url, String type, HashMap<String, String> headers, ArrayList<SubtitleItem> subtitles) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.type = type;
        // A null argument becomes an empty collection. A non-null one is stored by reference, so
        // later changes to the caller's map or list show in this link.
        this.headers = headers != null ? headers : new HashMap<>();
        this.subtitles = subtitles != null ? subtitles : new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        StreamLink that = (StreamLink) o;
        // drmInfo is included, so two links with the same URL but different DRM settings are
        // unequal.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(url, that.url) && Objects.equals(type, that.type) && Objects.equals(headers, that.headers) && Objects.equals(subtitles, that.subtitles) && Objects.equals(drmInfo, that.drmInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, url, type, headers, subtitles, drmInfo);
    }

    @Override
    public String toString() {
        // subtitles are left out of this text.
        return "StreamLink{" + "id='" + id + '\'' + ", name='" + name + '\'' + ", url='" + url + '\'' + ", type='" + type + '\'' + ", headers=" + headers + ", drmInfo=" + drmInfo + '}';
    }
}
