/*
 * Turns D-pad left/right presses on the player screen into one accumulated seek for the main
 * panel's player view. It finds the player fragment, panel and view through reflection and keeps
 * per-view session state in a weak map. Each accepted key-down moves the target with SeekMath,
 * updates SeekOverlay and the time bar, and restarts a 600 ms main-thread commit timer. Key-up
 * commits at once, or drops the seek if the key was canceled. A commit seeks only if the panel's
 * channel and the view's player are unchanged, then lets SeekOverlay hide after its delay.
 */
package app.calveza.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Turns left/right key presses on the player time bar into one accumulated seek, applied after the
 * keys go quiet or on key-up. The fragment and panel members are reached by reflection by name.
 */
public final class SeekControl {
    /**
     * Weak keys let a player view that is gone be collected together with its seek state.
     */
    private static final WeakHashMap<View, State> states = new WeakHashMap<View, State>();

    /**
     * Seek session for one player view; player, panel and channel are held weakly so the map entry
     * does not keep them alive.
     */
    private static final class State {
        final Handler handler = new Handler(Looper.getMainLooper());
        WeakReference<Object> player;
        WeakReference<Object> panel;
        WeakReference<Object> channel;
        Runnable commit;
        /**
         * Clamped position at session start; target minus origin is the delta shown in the
         * overlay.
         */
        long origin;
        long target;
        /**
         * Time of the last accepted step, used for the 1200 ms idle check that starts a new
         * session.
         */
        long last;
        /**
         * Throttles key repeats to one step per 150 ms; reset to 0 on a new session so the first
         * repeat is never throttled.
         */
        long lastStep;
        /**
         * True while a target waits to be applied; both commit paths clear it, so the seek runs at
         * most once per session.
         */
        boolean pending;
    }

    /**
     * Reads only public fields, inherited ones included; a missing name throws and the caller's
     * catch handles it.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getField(name);
        return field.get(object);
    }

    private static Object call(Object object, String name) throws Exception {
        Method method = object.getClass().getMethod(name);
        return method.invoke(object);
    }

    /**
     * Removing the timer first and checking pending makes a second call, from the timer or from
     * key-up, a no-op.
     */
    private static void commit(View playerView, State state) {
        state.handler.removeCallbacks(state.commit);
        if (!state.pending) return;
        state.pending = false;
        Object player = state.player.get();
        Object panel = state.panel.get();
        // If either weak reference was cleared, no seek happens but the overlay is still released
        // below.
        if (player != null && panel != null) {
            try {
                // Only seek if the same channel and player are still attached to the player view.
                if (field(panel, "channel") == state.channel.get() && call(playerView, "getPlayer") == player) {
                    ((Player) player).seekTo(state.target);
                }
            } catch (Exception ex) {
                Log.w("SeekControl", "Seek unavailable", ex);
            }
        }
        SeekOverlay.release(playerView);
    }

