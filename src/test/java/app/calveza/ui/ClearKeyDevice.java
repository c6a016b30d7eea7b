package app.calveza.ui;

import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaDrm;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part that Robolectric leaves out for ClearKey playback: a ClearKey CDM behind MediaDrm
 * (sessions, a key request naming the pssh's key ids, the license's keys kept by key id) and a codec
 * that takes encrypted samples only when a key for their key id was delivered. Named in the @Config of
 * the player tests that play ClearKey.
 */
public final class ClearKeyDevice {
    /** Keys delivered to open sessions, by key id (base64url). */
    static final Map<String, byte[]> KEYS = new ConcurrentHashMap<>();
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private ClearKeyDevice() {
    }

    @Implements(MediaDrm.class)
    public static class Drm {
        private int sessions;

        @Implementation
        protected byte[] openSessionNative(int level) {
            return ByteBuffer.allocate(4).putInt(++sessions).array();
        }

        @Implementation
        protected void closeSessionNative(byte[] sessionId) {
        }

        /** The W3C ClearKey request: the key ids of a version 1 pssh box, as JSON. */
        @Implementation
        protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
                HashMap<String, String> parameters) throws JSONException {
            ByteBuffer pssh = ByteBuffer.wrap(init);
            JSONArray kids = new JSONArray();
            if (pssh.get(8) == 1) {
                for (int i = 0, count = pssh.getInt(28); i < count; i++) {
                    kids.put(Base64.encodeToString(init, 32 + 16 * i, 16, FLAGS));
                }
            }
            MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
            ReflectionHelpers.setField(request, "mData", new JSONObject().put("kids", kids).put("type", "temporary").toString().getBytes());
            ReflectionHelpers.setField(request, "mDefaultUrl", "");
            ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
            return request;
        }

        @Implementation
        protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
            try {
                JSONArray keys = new JSONObject(new String(response)).getJSONArray("keys");
                for (int i = 0; i < keys.length(); i++) {
                    KEYS.put(keys.getJSONObject(i).getString("kid"), Base64.decode(keys.getJSONObject(i).getString("k"), FLAGS));
                }
            } catch (JSONException e) {
                throw new DeniedByServerException("Not a ClearKey license: " + e.getMessage());
            }
            return new byte[0];
        }
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @Implementation
        protected void native_queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
            if (!KEYS.containsKey(Base64.encodeToString(info.key, FLAGS))) {
                throw new MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_NO_KEY, "No key for the sample's key id");
            }
            int size = 0;
            for (int i = 0; i < info.numSubSamples; i++) {
                size += info.numBytesOfClearData[i] + info.numBytesOfEncryptedData[i];
            }
            native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }
    }
}
