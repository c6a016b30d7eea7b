/*
 * Event listener whose onEvent only queries whether debug logging is enabled for the
 * FirebaseCrashlytics tag.
 */
package app.crashlytics;

import core.EventRecord;

import android.util.Log;

public final class LogCrashlyticsListener implements CrashlyticsListener {

    @Override
    public void onEvent(EventRecord event) {
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) return;
    }
}
