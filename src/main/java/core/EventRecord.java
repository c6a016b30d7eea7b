package core;

/** One event handed to an app.crashlytics.CrashlyticsListener; the listeners read nothing from it. */
public final class EventRecord {
}
