/*
 * Runs on a worker thread, makes the blocking status check and posts the reply, or null on any
 * error, to the main handler as an ApplyTask.
 */
package app.calveza.access;

import android.app.Activity;

import org.json.JSONObject;

class CheckTask implements Runnable {
    private final Activity activity;
    private final int started;
    CheckTask(Activity activity, int started) { this.activity = activity; this.started = started; }
    @Override public void run() {
        JSONObject reply = null;
        try { reply = Access.request(activity, null); } catch (Exception error) { reply = null; }
        Access.handler.post(new ApplyTask(started, reply, activity));
    }
}
