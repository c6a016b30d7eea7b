package app.calveza.player2;

/**
 * Told when another multi-view panel takes the focus frame.
 */
public interface FocusChangeListener {
    void onFocusedPlayerChanged(int index);
}
