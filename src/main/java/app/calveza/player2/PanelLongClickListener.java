package app.calveza.player2;

/**
 * Opens the multi-view menu for a panel (0 is the main panel).
 */
public interface PanelLongClickListener {
    void showScreenMenu(int panel);
}
