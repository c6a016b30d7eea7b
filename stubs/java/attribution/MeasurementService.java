package attribution;

import android.net.Uri;
import android.view.InputEvent;

import java.util.ArrayList;

/**
 * Stand-in for the device's ads attribution service (Android's Attribution Reporting API,
 * android.adservices.measurement.MeasurementManager), which app.measurement.MeasurementManager wraps.
 * It keeps the sources registered with it (a click when an input event comes with it, else a view)
 * and attributes a trigger to the latest source of the trigger's host, clicks before views.
 */
public class MeasurementService {
    private final String appSource;
    private final ArrayList<Uri> sources = new ArrayList<>();
    private final ArrayList<Boolean> clicks = new ArrayList<>();

    public MeasurementService(String packageName) {
        appSource = "android-app://" + packageName;
    }

    /** Registers the app itself as a view source; returns the number of sources held. */
    public int registerAppSource() {
        return registerSource(Uri.parse(appSource), null);
    }

    /** Registers a source; returns the number of sources held. */
    public synchronized int registerSource(Uri source, InputEvent inputEvent) {
        sources.add(source);
        clicks.add(inputEvent != null);
        return sources.size();
    }

    /** Returns the source the trigger is attributed to, or null when no source of its host was registered. */
    public synchronized Uri registerTrigger(Uri trigger) {
        Uri view = null;
        for (int i = sources.size() - 1; i >= 0; i--) {
            if (!String.valueOf(sources.get(i).getHost()).equals(trigger.getHost())) continue;
            if (clicks.get(i)) return sources.get(i);
            if (view == null) view = sources.get(i);
        }
        return view;
    }
}