    /**
     * Returns true only when the event was consumed; any failed precondition leaves the key to
     * normal handling.
     */
    public static boolean remote(Activity activity, KeyEvent event) {
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return false;
        try {
            Method getSupportFragmentManager = activity.getClass().getMethod("getSupportFragmentManager");
            Object manager = getSupportFragmentManager.invoke(activity);
            Method findFragmentByTag = manager.getClass().getMethod("findFragmentByTag", String.class);
            Object fragment = findFragmentByTag.invoke(manager, "PlayerFragment");
            if (fragment == null || !((Boolean) call(fragment, "isVisible")).booleanValue()) return false;
            Object multiView = field(fragment, "multiView");
            Object mode = call(multiView, "getCurrentLayoutMode");
            Field normalView = mode.getClass().getField("NORMAL_VIEW");
            // The layout mode is compared by identity with the NORMAL_VIEW constant read from its
            // own class.
            if (mode != normalView.get(null)) return false;
            View channelList = (View) field(fragment, "containerLayout");
            // Seeking is only taken over while the channel list is hidden.
            if (channelList == null || channelList.getVisibility() != View.GONE) return false;
            Object panel = field(fragment, "mainPanel");
            if (panel == null) return false;
            View playerView = (View) field(panel, "playerView");
            if (playerView == null) return false;
            State state = states.get(playerView);
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // A key-up with no pending seek is not consumed.
                if (state == null || !state.pending) return false;
                // A canceled key drops the accumulated target without seeking.
                if (event.isCanceled()) {
                    state.pending = false;
                    state.handler.removeCallbacks(state.commit);
                    SeekOverlay.release(playerView);
                } else {
                    commit(playerView, state);
                }
                return true;
            }
            boolean controllerShown = ((Boolean) call(playerView, "isControllerFullyVisible")).booleanValue();
            View focus = activity.getCurrentFocus();
            // With the controller hidden any focus qualifies; with it fully shown, only a focused
            // DefaultTimeBar does.
            boolean timeFocused = !controllerShown || (focus != null && focus.getClass().getName().equals("androidx.media3.ui.DefaultTimeBar"));
            if (!timeFocused) return false;
            // The key is left unhandled unless the static valid() of the Access class in the app's
            // package returns true.
            if (!((Boolean) Class.forName(activity.getPackageName() + ".access.Access").getMethod("valid").invoke(null)).booleanValue()) {
                return false;
            }
            Player player = (Player) call(playerView, "getPlayer");
            if (player == null) return false;
            if (!player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) return false;
            if (!player.isCurrentMediaItemSeekable() || player.isCurrentMediaItemLive()) return false;
            long duration = player.getDuration();
            // An unknown duration from the player is negative, so it is rejected here along with
            // zero.
            if (duration <= 0L) return false;
            long now = SystemClock.elapsedRealtime();
            long position = player.getCurrentPosition();
            Object channel = field(panel, "channel");
            if (state == null) {
                state = new State();
                states.put(playerView, state);
            }
            // Start a new seek session when the player or channel changed, or after a pause between key presses.
            if (state.player == null || state.player.get() != player || state.channel.get() != channel || (event.getRepeatCount() == 0 && now - state.last > 1200L)) {
                if (state.commit != null) state.handler.removeCallbacks(state.commit);
                // The start position is clamped into the media; for example, position 70000 with
                // duration 60000 gives origin 60000.
                state.origin = Math.max(0L, Math.min(position, duration));
                state.target = state.origin;
                state.pending = false;
                state.lastStep = 0L;
            }
            // A repeat arriving sooner is consumed but ignored; for example, a repeat 100 ms after
            // the last step changes nothing.
            if (event.getRepeatCount() > 0 && now - state.lastStep < 150L) return true;
            state.player = new WeakReference<Object>(player);
            state.panel = new WeakReference<Object>(panel);
            state.channel = new WeakReference<Object>(channel);
            // Unlike timeFocused, this needs the controller shown, so a hidden controller always
            // uses the short step.
            boolean timeFocusedForStep = controllerShown && focus != null && focus.getClass().getName().equals("androidx.media3.ui.DefaultTimeBar");
            // The step is 60 s only when the controller is shown and a DefaultTimeBar has focus, and 15 s
            // otherwise. Example: target 50 s in a 60 s clip, right → 60 s.
            state.target = SeekMath.next(state.target, key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, duration, timeFocusedForStep ? 60000L : SeekMath.STEP);
            state.last = now;
            state.lastStep = now;
            state.pending = true;
            // Rescheduling means the commit fires 600 ms after the last step, not the first.
            if (state.commit != null) state.handler.removeCallbacks(state.commit);
            // The runnable holds the player view only weakly, so a pending timer does not keep it alive.
            final WeakReference<View> reference = new WeakReference<View>(playerView);
            final State committed = state;
            state.commit = new Runnable() { public void run() {
                View v = reference.get();
                if (v != null) commit(v, committed);
            } };
            state.handler.postDelayed(state.commit, 600L);
            SeekOverlay.showDelta(playerView, state.target, duration, state.target - state.origin);
            // The time bar is looked up by resource name in the app's package and is moved to
            // preview the target without seeking.
            int progressId = playerView.getResources().getIdentifier("exo_progress", "id", activity.getPackageName());
            View progress = playerView.findViewById(progressId);
            if (progress != null) {
                try {
                    progress.getClass().getMethod("setPosition", Long.TYPE).invoke(progress, state.target);
                } catch (Exception ignored) {
                }
            }
            return true;
        } catch (Exception ex) {
            Log.w("SeekControl", "Cannot handle seek key", ex);
            return false;
        }
    }
}
