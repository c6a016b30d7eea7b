/*
 * Shows a small panel with the channel name and group at the top-left of the player's FrameLayout
 * and hides it 2 seconds after the last show or key. The panel is found by its tag and reused, so
 * each content view has at most one. key restarts the hide timer for any down or up key event
 * passed to it while the panel is visible.
 */
package app.calveza.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Self-dismissing name/group overlay for playback. */
public final class VideoInfoOverlay {
    /**
     * The same tag finds the panel both inside the content view and from the activity's decor
     * view.
     */
    private static final String TAG = "tlg_video_info_314";

    /** Shows the current channel's name and group over the player content. */
    public static void showController(Object session) {
        // Reflection failures and non-String name or group values (ClassCastException) are
        // swallowed, so no panel is shown.
        try {
            Object channel = session.getClass().getField("channel").get(session);
            Object content = session.getClass().getField("playerView").get(session);
            if (channel == null || !(content instanceof FrameLayout)) return;
            String name = (String) channel.getClass().getField("name").get(channel);
            String group = (String) channel.getClass().getField("group").get(channel);
            show((FrameLayout) content, name, group);
        } catch (Exception ignored) {}
    }

    /**
     * Rounds dp to pixels: at density 2.0, 16 dp gives 32 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static void show(FrameLayout content, String name, String group) {
        View panelView = content.findViewWithTag(TAG);
        Panel panel = panelView instanceof Panel ? (Panel) panelView : null;
        if (panel == null) {
            panel = new Panel(content.getContext());
            // Width is computed only when the panel is created, falling back to the screen width
            // if the content is not laid out yet.
            int width = content.getWidth();
            if (width <= 0) width = content.getResources().getDisplayMetrics().widthPixels;
            // Clamped between 120 dp and 600 dp with 16 dp of margin on each side: a 1920 px width
            // at density 2.0 gives min(1200, max(240, 1856)) = 1200 px.
            int panelWidth = Math.min(dp(content.getContext(), 600), Math.max(dp(content.getContext(), 120),
                    width - dp(content.getContext(), 32)));
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(panelWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            layout.setMargins(dp(content.getContext(), 16), dp(content.getContext(), 16),
                    dp(content.getContext(), 16), 0);
            content.addView(panel, layout);
        }
        panel.title.setText(name == null ? "" : name);
        panel.group.setText(group == null ? "" : group);
        // A blank group line is removed from the layout instead of leaving an empty row.
        panel.group.setVisibility(group == null || group.trim().isEmpty() ? View.GONE : View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        // Raises the panel above any views added to the content after it.
        panel.bringToFront();
        panel.delayHide();
    }

    /** Keeps a visible panel on screen while keys are pressed. */
    public static void key(Activity activity, KeyEvent event) {
        // Only down and up events extend the display; other actions are ignored.
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return;
        View view = activity.getWindow().getDecorView().findViewWithTag(TAG);
        if (view instanceof Panel && view.getVisibility() == View.VISIBLE) ((Panel) view).delayHide();
    }

    static final class Panel extends LinearLayout {
        final TextView title;
        final TextView group;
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
            setFocusable(false);
            setClickable(false);
            // Neither the panel nor its children can take focus, so D-pad navigation never lands
            // on it.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xDD241D18);
            background.setCornerRadius(dp(context, 10));
            background.setStroke(dp(context, 1), 0xFF3A9BCA);
            setBackground(background);
            title = new TextView(context);
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(18);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            group = new TextView(context);
            group.setTextColor(0xFFFFFFFF);
            group.setTextSize(13);
            group.setMaxLines(1);
            group.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            second.topMargin = dp(context, 4);
            addView(group, second);
        }

        void delayHide() {
            // Removing the pending hide first restarts the timer instead of stacking it, so the
            // panel hides 2 s after the last call.
            handler.removeCallbacks(hide);
            handler.postDelayed(hide, 2000L);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Drops the pending hide so the handler no longer references the detached view.
            handler.removeCallbacksAndMessages(null);
            super.onDetachedFromWindow();
        }
    }
}
