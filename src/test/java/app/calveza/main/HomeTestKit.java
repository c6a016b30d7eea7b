package app.calveza.main;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.calveza.access.Access;
import app.calveza.utils.PlaylistDatabaseHelper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the home and settings tests. */
public final class HomeTestKit {
    private HomeTestKit() {
    }

    /** Gets behind the licence gate the way the app does: Access.grant with a granted reply. */
    public static void grant(Context context) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Access.grant(context, new JSONObject().put("ok", true).put("updateRequired", false)
                .put("activationRequired", false).put("expires", now + 3600).put("serverTime", now));
        // The database helper is a singleton: a new test gets its own database.
        PlaylistDatabaseHelper.instance = null;
    }

    /**
     * Runs the main looper until the condition holds (background work posts its results there), at
     * most 10 s; the caller's assertions then tell what did not happen.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static View find(View root, String text) {
        if (root instanceof TextView && (text.equals(String.valueOf(((TextView) root).getText()))
                || text.equals(String.valueOf(((TextView) root).getHint())))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The latest dialog, after its queued show (and so its OnShowListener) ran. */
    public static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The view of the latest dialog that shows this text or hint. */
    public static View inDialog(String text) {
        View view = find(dialog().getWindow().getDecorView(), text);
        assertNotNull(text, view);
        return view;
    }

    public static void click(String text) {
        inDialog(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(String hint, String text) {
        ((TextView) inDialog(hint)).setText(text);
    }

    /** The tile of the home grid at this position, laid out. */
    public static View tile(PlaylistActivity activity, int position) {
        RecyclerView grid = activity.playlistView;
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 4000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }
}
