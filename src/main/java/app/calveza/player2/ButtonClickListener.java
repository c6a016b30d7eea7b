/*
 * Handles one player button per instance, chosen by kind and acting on the ChannelPlayer's fields.
 * Dialog buttons show dialogs the player already built. The link steps reuse the link dialog's
 * pick path through DialogClickListener, the seek buttons move the ExoPlayer, and any kind above 4
 * opens a speed chooser.
 */
package app.calveza.player2;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;

import app.calveza.R;
import app.calveza.model.Channel;
import app.calveza.player.SeekMath;
import app.calveza.utils.DialogClickListener;

import java.util.ArrayList;

/**
 * The player's buttons: kind 0 the link (or, for a JSON channel, its choice) dialog, 1 the next link,
 * 2 the previous link, 3 back 15 s, 4 forward 15 s, 5 the playback speed.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    public final ChannelPlayer player;
    public final int kind;

    public ButtonClickListener(ChannelPlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        ExoPlayer exoPlayer = player.player;
        switch (kind) {
            case 0: {
                // For a channel that is not JSON only the link dialog is shown, and nothing
                // happens while it is null.
                AlertDialog dialog = player.linkDialog;
                if (player.channel != null && player.channel.type == Channel.ChannelType.JSON) {
                    // Several choice dialogs are offered through one short list that opens the chosen one.
                    ArrayList<AlertDialog> dialogs = new ArrayList<>();
                    ArrayList<String> titles = new ArrayList<>();
                    AlertDialog[] all = {player.sourceDialog, player.contentDialog, player.qualityDialog, player.linkDialog};
                    String[] names = {"Chọn nguồn", "Chọn nội dung", "Chọn luồng", "Chọn nguồn phát"};
                    for (int i = 0; i < all.length; i++) {
                        if (all[i] != null) {
                            dialogs.add(all[i]);
                            titles.add(names[i]);
                        }
                    }
                    // With exactly one dialog present it opens directly, and with none nothing
                    // opens. With two or more, a list of the present ones' names opens; for
                    // example, a source and a link dialog give two rows.
                    dialog = dialogs.size() == 1 ? dialogs.get(0) : null;
                    if (dialogs.size() > 1) dialog = player.settingsDialog = new AlertDialog.Builder(player.activity, R.style.AlertDialogTheme)
                            .setItems(titles.toArray(new String[0]), (list, which) -> dialogs.get(which).show()).create();
                }
                if (dialog != null) dialog.show();
                break;
            }
            case 1:
            case 2:
                // The same path as a pick in the link dialog; an index past either end is ignored.
                if (player.linkDialog != null) new DialogClickListener(new ChannelDialogTarget(player, 0), 3)
                        .onClick(player.linkDialog, player.linkIndex + (kind == 1 ? 1 : -1));
                break;
            case 3:
            case 4:
                // Forward passes direction +1 and back passes -1, along with the current position
                // and the duration. Nothing happens without a player.
                if (exoPlayer != null) exoPlayer.seekTo(SeekMath.next(exoPlayer.getCurrentPosition(), kind == 4 ? 1 : -1, exoPlayer.getDuration()));
                break;
            default: {
                String[] labels = new String[SPEEDS.length];
                // Labels come from the float's text, so 0.75f gives "0.75x" and 1f gives "1.0x".
                for (int i = 0; i < SPEEDS.length; i++) labels[i] = SPEEDS[i] + "x";
                new AlertDialog.Builder(player.activity, R.style.AlertDialogTheme).setTitle("Tốc độ phát").setItems(labels, (dialog, which) -> {
                    if (player.player != null) player.player.setPlaybackSpeed(SPEEDS[which]);
                    player.speedButton.setText(labels[which]);
                }).show();
                break;
            }
        }
    }
}
