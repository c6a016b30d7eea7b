/*
 * Main-thread poll step: skips when no activity is resumed, the gate is showing, or a check is
 * pending; otherwise it starts CheckTask tagged with the current generation.
 */
package app.calveza.access;

import android.app.Activity;

class PollTask implements Runnable {
    @Override public void run() {
        Activity activity = Access.current.get();
        if (activity == null || activity instanceof GateActivity || Access.checking) return;
        Access.checking = true;
        int local = Access.generation;
        new Thread(new CheckTask(activity, local)).start();
    }
}
