/*
 * Chooses decoder and video-quality settings for extra multiview panels. prepare reads the owner's
 * public extraPanels list by reflection and stores an extension-renderer mode in a ThreadLocal.
 * configureFactory then consumes that mode when setting up a renderers factory, so both calls must
 * run on the same thread and in that order. configure caps a panel's video track selection while
 * extra panels exist and keeps its previous parameters in a weak map. restore puts those saved
 * parameters back.
 */
package app.calveza.player;

import android.util.Log;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import app.calveza.player2.ChannelPlayer;

import java.util.ArrayList;
import java.util.WeakHashMap;

public final class MultiViewPolicy {
    /**
     * One pending mode per thread, set by prepare and cleared by consumeMode.
     */
    private static final ThreadLocal<Integer> nextMode = new ThreadLocal<>();
    /**
     * Weak keys let a panel be collected even if restore is never called for it.
     */
    private static final WeakHashMap<Object, Object> original = new WeakHashMap<>();

    // Extension renderer mode: 2 prefers extension (software) decoders, 1 only enables them
    public static int modeForExtraCount(int extraCount) {
        // Example: no extra panels gives 1; one or more gives 2.
        return extraCount >= 1 ? 2 : 1;
    }

    public static void prepare(Object owner) {
        try {
            // Reflection on a public field; a missing field, a wrong type or a null owner all end
            // up in the catch below.
            ArrayList<?> players = (ArrayList<?>) owner.getClass().getField("extraPanels").get(owner);
            nextMode.set(modeForExtraCount(players.size()));
        } catch (Exception error) {
            // Clears any stale value, so the next consumeMode falls back to 1.
            nextMode.remove();
            Log.w("MultiViewPolicy", "Cannot select decoder preference", error);
        }
    }

    public static int consumeMode() {
        Integer mode = nextMode.get();
        nextMode.remove();
        // Removal before returning means each prepare affects at most one factory.
        return mode == null ? 1 : mode;
    }

    /**
     * Applies the pending mode, installs a codec selector that passes the default decoder list to
     * the decoder-policy helper, and logs failures instead of throwing.
     */
    public static void configureFactory(Object factory) {
        int mode = consumeMode();
        SonyDecoderPolicy.factory(factory, mode);
        SonyDecoderPolicy.renderer(factory, factory);
        // A factory that is not a DefaultRenderersFactory fails the cast and is only logged; the
        // two helper calls above have already run.
        try {
            ((DefaultRenderersFactory) factory).setExtensionRendererMode(mode).setMediaCodecSelector((mime, secure, tunneling) ->
                    SonyDecoderPolicy.select(factory, new ArrayList(MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling))));
        } catch (Exception error) {
            Log.w("MultiViewPolicy", "Cannot configure renderers", error);
        }
    }

    public static void configure(Object panel, Object fragment) {
        try {
            // Same reflective read as prepare; any failure, including a panel that is not a
            // ChannelPlayer, is caught and logged.
            ArrayList<?> players = (ArrayList<?>) fragment.getClass().getField("extraPanels").get(fragment);
            // An empty list stores nothing, which makes restore a no-op for this panel.
            if (players.size() < 1) {
                return;
            }
            DefaultTrackSelector trackSelector = ((ChannelPlayer) panel).trackSelector;
            DefaultTrackSelector.Parameters previous = trackSelector.getParameters();
            // Saved before the limits are applied, so restore can return the panel to its
            // pre-multiview selection.
            original.put(panel, previous);

            // Caps video at 960x540, 30 fps and 1.5 Mbit/s while keeping every other existing
            // parameter.
            trackSelector.setParameters(previous.buildUpon()
                    .setMaxVideoSize(960, 540)
                    .setMaxVideoFrameRate(30)
                    .setMaxVideoBitrate(1_500_000));
            // The logged panel number is the extra-panel count plus two.
            Log.i(
                    "MultiViewPolicy",
                    "Panel " + (players.size() + 2)
                            + ": prefer software decoder, up to 540p when available");
        } catch (Exception error) {
            Log.w("MultiViewPolicy", "Cannot apply multiview quality limit", error);
        }
    }

    public static void restore(Object panel) {
        // Removing the entry means a second restore finds nothing and returns early.
        Object previous = original.remove(panel);
        if (previous == null) {
            return;
        }
        try {
            ((ChannelPlayer) panel).trackSelector.setParameters((DefaultTrackSelector.Parameters) previous);
        } catch (Exception error) {
            Log.w("MultiViewPolicy", "Cannot restore fullscreen quality", error);
        }
    }
}
