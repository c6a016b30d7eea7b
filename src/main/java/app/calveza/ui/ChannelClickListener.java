/*
 * Handles taps on PlayerFragment's two lists and writes the result straight into the fragment's
 * public fields and HostActivity.defaultIndex. With kind 0 the tapped row is a group name, and the
 * channel list is refilled with that group, or search is opened for the special groups. With any
 * other kind the tapped channel either replaces what the main panel plays in normal view, or
 * becomes a new controller-less panel in multi-view, up to four views.
 */
package app.calveza.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.calveza.main.HostActivity;
import app.calveza.model.Channel;
import app.calveza.modern.YoutubeSearch;
import app.calveza.player.HighlightSearchTrigger;
import app.calveza.player.MultiViewLayout;
import app.calveza.player.MultiViewPolicy;
import app.calveza.player2.ChannelPlayer;
import app.calveza.player2.ViewMode;

import java.util.ArrayList;

public final class ChannelClickListener implements AdapterView.OnItemClickListener {
   /**
    * 0 selects the group-list behaviour; any other value selects the channel-list behaviour.
    */
   public final int kind;
   public final PlayerFragment fragment;

   public ChannelClickListener(PlayerFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      PlayerFragment fragment = this.fragment;
      switch(this.kind) {
         case 0:
            fragment.channelListView.setVisibility(View.GONE);
            fragment.progressBar.setVisibility(View.VISIBLE);
            // The row text is used as the group key, so kind 0 must sit on a list whose rows are
            // TextViews holding group names.
            String group = fragment.currentGroup = ((TextView)view).getText().toString();
            // Picking a group resets the remembered channel position to the top; the channel
            // branch overwrites it with the tapped position.
            HostActivity.defaultIndex = 0;
            // This is null when the name is not a key of channelsByGroup.
            ArrayList channels = (ArrayList)fragment.channelsByGroup.get(group);
            // These groups open search with their first channel instead of listing. An empty or
            // missing group leaves the list hidden and the progress bar shown while
            // HighlightSearchTrigger waits for it.
            if (fragment.currentGroup.contains("YOUTUBE") || fragment.currentGroup.equals("TÌM BÀI HÁT")) {
               if (channels != null && !channels.isEmpty()) {
                  Channel first = (Channel)channels.get(0);
                  ChannelPlayer mainPanel = fragment.mainPanel;
                  mainPanel.channel = first;
                  // The channel list is filled with an empty list while search opens with the
                  // group's first channel already set on the main panel.
                  fragment.populateChannels(new ArrayList());
                  YoutubeSearch.open(mainPanel);
               } else {
                  new HighlightSearchTrigger(fragment).run();
               }
            } else {
               // The channels are passed as they are, including null for an unknown group.
               fragment.populateChannels(channels);
            }
            break;
         default:
            // The item is read from channelListView whichever AdapterView fired, so this kind
            // belongs on that list.
            Channel channel = (Channel)fragment.channelListView.getItemAtPosition(position);
            ViewMode currentLayoutMode = fragment.multiView.getCurrentLayoutMode();
            ViewMode normalView = ViewMode.NORMAL_VIEW;
            if (currentLayoutMode == normalView) {
               fragment.channel = channel;
               // The main panel is reset before bindChannel uses fragment.channel, which was
               // assigned just above.
               fragment.mainPanel.resetPlayer();
               fragment.bindChannel();
               fragment.containerLayout.setVisibility(View.GONE);
               HostActivity.defaultIndex = position;
            } else {
               fragment.containerLayout.setVisibility(View.GONE);
               MultiViewLayout multiView = fragment.multiView;
               if (multiView != null && channel != null) {
                  // The main panel and the extras are capped at four views. With three views a tap
                  // adds a fourth; with four it only logs.
                  if (multiView.getPlayerViewCount() >= 4) {
                     Log.w("PlayerFragment", "Cannot add more channels: maximum of 4 views supported");
                  } else {
                     try {
                        // prepare runs before the player exists and configure runs right after it
                        // is built, both before anything plays.
                        MultiViewPolicy.prepare(fragment);
                        ChannelPlayer player = new ChannelPlayer((AppCompatActivity) fragment.requireActivity());
                        MultiViewPolicy.configure(player, fragment);
                        View speedButton = player.speedButton;
                        if (speedButton != null) {
                           speedButton.setVisibility(View.GONE);
                        }

                        // Extra panels start without playback controls; the context menu's
                        // show-controls entry turns them on.
                        player.playerView.setUseController(false);
                        player.channel = channel;
                        // Kept in case this panel is promoted to main, so multi-view can be entered again.
                        player.listener = fragment.mainPanel.listener;
                        player.playChannel();
                        // The player is appended to extraPanels before its view joins multiView,
                        // so extra i is panel i+1, the mapping ContextMenuListener uses when it
                        // subtracts one.
                        fragment.extraPanels.add(player);
                        fragment.multiView.addPlayerView(player.playerView);
                        if (fragment.multiView.getCurrentLayoutMode() != normalView) {
                           fragment.updateVolumeFocus(fragment.multiView.getFocusedPlayerIndex());
                        }
                     } catch (Exception e) {
                        e.getMessage();
                     }
                  }
               }
            }
      }

   }
}
