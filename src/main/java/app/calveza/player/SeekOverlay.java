/*
 * Shows a seek preview box at the bottom of a FrameLayout parent, reusing one Panel found by tag
 * so repeated calls update it instead of stacking. show and showDelta make it visible and cancel
 * any pending hide. release hides it 1800 ms later through a main-looper handler. Panel holds a
 * centered time label and a progress bar scaled to 10000, and drops its pending hide when
 * detached.
 */
package app.calveza.player;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public final class SeekOverlay {
    /**
     * Marks the panel so findViewWithTag can find the existing one under the parent.
     */
    private static final String TAG = "tlg_seek_overlay_314";

    /**
     * Example: 24 dp at density 2.0 gives 48 px.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Example: 3725000 ms gives 1:02:05 and 65000 ms gives 01:05; negative input prints as 00:00.
     */
    private static String clock(long milliseconds) {
        long seconds = Math.max(0L, milliseconds / 1000L);
        return seconds >= 3600L
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L)
                : String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    public static void show(View parent, long position, long duration) {
        // Parents that are not a FrameLayout get no overlay, and showDelta then finds nothing to
        // update.
        if (!(parent instanceof FrameLayout)) return;
        FrameLayout container = (FrameLayout) parent;
        View found = container.findViewWithTag(TAG);
        Panel panel = found instanceof Panel ? (Panel) found : null;
        if (panel == null) {
            panel = new Panel(container.getContext());
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            layout.setMargins(dp(container.getContext(), 24), 0, dp(container.getContext(), 24), dp(container.getContext(), 24));
            container.addView(panel, layout);
        }
        // Cancels a hide scheduled by release so the panel stays up while seeking continues.
        panel.handler.removeCallbacks(panel.hide);
        panel.times.setText("Tua tới " + clock(position) + (duration > 0L ? " / " + clock(duration) : ""));
        // Example: position 30000 of 120000 gives 2500; min caps it at the bar maximum.
        panel.progress.setProgress(duration > 0L ? (int) Math.min(10000.0, (double) position / duration * 10000.0) : 0);
        panel.setVisibility(View.VISIBLE);
        // Keeps the panel above siblings added to the container later.
        panel.bringToFront();
    }

    public static void showDelta(View parent, long position, long duration, long delta) {
        show(parent, position, duration);
        View panel = parent.findViewWithTag(TAG);
        if (panel instanceof Panel) {
            ((Panel) panel).times.setText((delta < 0L ? "Lùi " : "Tới +") + (delta / 1000L) + "s → " + clock(position)
                    + (duration > 0L ? " / " + clock(duration) : ""));
        }
    }

    /**
     * Does nothing if no panel was created under this parent.
     */
    public static void release(View parent) {
        View found = parent.findViewWithTag(TAG);
        if (found instanceof Panel) {
            Panel panel = (Panel) found;
            panel.handler.removeCallbacks(panel.hide);
            panel.handler.postDelayed(panel.hide, 1800L);
        }
    }

    /**
     * Overlay view; its tag, handler and hide runnable tie it to the static methods above.
     */
    static final class Panel extends LinearLayout {
        final TextView times;
        final ProgressBar progress;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        };

        Panel(Context context) {
            super(context);
            setTag(TAG);
            setOrientation(VERTICAL);
            setPadding(dp(context, 18), dp(context, 12), dp(context, 18), dp(context, 14));
            // Not focusable and blocking descendants, so it never takes D-pad focus away from the
            // time bar.
            setFocusable(false);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            setClickable(false);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xEE241D18);
            background.setStroke(dp(context, 1), 0xFF3A9BCA);
            background.setCornerRadius(dp(context, 12));
            setBackground(background);
            times = new TextView(context);
            times.setTextColor(0xFFFFFFFF);
            times.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            times.setGravity(Gravity.CENTER);
            addView(times, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(false);
            // Matches the 0 to 10000 scaling used by show.
            progress.setMax(10000);
            progress.getProgressDrawable().setColorFilter(0xFF3A9BCA, PorterDuff.Mode.SRC_IN);
            LayoutParams progressLayout = new LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 8));
            progressLayout.topMargin = dp(context, 10);
            addView(progress, progressLayout);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Drops a pending hide so the handler no longer runs it for a detached view.
            handler.removeCallbacksAndMessages(null);
            super.onDetachedFromWindow();
        }
    }
}
