package app.calveza.ui;

import android.widget.CompoundButton;

import app.calveza.main.SettingsActivity;

/**
 * Records each switch's checked state under its settingKey.
 */
public final class PreferenceChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final int settingKey;

    public PreferenceChangeListener(SettingsActivity activity, int settingKey) {
        this.activity = activity;
        this.settingKey = settingKey;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // The key is widened to long, and a later toggle overwrites the earlier value.
        activity.checkedItems.put((long) settingKey, z);
    }
}
