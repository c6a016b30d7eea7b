/*
 * Applies a check reply on the main thread. It frees the checking flag first, drops replies from
 * an older generation, and treats a null, malformed or throwing reply as transient. Any other
 * reply either grants and reschedules the poll or denies and gates.
 */
package app.calveza.access;

import android.app.Activity;
import android.os.SystemClock;

import org.json.JSONObject;

class ApplyTask implements Runnable {
    private final int started;
    private final JSONObject reply;
    private final Activity target;
    ApplyTask(int started, JSONObject reply, Activity target) { this.started = started; this.reply = reply; this.target = target; }
    @Override public void run() {
        Access.checking = false;
        Activity currentActivity = Access.current.get();
        // The flag is already cleared above, so even a dropped stale reply lets the next poll
        // start a new check.
        if (started != Access.generation) return;
        boolean granted = false;
        try {
            if (reply == null) { Access.retryTransient(currentActivity); return; }
            if (!Access.protocolValid(reply)) { Access.retryTransient(currentActivity); return; }
            // A grant needs ok true and updateRequired false; any other well-formed reply falls
            // through to deny.
            if (reply.optBoolean("ok", false) && !reply.optBoolean("updateRequired", false)) { Access.grant(target, reply); granted = true; }
        } catch (Exception error) { Access.retryTransient(currentActivity); return; }
        if (!granted) {
            Access.deny();
            Access.gate(currentActivity);
        } else if (currentActivity != null && !(currentActivity instanceof GateActivity)) {
            long retryAt = Math.min(Access.nextCheckAt, Access.allowedUntil);
            Access.handler.postDelayed(Access.poll, Math.min(15 * 60000L, Math.max(1000L, retryAt - SystemClock.elapsedRealtime())));
        }
    }
}
