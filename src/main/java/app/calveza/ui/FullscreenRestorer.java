package app.calveza.ui;

import androidx.fragment.app.FragmentManager;

import app.calveza.main.HostActivity;

/**
 * Puts HostActivity's full-screen flags back each time the back stack changes (a player opened or
 * closed over the channel browser).
 */
public final class FullscreenRestorer implements FragmentManager.OnBackStackChangedListener {
    public final HostActivity activity;

    public FullscreenRestorer(HostActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackStackChanged() {
        activity.getWindow().getDecorView().setSystemUiVisibility(5894);
    }
}
