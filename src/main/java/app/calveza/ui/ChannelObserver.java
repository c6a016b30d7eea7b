/*
 * Feeds MainFragment's group menu and channel grid from the shared StateHolder live data. A new
 * group list refills groupNames in place and rebuilds the menu adapter with the selected group
 * checked. A playlist update keeps the selected group when it still exists; otherwise it falls
 * back to the first group and shows that group's channels. In both cases the new grouping and
 * playlist are stored.
 */
package app.calveza.ui;

import android.widget.ArrayAdapter;

import androidx.lifecycle.Observer;

import app.calveza.R;
import app.calveza.model.Playlist;
import app.calveza.player.MovieSearchUi;
import app.calveza.utils.AugmentedPlaylist;
import app.calveza.utils.StateHolder;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * kind 0 takes the group-name list from groupNames. Any other kind takes an AugmentedPlaylist
 * from augmentedPlaylist, as registered in MainFragment.onViewCreated.
 */
public final class ChannelObserver implements Observer {
   public final MainFragment owner;
   public final int kind;

   public ChannelObserver(MainFragment owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onChanged(Object value) {
      MainFragment fragment;
      switch(this.kind) {
         case 0:
            ArrayList groups = (ArrayList)value;
            fragment = this.owner;
            if (groups != null) {
               groups.toString();
               // groupNames is final, so it is refilled in place; the adapter below wraps this
               // same list object.
               fragment.groupNames.clear();
               fragment.groupNames.addAll(groups);
               ArrayList groupNames = fragment.groupNames;
               ArrayAdapter adapter = new ArrayAdapter(fragment.requireContext(), R.layout.menu_item, groupNames);
               fragment.channelList.setAdapter(adapter);
               MovieSearchUi.attach(fragment);
               // indexOf returns -1 when selectedGroup is not in the list.
               fragment.channelList.setItemChecked(groupNames.indexOf(fragment.selectedGroup), true);
               fragment.channelList.setSelection(groupNames.indexOf(fragment.selectedGroup));
            }
            break;
         default:
            AugmentedPlaylist update = (AugmentedPlaylist)value;
            fragment = this.owner;
            if (update != null) {
               LinkedHashMap grouped;
               if ((grouped = update.extras) != null) {
                  Playlist playlist = update.playlist;
                  playlist.getChannels().size();
                  Stream groupStream = grouped.keySet().stream();
                  ListSupplier supplier = new ListSupplier();
                  // Key order follows the LinkedHashMap's insertion order, so keys.get(0) is the
                  // first group inserted.
                  ArrayList keys = (ArrayList)groupStream.collect(Collectors.toCollection(supplier));
                  // The selected group has vanished, so the first group is picked, the names are
                  // published and its channels are shown. With no groups at all the else branch
                  // runs instead.
                  if (!keys.contains(fragment.selectedGroup) && !keys.isEmpty()) {
                     fragment.selectedGroup = (String)keys.get(0);
                     fragment.groupedChannels = grouped;
                     StateHolder.INSTANCE.groupNames.postValue(keys);
                     fragment.showChannels((ArrayList)fragment.groupedChannels.get(fragment.selectedGroup));
                  } else {
                     // Group names are handed to groupNames only when they changed.
                     if (!keys.equals(fragment.groupNames)) {
                        StateHolder.INSTANCE.groupNames.postValue(keys);
                     }

                     LinkedHashMap current;
                     // The grid is refreshed only when the selected group existed before and its
                     // channel list differs from the new one; a group that first appears in this
                     // update is not redrawn here.
                     if ((current = fragment.groupedChannels) != null && current.containsKey(fragment.selectedGroup) && !((ArrayList)fragment.groupedChannels.get(fragment.selectedGroup)).equals(grouped.get(fragment.selectedGroup))) {
                        fragment.showChannels((ArrayList)grouped.get(fragment.selectedGroup));
                     }

                     // This is stored after the comparison above, which needs the previous map.
                     fragment.groupedChannels = grouped;
                  }

                  fragment.playlist = playlist;
               }
            }
      }

   }
}
