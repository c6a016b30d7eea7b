/*
 * Enumerates the layout modes, from normal and single up to quad view.
 */
package app.calveza.player2;

public enum ViewMode {
  NORMAL_VIEW, SINGLE_VIEW, DUAL_VIEW, TRIPLE_VIEW, QUAD_VIEW
}
