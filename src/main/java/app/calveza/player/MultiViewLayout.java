/*
 * Arranges up to four PlayerView panels and one instruction TextView inside a single ViewGroup,
 * placed according to the current ViewMode and an optional enlarged panel. onMeasure and onLayout
 * compute the same geometry from the same fields, so any change to one arrangement has to be made
 * in both. Panel indices count only PlayerView children and skip the instruction view, which is
 * the first child. A focused index is kept in step with clicks, focus changes, controller
 * visibility and long presses through listeners attached in addPlayerView. dispatchDraw frames
 * that panel with a white stroke on top of the children. Adding or removing a panel re-derives the
 * mode from the new panel count.
 */
package app.calveza.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;

import app.calveza.R;
import app.calveza.player2.FocusChangeListener;
import app.calveza.player2.PanelLongClickListener;
import app.calveza.player2.ViewMode;

/**
 * Mini layout for multiview player
 */
public class MultiViewLayout extends ViewGroup {
    /**
     * Index used as the starting value for panel focus.
     */
    public static final int INITIAL_FOCUS_INDEX = 0; // Index ditetapkan pada khoảng 0
    /**
     * Gap in pixels between neighbouring panels, used by every split arrangement.
     */
    public int panelPadding = 8; // Padding 8px đảm bảo có khoảng cách giữa các panel
    @Nullable public FocusChangeListener focusChangeListener;
    /**
     * Stroke paint for the focus border, configured once in the constructor and reused on every
     * draw.
     */
    public final Paint focusPaint;
    public boolean focusEnabled = true;
    /**
     * Wall-clock milliseconds of the last OK, Enter or D-pad key seen by onKeyDown.
     */
    public long lastKeyTime = 0;
    /**
     * Wall-clock milliseconds of the last time a panel gained view focus.
     */
    public long lastFocusTime = 0;
    /**
     * Index among PlayerView children only, not among all children; setFocusedPlayer keeps it
     * within the current panel count.
     */
    public int focusedPlayerIndex = 0;
    public ViewMode layoutMode = ViewMode.NORMAL_VIEW;
    /**
     * A value of -1 means no enlarged panel; measure and layout fall back to the even split for
     * any value outside 0 to panel count minus one.
     */
    public int enlargedPanelIndex = -1; // this could use with layoutMode = maximize & minimize
    public final TextView instructionView;
    public boolean showInstruction = true;
    @Nullable public PanelLongClickListener panelLongClickListener;

    public MultiViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips its own drawing by default; turning that off lets the focus border be
        // painted.
        setWillNotDraw(false);

        focusPaint = new Paint();
        focusPaint.setColor(Color.WHITE);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(6f);
        focusPaint.setAntiAlias(true);

        // Create and add instruction view with styling
        instructionView = new TextView(context);

