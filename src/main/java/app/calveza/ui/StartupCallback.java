package app.calveza.ui;

import android.app.Activity;
import android.content.Intent;

import app.calveza.access.Access;
import app.calveza.access.GateActivity;
import app.calveza.main.PlaylistActivity;

/**
 * Called when the start-up work is done. It leaves the splash for the next screen while the splash
 * is still in onCreate: the home screen when access is valid, else the activation screen.
 */
public final class StartupCallback {
    public final Activity activity;

    public StartupCallback(Activity activity) {
        this.activity = activity;
    }

    public final void onSetupComplete(boolean failed) {
        activity.startActivity(new Intent(activity, Access.valid() ? PlaylistActivity.class : GateActivity.class));
        activity.finish();
    }
}
