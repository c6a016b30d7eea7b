package app.calveza.utils;

import B0.G;

import android.content.DialogInterface;

import androidx.media3.ui.PlayerView;

import app.calveza.model.StreamLink;
import app.calveza.player2.ChannelDialogTarget;
import app.calveza.player2.ChannelPlayer;
import app.calveza.player2.MediaSourceHelper;

import p0.B_2;

/**
 * One listener class serves several dialogs. kind picks how target is cast, so a target that does
 * not fit its kind throws ClassCastException on click.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;

    public DialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                ((Runnable) target).run();
                break;
            case 1:
                ((B0.f) target).run();
                break;
            case 2:
                ((G) target).run();
                break;
            // Any kind other than 0 to 2 expects a ChannelDialogTarget, and which is the index of
            // the chosen list item.
            default:
                ChannelDialogTarget dialogTarget = (ChannelDialogTarget) target;
                switch (dialogTarget.kind) {
                    case 0: {
                        ChannelPlayer player = dialogTarget.player;
                        // A missing link list or an index outside it leaves playback untouched,
                        // though the dialog is still dismissed below.
                        if (player.channel != null && player.channel.urls != null && which >= 0 && which < player.channel.urls.size()) {
                            B_2 exoPlayer = player.player;
                            // Read from the old player before the reset below discards its state.
                            long currentPosition = exoPlayer != null ? exoPlayer.G() : 0L;
                            boolean wasPlaying = false;
                            B_2 p2 = player.player;
                            if (p2 != null && p2.N() == 3 && p2.M()) {
                                p2.j0();
                                wasPlaying = p2.E0.n == 0;
                            }

                            player.linkIndex = which;
                            player.retryAttempts = 0;
                            // Drops every pending callback on the handler so nothing queued for
                            // the old link runs after the switch.
                            player.mainHandler.removeCallbacksAndMessages(null);
                            player.updateLinkButton();

                            if (player.player != null) {
                                player.resetPlayer();
                                player.player.g();
                                // Read after linkIndex is updated, so this is the newly selected
                                // link.
                                StreamLink link = player.channel.urls.get(player.linkIndex);
                                player.player.x(MediaSourceHelper.createMediaSource(player.activity, link, AppUtils.guessMimeType(link)));
                                player.player.V();
                                player.firstPlayback = true;

                                // A failure here is swallowed so the seek and resume below still
                                // happen.
                                try {
                                    player.playerView.setCustomErrorMessage(null);
                                } catch (Throwable ignored) {}

                                // Resume near the previous position only when it was early in the stream
                                if (currentPosition > 0 && currentPosition < 30000) {
                                    player.player.p(currentPosition, 5);
                                }

                                if (wasPlaying) {
                                    p2 = player.player;
                                    p2.j0();
                                    p2.g0(1, true);
                                } else if (!player.playerView.e()) {
                                    PlayerView pv = player.playerView;
                                    pv.j(pv.i());
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        ChannelPlayer player2 = dialogTarget.player;
                        // Each choice clears the counters after it in the order stall, buffer,
                        // extractor. This one clears extractorCount only.
                        player2.bufferCount = which;
                        player2.extractorCount = 0;
                        player2.loadChannelAsync();
                        break;
                    }
                    case 2: {
                        ChannelPlayer player3 = dialogTarget.player;
                        player3.stallCount = which;
                        player3.bufferCount = 0;
                        player3.extractorCount = 0;
                        player3.loadChannelAsync();
                        break;
                    }
                    default: {
                        ChannelPlayer player4 = dialogTarget.player;
                        player4.extractorCount = which;
                        player4.loadChannelAsync();
                        break;
                    }
                }
                // Reached for every ChannelDialogTarget kind, including an ignored out-of-range
                // pick. Kinds 0 to 2 do not dismiss here.
                dialog.dismiss();
                break;
        }
    }
}
