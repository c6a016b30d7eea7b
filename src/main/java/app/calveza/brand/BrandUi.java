/*
 * Holds static builders for brand screens. splash replaces the given activity's content with a
 * centred vertical column of the launcher icon above the app's name.
 */
package app.calveza.brand;

import android.app.Activity;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calveza.R;

/** The app's brand screens. */
public final class BrandUi {
    private BrandUi() {}

    /** The splash: the launcher icon above the app's name, centred. */
    public static void splash(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // 96 dp in pixels keeps the icon's physical size; at a density of 3.0 it is 288 px square.
        int size = Math.round(96 * activity.getResources().getDisplayMetrics().density);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.mipmap.ic_launcher);
        root.addView(logo, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(activity);
        name.setText(R.string.app_name);
        name.setTextSize(28);
        name.setGravity(Gravity.CENTER);
        root.addView(name);
        activity.setContentView(root);
    }
}