        // Default instruction text; can be replaced through setInstructionText().
        instructionView.setText("\u1ea4n gi\u1eef v\u00e0o m\u00e0n h\u00ecnh (ho\u1eb7c \u1ea5n gi\u1eef ph\u00edm OK) \u0111\u1ec3 hi\u1ec7n c\u00e1c tu\u1ef3 ch\u1ecdn trong ch\u1ebf \u0111\u1ed9 \u0110a m\u00e0n h\u00ecnh");
        // The text is white with a black shadow so that it stays readable over both dark and
        // bright video.
        instructionView.setTextColor(Color.WHITE);
        instructionView.setTextSize(14); // 14sp
        instructionView.setAlpha(0.8f);
        instructionView.setShadowLayer(2, 1, 1, Color.BLACK);
        instructionView.setGravity(Gravity.CENTER);
        // Added before any panel, so it sits at child index 0 and the panel lookups must skip it.
        addView(instructionView);
    }

    /**
     * Calls super first so the children are drawn and the border lands on top of them. The border
     * appears only in multi-panel modes, with focus enabled and a valid index.
     */
    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (layoutMode == ViewMode.NORMAL_VIEW || !focusEnabled || focusedPlayerIndex < 0)
            return;

        // May be null when the focused index is past the current number of panels.
        PlayerView focusedPlayer = getPlayerView(focusedPlayerIndex);
        if (focusedPlayer != null) {
            Rect targetRect = null;

            // Frame the surface view if the PlayerView contains one
            View surfaceView = focusedPlayer.findViewById(R.id.surface_view);

            // Window positions take in every parent between the surface and this layout, such as
            // a letterboxed content frame, and give the space the dispatchDraw canvas uses.
            if (surfaceView != null) {
                // Both locations are in window coordinates; subtracting this layout's own location
                // converts them into the canvas space used here.
                int[] surfaceLocation = new int[2];
                surfaceView.getLocationInWindow(surfaceLocation);
                int[] layoutLocation = new int[2];
                getLocationInWindow(layoutLocation);
                
                // Tính toán vị trí surface trong toạ độ của MultiViewLayout
                int left = surfaceLocation[0] - layoutLocation[0];
                // Example: surface at window y 300 and layout at window y 100 give a top of 200 in
                // this layout.
                int top = surfaceLocation[1] - layoutLocation[1];
                int right = left + surfaceView.getWidth();
                int bottom = top + surfaceView.getHeight();

                targetRect = new Rect(left, top, right, bottom);
            }

            // Fallback: vẽ viền quanh toàn bộ PlayerView nếu không tìm thấy surface view
            if (targetRect == null) {
                // A PlayerView is a direct child, so its left, top, right and bottom are already
                // in this layout's coordinates.
                targetRect = new Rect(
                        focusedPlayer.getLeft(),
                        focusedPlayer.getTop(),
                        focusedPlayer.getRight(),
                        focusedPlayer.getBottom()
                );
            }

            // A 6px stroke is centred on the rectangle's edge, so about half of it falls inside
            // the panel.
            canvas.drawRect(targetRect, focusPaint);
        }
    }

    /**
     * Count PlayerView children
     */
    public int getPlayerViewCount() {
        // A linear scan over all children, called from measure, layout and focus checks; the
        // instruction view is never counted.
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof PlayerView) {
                count++;
            }
        }
        return count;
    }

    public ViewMode getCurrentLayoutMode() {
        return layoutMode;
    }

    /**
     * Appends the panel after every existing child, wires its input listeners, and in a
     * multi-panel mode picks the mode that matches the new count.
     */
    public final void addPlayerView(PlayerView playerView) {
        // The instruction view is the first child; player views are appended after it
        // so they are always drawn above the instruction view
        addView(playerView, getChildCount());
        // Focusable in touch mode as well, so D-pad navigation and taps can both move view focus
        // onto the panel.
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);
        // Showing the playback controls on a panel also makes that panel the focused one, but only
        // in a multi-panel mode.
        playerView.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) visibility -> {
                    if (visibility == VISIBLE && layoutMode != ViewMode.NORMAL_VIEW) setFocusedPlayer(indexOfPlayerView(playerView));
                }
        );
        // The index is looked up when the event fires rather than captured now, so it stays
        // correct after earlier panels are removed.
        playerView.setOnClickListener(
                v -> { if (layoutMode != ViewMode.NORMAL_VIEW) setFocusedPlayer(indexOfPlayerView(v)); }
        );
        // Focus is taken by index on every gain of view focus, in any mode, and the time is
        // recorded first.
        playerView.setOnFocusChangeListener(
                (v, hasFocus) -> {
                    if (hasFocus) {
                        lastFocusTime = System.currentTimeMillis();
                        setFocusedPlayer(indexOfPlayerView(v));
                    }
                }
        );
        // Returning false in NORMAL_VIEW, or when no menu listener is set, lets the view's default
        // long-click handling run.
        playerView.setOnLongClickListener(
                v -> {
                    // Opens the panel menu for the long-pressed panel after moving focus onto it.
                    if (layoutMode == ViewMode.NORMAL_VIEW || panelLongClickListener == null) return false;
                    setFocusedPlayer(indexOfPlayerView(v));
                    panelLongClickListener.showScreenMenu(indexOfPlayerView(v));
                    return true;
                }
        );
        // Counts of 1 to 4 map to SINGLE, DUAL, TRIPLE and QUAD; a fifth panel matches no case and
        // leaves the mode unchanged.
        if (layoutMode != ViewMode.NORMAL_VIEW) {
            int newViewCount = getPlayerViewCount();
            switch (newViewCount) {
                case 1:
                    setLayoutMode(ViewMode.SINGLE_VIEW);
                    break;
                case 2:
                    setLayoutMode(ViewMode.DUAL_VIEW);
                    break;
                case 3:
                    setLayoutMode(ViewMode.TRIPLE_VIEW);
                    break;
                case 4:
                    setLayoutMode(ViewMode.QUAD_VIEW);
                    break;
            }
        }
    }

    /**
     * Records key times for OK, Enter and the D-pad. A long press of OK or Enter opens the menu
     * for the focused panel and consumes the key; everything else goes to the default handling.
     */
    @Override
    public final boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
            lastKeyTime = System.currentTimeMillis();
            // isLongPress is set on the repeat event the framework sends once the key has been
            // held long enough.
            if (event.isLongPress() && panelLongClickListener != null) {
                panelLongClickListener.showScreenMenu(focusedPlayerIndex);
                return true;
            }
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            lastKeyTime = System.currentTimeMillis();
        }
        // Short presses are not consumed here, so a focused PlayerView still receives the click.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Remove player view
     */
    public final void removePlayerView(PlayerView playerView) {
        // After removal, later panels shift down by one index, so the mode and focus are
        // recomputed from the new count.
        removeView(playerView);
        int newCount = getPlayerViewCount();
        // Leaving zero or one panel switches to SINGLE_VIEW. Leaving four keeps the current mode.
        // A focus past the last panel moves to the new last panel.
        if (layoutMode != ViewMode.NORMAL_VIEW) {
            switch (newCount) {
                case 0:
                case 1:
                    setLayoutMode(ViewMode.SINGLE_VIEW);
                    break;
                case 2:
                    setLayoutMode(ViewMode.DUAL_VIEW);
                    break;
                case 3:
                    setLayoutMode(ViewMode.TRIPLE_VIEW);
                    break;
            }
        }
        // Example: focus on index 2 and two panels left moves focus to 1. With no panels left, the
        // call asks for -1, which setFocusedPlayer ignores.
        if (focusedPlayerIndex >= newCount) setFocusedPlayer(newCount - 1);
    }

    /**
     * Get PlayerView at index
     */
    @Nullable
    public final PlayerView getPlayerView(int index) {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PlayerView) {
                if (count == index) {
                    return (PlayerView) child;
                }
                count++;
            }
        }
        return null;
    }

    /**
     * Get index of the given view among the PlayerView children, or -1
     */
    public final int indexOfPlayerView(View view) {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PlayerView) {
                if (child == view) {
                    return count;
                }
                count++;
            }
        }
        return -1;
    }

    @Nullable
    public PlayerView getPrimaryPlayerView() {
        return getPlayerView(0);
    }

    /**
     * Set layout mode and trigger re-layout
     */
    public void setLayoutMode(ViewMode mode) {
        // Setting the same mode again does nothing, so no relayout happens.
        if (layoutMode != mode) {
            layoutMode = mode;
            // Reset focus and enlarged panel index when leaving the multi-panel modes
            if (mode == ViewMode.NORMAL_VIEW || mode == ViewMode.SINGLE_VIEW) {
                // Has no effect and sends no listener call when focus is already 0 or there are no
                // panels.
                setFocusedPlayer(0);
                enlargedPanelIndex = -1;
            }
            requestLayout();
        }
    }


    /**
     * Set enlarged panel for maximize/minimize modes
     */
    public void setEnlargeIndex(int index) {
        // The index is stored without a range check; out-of-range values simply make measure and
        // layout use the default split.
        if (layoutMode == ViewMode.NORMAL_VIEW || layoutMode == ViewMode.SINGLE_VIEW) {
            return; // Only applies to maximize/minimize modes
        }
        
        // Clears nothing else, so the enlarged panel persists until another call or a switch to
        // NORMAL_VIEW or SINGLE_VIEW.
        this.enlargedPanelIndex = index;
        requestLayout();
    }

    /**
     * Get current enlarged panel index
     */
    public int getEnlargedPanelIndex() {
        return enlargedPanelIndex;
    }

    public void setInstructionText(String text) {
        if (instructionView != null) {
            instructionView.setText(text);
        }
    }


    public void setFocusEnabled(boolean enabled) {
        this.focusEnabled = enabled;
    }

    public void setPanelPadding(int padding) {
        this.panelPadding = padding;
        // SINGLE_VIEW never uses the padding, so a relayout is skipped there.
        if (layoutMode != ViewMode.SINGLE_VIEW) {
            requestLayout();
        }
    }

    /**
     * Moves focus, redraws the border and tells the listener.
     */
    public void setFocusedPlayer(int index) {
        // Rejects -1 from indexOfPlayerView, any index past the last panel, and the index that is
        // already focused, so the listener fires only on a real change.
        if (index >= 0 && index < getPlayerViewCount() && focusedPlayerIndex != index) {
            focusedPlayerIndex = index;
            // Only a redraw is needed; the border position is computed in dispatchDraw.
            invalidate();
            if (focusChangeListener != null) {
                focusChangeListener.onFocusedPlayerChanged(index);
            }
        }
    }

    public int getFocusedPlayerIndex() {
        return focusedPlayerIndex;
    }

    public void setOnFocusChangeListener(FocusChangeListener listener) {
        this.focusChangeListener = listener;
    }

    public void setOnPanelLongClickListener(PanelLongClickListener listener) {
        this.panelLongClickListener = listener;
    }

    /**
     * Show or hide instruction text
     * @param show true to show instruction, false to hide
     */
    public void setShowInstructionText(boolean show) {
        showInstruction = show;
        if (instructionView != null) {
            // Only show in SINGLE_VIEW mode and if explicitly requested
            instructionView.setVisibility(show && layoutMode == ViewMode.SINGLE_VIEW ? VISIBLE : GONE);
        }
        // A relayout is requested because onLayout also reapplies the instruction view's
        // visibility from the same flag.
        requestLayout();
    }

    /**
     * Measures each panel to an exact size for the current arrangement; onLayout repeats the same
     * arithmetic to place them.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used, whatever the spec mode, and the layout always reports
        // exactly that size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int childCount = getPlayerViewCount();
        // With no panels, only the instruction text is measured, capped at the full area.
        if (childCount == 0 ) {
            if (instructionView != null) {
                int instructionWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
                int instructionHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
                measureChild(instructionView, instructionWidthSpec, instructionHeightSpec);
            }
            setMeasuredDimension(width, height);
            return;
        }

        int panelWidth, panelHeight;

        // Only panels 0 to 3 are ever measured. In NORMAL_VIEW and SINGLE_VIEW only panel 0 is
        // measured.
        switch (layoutMode) {
            case NORMAL_VIEW:
                PlayerView fullPlayer = getPlayerView(0);
                if (fullPlayer != null) {
                    int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    fullPlayer.measure(widthSpec, heightSpec);
                }
                break;
                
            case SINGLE_VIEW:
                PlayerView singlePlayer = getPlayerView(0);
                if (singlePlayer != null) {
                    // Scale down the panel so that instruction text can be displayed
                    // Use 80% of width and height to leave space for instruction text
                    int scaledWidth = (int) (width * 0.8f);
                    // Example: 1920x1080 gives a 1536x864 panel, leaving a 10% margin on each side
                    // for the text.
                    int scaledHeight = (int) (height * 0.8f);
                    int widthSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
                    singlePlayer.measure(widthSpec, heightSpec);
                }
                break;
                
            case DUAL_VIEW:
                // The range check doubles as the "no enlarged panel" test, because -1 fails it.
                if (enlargedPanelIndex >= 0 && enlargedPanelIndex < 2) {
                    // Enlarged layout: one big on top (70%), other small on bottom (30%)
                    int enlargedHeight = (int) (height * 0.7f);
                    // Example: height 1080 and padding 8 give an enlarged height of 756 and a
                    // small height of 316.
                    int smallHeight = height - enlargedHeight - panelPadding;
                    
                    PlayerView enlargedPlayer = getPlayerView(enlargedPanelIndex);
                    PlayerView smallPlayer = getPlayerView(enlargedPanelIndex == 0 ? 1 : 0);
                    
                    if (enlargedPlayer != null) {
                        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        int heightSpec = MeasureSpec.makeMeasureSpec(enlargedHeight, MeasureSpec.EXACTLY);
                        enlargedPlayer.measure(widthSpec, heightSpec);
                    }
                    if (smallPlayer != null) {
                        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        int heightSpec = MeasureSpec.makeMeasureSpec(smallHeight, MeasureSpec.EXACTLY);
                        smallPlayer.measure(widthSpec, heightSpec);
                    }
                } else {
                    // Vertical split
                    panelWidth = (width - panelPadding) / 2;
                    // Example: width 1920 and padding 8 give two panels 956 wide; integer division
                    // can leave one pixel unused.
                    int widthSpec = MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    for (int i = 0; i < 2; i++) {
                        PlayerView playerView = getPlayerView(i);
                        if (playerView != null) {
                            playerView.measure(widthSpec, heightSpec);
                        }
                    }
                }
                break;
                
            case TRIPLE_VIEW:
                // In the enlarged case both remaining panels share the bottom row, each half the
                // width.
                if (enlargedPanelIndex >= 0 && enlargedPanelIndex < 3) {
                    // Enlarged layout: one big on top (70%), two small on bottom (30%)
                    int enlargedHeight = (int) (height * 0.7f);
                    int smallHeight = height - enlargedHeight - panelPadding;
                    // Example: (1920 - 8) / 2 gives 956 for each bottom panel.
                    panelWidth = (width - panelPadding) / 2;
                    
                    PlayerView enlargedPlayer = getPlayerView(enlargedPanelIndex);
                    if (enlargedPlayer != null) {
                        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        int heightSpec = MeasureSpec.makeMeasureSpec(enlargedHeight, MeasureSpec.EXACTLY);
                        enlargedPlayer.measure(widthSpec, heightSpec);
                    }
                    
                    int widthSpec = MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(smallHeight, MeasureSpec.EXACTLY);
                    // The loop skips the enlarged index, so that panel keeps the full-width size
                    // measured above.
                    for (int i = 0; i < 3; i++) {
                        if (i != enlargedPanelIndex) {
                            PlayerView playerView = getPlayerView(i);
                            if (playerView != null) {
                                playerView.measure(widthSpec, heightSpec);
                            }
                        }
                    }
                } else {
                    // Default layout: two panels on top, one below
                    panelWidth = (width - panelPadding) / 2;
                    // All three panels get the same quarter-screen size; the third is centred on
                    // the second row in onLayout.
                    panelHeight = (height - panelPadding) / 2;
                    int widthSpec = MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(panelHeight, MeasureSpec.EXACTLY);
                    // Panel 1, 2 on top
                    for (int i = 0; i < 2; i++) {
                        PlayerView playerView = getPlayerView(i);
                        if (playerView != null) {
                            playerView.measure(widthSpec, heightSpec);
                        }
                    }
                    // Panel 3 at bottom center
                    PlayerView playerView = getPlayerView(2);
                    // Measured with the same specs as the top row, so all three panels are the
                    // same size.
                    if (playerView != null) {
                        playerView.measure(widthSpec, heightSpec);
                    }
                }
                break;
                
            case QUAD_VIEW:
                // With four panels, the three that are not enlarged share the bottom row.
                if (enlargedPanelIndex >= 0 && enlargedPanelIndex < 4) {
                    // Enlarged layout: one big on top (70%), three small on bottom (30%)
                    int enlargedHeight = (int) (height * 0.7f);
                    int smallHeight = height - enlargedHeight - panelPadding;
                    // Two gaps separate three panels. Example: (1920 - 16) / 3 gives 634.
                    panelWidth = (width - panelPadding * 2) / 3; // 3 small panels with padding between
                    
                    PlayerView enlargedPlayer = getPlayerView(enlargedPanelIndex);
                    if (enlargedPlayer != null) {
                        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                        int heightSpec = MeasureSpec.makeMeasureSpec(enlargedHeight, MeasureSpec.EXACTLY);
                        enlargedPlayer.measure(widthSpec, heightSpec);
                    }
                    
                    int widthSpec = MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(smallHeight, MeasureSpec.EXACTLY);
                    // Each non-enlarged panel gets the same bottom-row size.
                    for (int i = 0; i < 4; i++) {
                        if (i != enlargedPanelIndex) {
                            PlayerView playerView = getPlayerView(i);
                            if (playerView != null) {
                                playerView.measure(widthSpec, heightSpec);
                            }
                        }
                    }
                } else {
                    // Default 2x2 layout
                    int widthSpec = MeasureSpec.makeMeasureSpec((width - panelPadding) / 2, MeasureSpec.EXACTLY);
                    // Example: 1920x1080 with padding 8 gives four 956x536 cells.
                    int heightSpec = MeasureSpec.makeMeasureSpec((height - panelPadding) / 2, MeasureSpec.EXACTLY);
                    for (int i = 0; i < 4; i++) {
                        PlayerView playerView = getPlayerView(i);
                        if (playerView != null) {
                            playerView.measure(widthSpec, heightSpec);
                        }
                    }
                }
                break;
        }
        
        // Measure instruction view - ensure it's always measured if it exists
        if (instructionView != null) {
            // Measured in every mode, because onLayout reads its measured size to place the single
            // panel and the text.
            int instructionWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int instructionHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            measureChild(instructionView, instructionWidthSpec, instructionHeightSpec);
        }
        
        // The layout always takes exactly the size it was offered.
        setMeasuredDimension(width, height);
    }

    /**
     * Places each panel at the position matching the size measured in onMeasure, then places and
     * shows or hides the instruction text.
     */
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Only PlayerView children are counted; the instruction view does not count here.
        int childCount = getPlayerViewCount();

        // With no panels the method returns before the instruction view is placed or its
        // visibility updated.
        if (childCount == 0) {
            return;
        }
        int panelWidth, panelHeight;

        switch (layoutMode) {
            case NORMAL_VIEW:
                PlayerView fullPlayer = getPlayerView(0);
                if (fullPlayer != null) {
                    fullPlayer.layout(0, 0, width, height);
                }
                break;

            case SINGLE_VIEW:
                PlayerView singlePlayer = getPlayerView(0);
                if (singlePlayer != null) {
                    // Center the single player with scaled size
                    int scaledWidth = (int) (width * 0.8f);
                    // The same 80% scaling as onMeasure, so the layout bounds match the measured
                    // size.
                    int scaledHeight = (int) (height * 0.8f);
                    // Example: (1920 - 1536) / 2 gives a left of 192, and the top starts at 108
                    // before the shift.
                    int left = (width - scaledWidth) / 2;
                    // Adjust top to make room for instruction text at bottom
                    int top = (height - scaledHeight) / 2;
                    // Shift up by half the instruction text height
                    if (instructionView != null) {
                        int textHeight = instructionView.getMeasuredHeight();
                        // Example: a 40px-tall text moves the panel up by 20, so the panel's top
                        // goes from 108 to 88.
                        top = top - (textHeight / 2);
                    }
                    singlePlayer.layout(
                        left, 
                        top, 
                        left + scaledWidth, 
                        top + scaledHeight
                    );
                }
                break;

            case DUAL_VIEW:
                if (enlargedPanelIndex >= 0 && enlargedPanelIndex < 2) {
                    // Enlarged layout: one big on top (70%), other small on bottom (30%)
                    int enlargedHeight = (int) (height * 0.7f);
                    int smallHeight = height - enlargedHeight - panelPadding;
                    
                    PlayerView enlargedPlayer = getPlayerView(enlargedPanelIndex);
                    PlayerView smallPlayer = getPlayerView(enlargedPanelIndex == 0 ? 1 : 0);
                    
                    if (enlargedPlayer != null) {
                        enlargedPlayer.layout(0, 0, width, enlargedHeight);
                    }
                    if (smallPlayer != null) {
                        // Example: with heights 756 and 316 and padding 8, the small panel spans
                        // 764 to 1080.
                        smallPlayer.layout(0, enlargedHeight + panelPadding, width, enlargedHeight + panelPadding + smallHeight);
                    }
                } else {
                    // Vertical split with padding
                    panelWidth = (width - panelPadding) / 2;
                    // Only panels 0 and 1 are placed; panel 0 is on the left.
                    PlayerView leftPlayer = getPlayerView(0);
                    PlayerView rightPlayer = getPlayerView(1);
                    
                    if (leftPlayer != null) {
                        leftPlayer.layout(0, 0, panelWidth, height);
                    }
                    if (rightPlayer != null) {
                        // Example: the right panel spans 964 to 1920, one padding to the right of
                        // the left panel.
                        rightPlayer.layout(panelWidth + panelPadding, 0, panelWidth + panelPadding + panelWidth, height);
                    }
                }
                break;
                
            case TRIPLE_VIEW:
                if (enlargedPanelIndex >= 0 && enlargedPanelIndex < 3) {
                    // Enlarged layout: one big on top (70%), two small on bottom (30%)
                    int enlargedHeight = (int) (height * 0.7f);
                    int smallHeight = height - enlargedHeight - panelPadding;
                    panelWidth = (width - panelPadding) / 2;
                    
                    PlayerView enlargedPlayer = getPlayerView(enlargedPanelIndex);
                    if (enlargedPlayer != null) {
                        enlargedPlayer.layout(0, 0, width, enlargedHeight);
                    }
                    
                    // Layout smaller panels at bottom (skip the enlarged one)
                    int bottomIndex = 0;
                    // bottomIndex counts slots on the bottom row only, so the enlarged panel
                    // leaves no gap in that row.
                    for (int i = 0; i < 3; i++) {
                        if (i != enlargedPanelIndex) {
                            PlayerView playerView = getPlayerView(i);
                            if (playerView != null) {
                                // Example: with panelWidth 956 and padding 8, the slot lefts are 0
                                // and 964.
                                int left = bottomIndex * (panelWidth + panelPadding);
                                playerView.layout(left, enlargedHeight + panelPadding, left + panelWidth, enlargedHeight + panelPadding + smallHeight);
                                bottomIndex++;
                            }
                        }
                    }
                } else {
                    // Default layout: two panels on top, one below
                    panelWidth = (width - panelPadding) / 2;
                    // Example: (1080 - 8) / 2 gives 536, so the second row starts at 544.
                    panelHeight = (height - panelPadding) / 2;
                    // Panel 1, 2 on top
                    PlayerView player0 = getPlayerView(0);
                    PlayerView player1 = getPlayerView(1);
                    if (player0 != null) {
                        player0.layout(0, 0, panelWidth, panelHeight);
                    }
                    if (player1 != null) {
                        player1.layout(panelWidth + panelPadding, 0, panelWidth + panelPadding + panelWidth, panelHeight);
                    }
                    // Panel 3 at bottom center
                    PlayerView player2 = getPlayerView(2);
                    if (player2 != null) {
                        // Example: (1920 - 956) / 2 gives 482, which centres the third panel
                        // horizontally.
                        int left = (width - panelWidth) / 2;
                        int top = panelHeight + panelPadding;
                        player2.layout(left, top, left + panelWidth, top + panelHeight);
                    }
                }
                break;
                
            case QUAD_VIEW:
                if (enlargedPanelIndex >= 0 && enlargedPanelIndex < 4) {
                    // Enlarged layout: one big on top (70%), three small on bottom (30%)
                    int enlargedHeight = (int) (height * 0.7f);
                    int smallHeight = height - enlargedHeight - panelPadding;
                    // The same three-column width as onMeasure; the slot lefts are 0, 642 and
                    // 1284, so the last slot ends at 1918.
                    panelWidth = (width - panelPadding * 2) / 3; // 3 small panels with padding between
                    
                    PlayerView enlargedPlayer = getPlayerView(enlargedPanelIndex);
                    if (enlargedPlayer != null) {
                        enlargedPlayer.layout(0, 0, width, enlargedHeight);
                    }
                    
                    // Layout smaller panels at bottom (skip the enlarged one)
                    int bottomIndex = 0;
                    for (int i = 0; i < 4; i++) {
                        if (i != enlargedPanelIndex) {
                            PlayerView playerView = getPlayerView(i);
                            if (playerView != null) {
                                // Slots fill left to right in panel order, skipping the enlarged
                                // index.
                                int left = bottomIndex * (panelWidth + panelPadding);
                                playerView.layout(left, enlargedHeight + panelPadding, left + panelWidth, enlargedHeight + panelPadding + smallHeight);
                                bottomIndex++;
                            }
                        }
                    }
                } else {
                    // Default 2x2 layout
                    panelWidth = (width - panelPadding) / 2;
                    // Panels fill row by row: 0 top-left, 1 top-right, 2 bottom-left, 3
                    // bottom-right.
                    panelHeight = (height - panelPadding) / 2;
                    for (int i = 0; i < 4; i++) {
                        PlayerView playerView = getPlayerView(i);
                        if (playerView != null) {
                            // Example: i = 3 gives row 1, col 1, so the panel's top-left corner is
                            // at 964, 544 for a 1920x1080 area.
                            int row = i / 2;
                            int col = i % 2;
                            int left = col * (panelWidth + panelPadding);
                            int top = row * (panelHeight + panelPadding);
                            playerView.layout(left, top, left + panelWidth, top + panelHeight);
                        }
                    }
                }
                break;
        }
        
        // Layout instruction view below the scaled player in SINGLE_VIEW mode
        if (instructionView != null) {
            if (layoutMode == ViewMode.SINGLE_VIEW) {
                // Place instruction text below the player with some padding
                int textWidth = instructionView.getMeasuredWidth();
                int textHeight = instructionView.getMeasuredHeight();
                // Example: height 1080 gives (1080 + 864) / 2 + 20 = 992, which is 20px below the
                // unshifted bottom of the panel. The upward shift of the panel itself is not
                // included.
                int textTop = (height + (int)(height * 0.8f)) / 2 + 20; // Below the player
                int textLeft = (width - textWidth) / 2;
                instructionView.layout(
                    textLeft,
                    textTop,
                    textLeft + textWidth,
                    textTop + textHeight
                );
            }
            // Reapplied on every layout, so the text shows only in SINGLE_VIEW with the flag set,
            // whichever of the two changed.
            instructionView.setVisibility(layoutMode == ViewMode.SINGLE_VIEW && showInstruction ? VISIBLE : GONE);
        }
    }

    /**
     * Drops the menu listener on detach, so long presses do nothing until a new listener is set.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        panelLongClickListener = null;
    }
}
