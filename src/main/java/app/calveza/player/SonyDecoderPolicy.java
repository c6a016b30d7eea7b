/*
 * Limits video decoder choice on older Sony devices to platform software decoders. A factory is
 * flagged when built with extension mode 2 or higher on API 28 or lower and the manufacturer or
 * brand contains sony. Renderers created from a flagged factory are flagged in turn, and select
 * filters decoder lists only for those renderers. All three methods share the class lock over the
 * two weak maps.
 */
package app.calveza.player;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;

public final class SonyDecoderPolicy {
    private static final WeakHashMap<Object, Boolean> factories = new WeakHashMap();
    private static final WeakHashMap<Object, Boolean> renderers = new WeakHashMap();

    public static synchronized void factory(Object factory, int extensionMode) {
        String manufacturer = (Build.MANUFACTURER + ' ' + Build.BRAND).toLowerCase(Locale.US);
        if (extensionMode >= 2 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && manufacturer.contains("sony")) {
            factories.put(factory, true);
        }
    }

    public static synchronized void renderer(Object renderer, Object factory) {
        if (factories.containsKey(factory)) renderers.put(renderer, true);
    }

    public static synchronized ArrayList select(Object renderer, ArrayList decoders) {
        // Renderers that were never flagged get the input list back unchanged.
        if (!renderers.containsKey(renderer)) return decoders;
        // Flagged renderers keep only the platform software decoders, if any are available
        ArrayList<Object> safe = new ArrayList();
        try {
            Iterator<?> it = decoders.iterator();
            while (it.hasNext()) {
                Object decoder = it.next();
                Field f = decoder.getClass().getField("name");
                String name = String.valueOf(f.get(decoder)).toLowerCase(Locale.US);
                // Matching uses prefixes on the lower-cased decoder name.
                if (name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.startsWith("c2.google.")) safe.add(decoder);
            }
            // If nothing matches, or reading a name throws, the original list is returned so a
            // supported decoder can still be chosen.
            if (!safe.isEmpty()) {
                Log.i("SonyDecoderPolicy", "Extra panel uses platform software video decoder");
                return safe;
            }
            Log.w("SonyDecoderPolicy", "No platform software decoder for this format; keep supported decoders");
        } catch (Exception e) {
            Log.w("SonyDecoderPolicy", "Cannot select extra-panel decoder", e);
        }
        return decoders;
    }
}
