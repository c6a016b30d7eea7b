/*
 * Handles dialog clicks and dispatches them on the listener kind: kind 0 runs a Runnable, and
 * every other kind uses a ChannelDialogTarget whose own kind decides the action. Target kind 0
 * switches the playing link in place, rebuilding the ExoPlayer media source while keeping an early
 * position and the play state. The other target kinds set the source, content or stream index,
 * reset the indexes below it and reload the channel asynchronously. Every ChannelDialogTarget
 * click ends by dismissing the dialog.
 */
package app.calveza.utils;

import android.content.DialogInterface;

import app.calveza.model.StreamLink;
import app.calveza.player2.ChannelDialogTarget;
import app.calveza.player2.ChannelPlayer;
import app.calveza.player2.MediaSourceHelper;

import androidx.media3.exoplayer.ExoPlayer;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * The kind must match the target type, Runnable for 0 and ChannelDialogTarget otherwise, or
     * the cast fails with ClassCastException when the button is clicked.
     */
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
            // Any kind other than 0 expects a ChannelDialogTarget, and which is the index of
            // the chosen list item.
            default:
                ChannelDialogTarget dialogTarget = (ChannelDialogTarget) target;
                switch (dialogTarget.kind) {
                    case 0: {
                        ChannelPlayer player = dialogTarget.player;
                        // The bounds check guards the later urls.get; a pick outside the range
                        // changes nothing.
                        if (player.channel != null && player.channel.urls != null && which >= 0 && which < player.channel.urls.size()) {
                            ExoPlayer exoPlayer = player.player;
                            // Position and play state are captured before resetPlayer and
                            // clearMediaItems, because clearing the media items resets ExoPlayer's
                            // position.
                            long currentPosition = exoPlayer != null ? exoPlayer.getCurrentPosition() : 0L;
                            boolean wasPlaying = false;
                            ExoPlayer current = player.player;
                            if (current != null) {
                                wasPlaying = current.isPlaying();
                            }

                            player.linkIndex = which;
                            player.retryCount = 0;
                            // Drops every pending callback and message on the player's handler, so
                            // nothing queued before the switch runs afterwards.
                            player.handler.removeCallbacksAndMessages(null);
                            player.updateLinkButton();

                            if (player.player != null) {
                                player.resetPlayer();
                                player.player.clearMediaItems();
                                StreamLink link = player.channel.urls.get(player.linkIndex);
                                player.player.addMediaSource(MediaSourceHelper.createMediaSource(player.activity, link, AppUtils.guessMimeType(link)));
                                player.player.prepare();
                                player.firstPlayback = true;

                                try {
                                    // Any failure while clearing the error message is swallowed so
                                    // the switch can continue.
                                    player.playerView.setCustomErrorMessage(null);
                                } catch (Throwable ignored) {}

                                // Resume near the previous position only when it was early in the stream
                                if (currentPosition > 0 && currentPosition < 30000) {
                                    // For example, 12000 ms resumes at that point, while 45000 ms
                                    // starts the new link from its default position.
                                    player.player.seekTo(currentPosition);
                                }

                                if (wasPlaying) {
                                    player.player.play();
                                } else if (!player.playerView.isControllerFullyVisible()) {
                                    player.playerView.showController();
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        ChannelPlayer player = dialogTarget.player;
                        // Each choice clears the indexes after it in the order source, content,
                        // stream. This one clears streamIndex only.
                        player.contentIndex = which;
                        player.streamIndex = 0;
                        player.loadChannelAsync();
                        break;
                    }
                    case 2: {
                        ChannelPlayer player = dialogTarget.player;
                        // Choosing a source resets both content and stream to their first entries.
                        player.sourceIndex = which;
                        player.contentIndex = 0;
                        player.streamIndex = 0;
                        player.loadChannelAsync();
                        break;
                    }
                    default: {
                        ChannelPlayer player = dialogTarget.player;
                        // The stream is the last level, so no other index is reset.
                        player.streamIndex = which;
                        player.loadChannelAsync();
                        break;
                    }
                }
                // Reached for every ChannelDialogTarget kind, including an ignored out-of-range
                // pick. Listener kind 0 (a Runnable) does not dismiss here.
                dialog.dismiss();
                break;
        }
    }
}
