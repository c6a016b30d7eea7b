/*
 * Each toggle of a settings switch overwrites that switch's entry in the activity's shared
 * checkedItems map, so the map holds only the latest state for each key.
 */
package app.calveza.ui;

import android.widget.CompoundButton;

import app.calveza.main.SettingsActivity;

/**
 * Records each switch's checked state under its itemKey.
 */
public final class CheckedItemListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final int itemKey;

    public CheckedItemListener(SettingsActivity activity, int itemKey) {
        this.activity = activity;
        this.itemKey = itemKey;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The int key is widened to long before boxing, so the entry is stored under a Long: key 3
        // goes in as 3L.
        activity.checkedItems.put((long) itemKey, isChecked);
    }
}
