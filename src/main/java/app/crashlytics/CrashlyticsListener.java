/*
 * Callback contract that receives each recorded event as an EventRecord.
 */
package app.crashlytics;

import core.EventRecord;

public interface CrashlyticsListener {
    void onEvent(EventRecord event);
}
