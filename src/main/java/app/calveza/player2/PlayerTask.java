package app.calveza.player2;

/**
 * Retries playback of a ChannelPlayer after an error (posted by onPlayerError).
 */
public final class PlayerTask implements Runnable {
    public final ChannelPlayer player;
    public final int kind;

    public PlayerTask(ChannelPlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public void run() {
        player.startPlayback();
    }
}
