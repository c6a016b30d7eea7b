package app.calveza.player2;

/**
 * What a choice in one of a ChannelPlayer's dialogs selects: kind 0 a link, 1 a content, 2 a
 * source, 3 a stream (DialogClickListener acts on it).
 */
public final class ChannelDialogTarget {
    public final ChannelPlayer player;
    public final int kind;

    public ChannelDialogTarget(ChannelPlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }
}
