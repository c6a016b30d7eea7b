/*
 * Restyles an activity's existing view tree at runtime using drawables built in code. apply gives
 * each direct child of the content root a gradient background, then walk recurses through the
 * tree, setting text colors, giving EditTexts a rounded panel with padding and Buttons a
 * state-list background, and each child is finally passed to ModernUi.backgroundView. All sizes go
 * from dp to pixels through the display density.
 */
package app.calveza.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.calveza.modern.ModernUi;

public final class OrangeTheme {
    private static int dp(Context context, int value) {
        // At density 2.0, 16 dp becomes 32 px; results are rounded to the nearest pixel.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable panel(Context context) {
        GradientDrawable background = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF182D3D, 0xFF0B141C}
        );
        background.setCornerRadius(dp(context, 16));
        background.setStroke(dp(context, 1), 0xFF3A9BCA);
        return background;
    }

    public static void button(Button button) {
        button.setTextColor(0xFFFFFFFF);
        StateListDrawable states = new StateListDrawable();

        int[] stateSet1 = {android.R.attr.state_pressed};
        int[] stateSet2 = {android.R.attr.state_focused};
        int[] stateSet3 = {android.R.attr.state_selected};
        int[] stateSet4 = {android.R.attr.state_activated};
        int[] stateSet5 = {};
        // StateListDrawable uses the first matching set, so the empty set, which matches every
        // state, must come last or it would hide the four highlighted states.
        int[][] stateSets = { stateSet1, stateSet2, stateSet3, stateSet4, stateSet5 };
        for (int i = 0; i < stateSets.length; i++) {
            GradientDrawable drawable = new GradientDrawable();
            // Indices 0 to 3 are the pressed, focused, selected and activated states, which share
            // one color and a 2 dp stroke; the default state gets another color and a 1 dp stroke.
            int color = i < 4 ? 0xFF24445A : 0xDD101C26;
            drawable.setColor(color);
            drawable.setCornerRadius(dp(button.getContext(), 12));
            drawable.setStroke(dp(button.getContext(), i < 4 ? 2 : 1), 0xFF3A9BCA);
            states.addState(stateSets[i], drawable);
        }
        button.setBackground(states);
    }

    private static void walk(View view) {
        // EditText and Button both extend TextView, so both get the text color here before their
        // own styling.
        if (view instanceof TextView) ((TextView) view).setTextColor(0xFFFFFFFF);
        if (view instanceof EditText) {
            ((EditText) view).setHintTextColor(0xFFD4E5F2);
            view.setBackground(panel(view.getContext()));
            view.setPadding(
                dp(view.getContext(), 14),
                dp(view.getContext(), 10),
                dp(view.getContext(), 14),
                dp(view.getContext(), 10)
            );
        } else if (view instanceof Button) {
            button((Button) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion covers nested layouts at any depth.
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i));
        }
    }

    public static void apply(Activity activity) {
        try {
            ViewGroup root = activity.findViewById(android.R.id.content);
            // A null content root leaves the activity untouched.
            if (root == null) return;
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                // Use dark slate gradient background
                child.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF101C26, 0xFF080D12}
                ));
                // The child gets its gradient first, and walk may then replace backgrounds on
                // EditText and Button descendants.
                walk(child);
                ModernUi.backgroundView(child);
            }
        } catch (Exception ignored) {
        }
    }
}
