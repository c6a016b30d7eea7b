/*
 * Runs the action picked from the multi-view panel menu that MultiViewController builds. It
 * dismisses the dialog, reads the chosen label from the same item list the menu showed, and
 * applies it to the panel index it was created for. The actions promote a panel to main, remove
 * it, show or hide its controls, enlarge or shrink it, or refill the channel list to add a panel.
 * Panel 0 is fragment.mainPanel and panel n is extraPanels entry n-1.
 */
package app.calveza.ui;

import android.content.DialogInterface;
import android.util.Log;
import android.view.ScaleGestureDetector;

import androidx.media3.ui.PlayerView;

import app.calveza.player.MultiViewLayout;
import app.calveza.player2.ChannelPlayer;
import app.calveza.player2.ViewMode;
import app.calveza.utils.PlayerZoomListener;

import java.util.ArrayList;

public final class ContextMenuListener implements DialogInterface.OnClickListener {
   public final PlayerFragment fragment;
   /**
    * This is the same list the menu adapter displayed, so the clicked index addresses it directly.
    */
   public final ArrayList items;
   /**
    * Panel position in the multi-view: 0 for the main panel, otherwise one past its extraPanels
    * index.
    */
   public final int index;

   public ContextMenuListener(PlayerFragment fragment, ArrayList items, int index) {
      this.fragment = fragment;
      this.items = items;
      this.index = index;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      PlayerFragment fragment = this.fragment;
      dialog.dismiss();
      // Dispatch goes by label text, so these strings must match the ones MultiViewController
      // adds.
      String action = (String)this.items.get(which);
      int panel = this.index;
      MultiViewLayout multiView;
      switch(action) {
         case "Toàn màn hình":
            fragment.promotePanel(panel);
            return;
         case "Xoá màn hình":
            if (fragment.multiView != null) {
               ArrayList extraPanels = fragment.extraPanels;

               try {
                  // Removing panel 0 promotes the first extra panel to main; with no extras the
                  // removal is refused.
                  if (panel == 0) {
                     if (extraPanels.isEmpty()) {
                        Log.w("PlayerFragment", "Cannot remove the only remaining player");
                        return;
                     }

                     ChannelPlayer mainPanel = fragment.mainPanel;
                     // The first extra leaves the list as it becomes main, so the remaining extras
                     // each move down one index.
                     ChannelPlayer nextPanel = (ChannelPlayer)extraPanels.remove(0);
                     PlayerView mainView = mainPanel.playerView;
                     if (mainView != null) {
                        fragment.multiView.removePlayerView(mainView);
                     }

                     mainPanel.release();
                     fragment.mainPanel = nextPanel;
                     // A new pinch-zoom detector is built around the new main panel's view.
                     fragment.scaleDetector = new ScaleGestureDetector(fragment.requireContext(), new PlayerZoomListener(fragment.mainPanel.playerView));
                  } else {
                     // For example, panel 2 maps to extraPanels index 1; panel values past the end
                     // of the list are logged and ignored.
                     int extraIndex = panel - 1;
                     if (extraIndex < 0 || extraIndex >= extraPanels.size()) {
                        Log.w("PlayerFragment", "Invalid player index: " + panel);
                        return;
                     }

                     ChannelPlayer player = (ChannelPlayer)extraPanels.get(extraIndex);
                     if (player != null) {
                        player.release();
                     }

                     PlayerView playerView = player.playerView;
                     if (playerView != null) {
                        fragment.multiView.removePlayerView(playerView);
                     }

                     // The panel is taken out of the list last, after its player is released and
                     // its view detached.
                     extraPanels.remove(extraIndex);
                  }

                  // In multi-view the volume focus is applied again to whichever panel multiView
                  // now reports as focused.
                  if (fragment.multiView.getCurrentLayoutMode() != ViewMode.NORMAL_VIEW) {
                     fragment.updateVolumeFocus(fragment.multiView.getFocusedPlayerIndex());
                     return;
                  }
               } catch (Exception e) {
                  e.getMessage();
               }
            }

            return;
         case "Hiện thanh điều khiển":
            // Controls are enabled and then shown at once, so they appear without waiting for a
            // touch on the panel.
            fragment.getPanelPlayerView(panel).setUseController(true);
            PlayerView view;
            view = fragment.getPanelPlayerView(panel);
            view.showController();
            return;
         case "Thu nhỏ màn hình":
            multiView = fragment.multiView;
            if (multiView != null) {
               // -1 clears the enlarged panel; MultiViewController treats any index below 0 as
               // nothing enlarged.
               multiView.setEnlargeIndex(-1);
            }

            fragment.disableInactiveControllers();
            return;
         case "Thêm màn hình":
            // The channel list is refilled with the current group; a tap on it, handled by
            // ChannelClickListener outside normal view, then adds the panel.
            fragment.populateChannels((ArrayList)fragment.channelsByGroup.get(fragment.currentGroup));
            return;
         case "Phóng to màn hình":
            multiView = fragment.multiView;
            if (multiView != null) {
               multiView.setEnlargeIndex(panel);
            }

            fragment.disableInactiveControllers();
            return;
         case "Ẩn thanh điều khiển":
            fragment.getPanelPlayerView(panel).setUseController(false);
            return;
         // Labels not matched above are only logged.
         default:
            StringBuilder message = new StringBuilder("Unknown context menu action: ");
            Log.w("PlayerFragment", message.append(action).toString());
      }
   }
}
