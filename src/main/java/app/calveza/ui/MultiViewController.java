/*
 * Links PlayerFragment to StateHolder live data and to its multi-view panels. As an observer it
 * refills the player's group list and keeps channelsByGroup in step with playlist updates. It
 * refreshes the visible channel list only when the current group vanished or its channels changed.
 * As a panel callback it passes focus changes to updateVolumeFocus and switches normal view into
 * multi-view on request. It also builds the long-press menu whose choices ContextMenuListener
 * carries out, with pendingDialog keeping at most one menu on screen.
 */
package app.calveza.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import app.calveza.R;
import app.calveza.player.MultiViewLayout;
import app.calveza.player2.FocusChangeListener;
import app.calveza.player2.PanelLongClickListener;
import app.calveza.player2.ViewMode;
import app.calveza.utils.AppUtils;
import app.calveza.utils.AugmentedPlaylist;
import app.calveza.utils.StateHolder;

import callbacks.PlayerCallback;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * kind 0 observes group names and any other kind observes playlist updates for PlayerFragment. It
 * also builds the per-panel multi-view menu, follows the focused panel and enters multi-view.
 */
public final class MultiViewController implements Observer, PanelLongClickListener, FocusChangeListener, PlayerCallback {
   public final PlayerFragment fragment;
   public final int kind;

   public MultiViewController(PlayerFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   @Override
   public void onFocusedPlayerChanged(int index) {
      fragment.updateVolumeFocus(index);
   }

   // The normal view becomes the single multi-view panel with its long-press hint.
   @Override
   public void onMultiViewRequested() {
      // Requests made outside normal view are ignored.
      if (fragment.multiView.getCurrentLayoutMode() != ViewMode.NORMAL_VIEW) return;
      fragment.setLayoutMode(ViewMode.SINGLE_VIEW);
   }

   public void showScreenMenu(int panel) {
      PlayerFragment fragment;
      // Skips when there is no multi-view, the fragment is not added, the activity is gone, or a
      // menu is already showing.
      if ((fragment = this.fragment).multiView != null && fragment.isAdded() && fragment.getActivity() != null && AppUtils.isActivityAlive(fragment.getActivity())) {
         Dialog dialog;
         if ((dialog = fragment.pendingDialog) == null || !dialog.isShowing()) {
            int panelCount;
            boolean canAdd;
            // The panel count is the main panel plus the extras. For example, one main panel and
            // two extras make 3, so adding is offered; at 4 it is not, matching
            // ChannelClickListener's limit.
            if ((panelCount = fragment.extraPanels.size() + 1) < 4) {
               canAdd = true;
            } else {
               canAdd = false;
            }

            boolean canRemove;
            // Removing needs at least two panels, the same rule ContextMenuListener enforces for
            // panel 0.
            if (panelCount > 1) {
               canRemove = true;
            } else {
               canRemove = false;
            }

            boolean enlarged = false;
            MultiViewLayout multiView = fragment.multiView;
            int enlargeIndex;
            // Only an index from 0 to 3 counts as an enlarged panel; the -1 set by shrinking means
            // none.
            if ((enlargeIndex = multiView.getEnlargedPanelIndex()) >= 0 && enlargeIndex < 4) {
               enlarged = multiView.getEnlargedPanelIndex() == panel;
            }

            ArrayList items = new ArrayList();
            if (canAdd) {
               items.add("Thêm màn hình");
            }

            if (canRemove) {
               items.add("Xoá màn hình");
            }

            // Enlarge and shrink need two or more panels. The control toggle is offered only on
            // the enlarged panel and is labelled by its current controller state.
            if (panelCount >= 2) {
               if (enlarged) {
                  items.add("Thu nhỏ màn hình");
                  if (fragment.getPanelPlayerView(panel).getUseController()) {
                     items.add("Ẩn thanh điều khiển");
                  } else {
                     items.add("Hiện thanh điều khiển");
                  }
               } else {
                  items.add("Phóng to màn hình");
               }
            }

            // Promoting the panel is always offered, as the last entry.
            items.add("Toàn màn hình");
            AlertDialog.Builder builder = (new AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)).setTitle("Tuỳ chọn chế độ Đa màn hình");
            ArrayAdapter adapter = new ArrayAdapter(fragment.requireContext(), android.R.layout.simple_list_item_1, items);
            // The listener receives this exact list, so the clicked index maps back to its label.
            DialogInterface.OnClickListener listener = new ContextMenuListener(fragment, items, panel);
            // Single-choice list with the first entry checked
            builder.setSingleChoiceItems(adapter, 0, listener).setOnDismissListener(new MenuDismissListener(fragment));
            // The dialog is stored so a second long-press sees it showing and does nothing;
            // MenuDismissListener clears it.
            fragment.pendingDialog = builder.create();
            fragment.pendingDialog.show();
         }
      }

   }

   @Override
   public void onChanged(Object value) {
      PlayerFragment fragment;
      switch(this.kind) {
         case 0:
            ArrayList groups = (ArrayList)value;
            fragment = this.fragment;
            if (groups != null) {
               ArrayList groupNames = fragment.groupNames;
               groupNames.clear();
               groupNames.addAll(groups);
               ArrayAdapter adapter = new ArrayAdapter(fragment.requireContext(), R.layout.player_group_item, groupNames);
               fragment.groupListView.setAdapter(adapter);
               // The current group is checked; indexOf returns -1 when it is not listed.
               fragment.groupListView.setItemChecked(groupNames.indexOf(fragment.currentGroup), true);
            }
            break;
         default:
            AugmentedPlaylist update = (AugmentedPlaylist)value;
            fragment = this.fragment;
            if (update != null) {
               LinkedHashMap grouped;
               if ((grouped = update.extras) != null) {
                  // The channel list is taken from every update, before the grouping is compared.
                  fragment.playlistChannels = update.playlist.getChannels();
                  fragment.playlistChannels.size();
                  // The first update only stores the grouping; no list is refreshed and no names
                  // are posted.
                  if (fragment.channelsByGroup == null) {
                     fragment.channelsByGroup = grouped;
                  } else {
                     Stream groupStream = grouped.keySet().stream();
                     ArrayList keys = (ArrayList)groupStream.collect(Collectors.toCollection(new ListSupplier()));
                     // The current group is gone, so the first group is used and the names are
                     // published. The channel list is refilled only when its container is visible.
                     if (!keys.contains(fragment.currentGroup) && !keys.isEmpty()) {
                        fragment.currentGroup = (String)keys.get(0);
                        fragment.channelsByGroup = grouped;
                        StateHolder.INSTANCE.groupNames.postValue(keys);
                        if (fragment.containerLayout.getVisibility() == View.VISIBLE) {
                           fragment.populateChannels((ArrayList)grouped.get(fragment.currentGroup));
                        }
                     } else {
                        if (!keys.equals(fragment.groupNames)) {
                           StateHolder.INSTANCE.groupNames.postValue(keys);
                        }

                        Map current;
                        // A refresh needs three things: the group existed before, its channels
                        // differ, and the container is visible. Otherwise the new map is just
                        // stored below.
                        if ((current = fragment.channelsByGroup) != null && current.containsKey(fragment.currentGroup) && !((ArrayList)fragment.channelsByGroup.get(fragment.currentGroup)).equals(grouped.get(fragment.currentGroup)) && fragment.containerLayout.getVisibility() == View.VISIBLE) {
                           fragment.populateChannels((ArrayList)grouped.get(fragment.currentGroup));
                        }

                        // This is stored after the comparison above, which needs the previous map.
                        fragment.channelsByGroup = grouped;
                     }
                  }
               }
            }
      }

   }
}
