/*
 * Shows one stored playlist as a group menu plus a three-column channel grid. onViewCreated loads
 * the playlist by its playlist_id argument, shows its logo and name, sends it to
 * PlaylistUpdateService, and queues a background import of its URL. applyPlaylist groups the
 * channels of a loaded playlist, publishes group names and the augmented playlist through
 * StateHolder, and shows the first group. The two ChannelObserver instances receive those values
 * on a lifecycle owner that the fragment moves between CREATED and RESUMED as it is hidden and
 * shown, and sets to DESTROYED when its view goes.
 */
package app.calveza.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calveza.R;
import app.calveza.access.VisiblePlaylistService;
import app.calveza.adapter.ChannelGridAdapter;
import app.calveza.callback.TaskCallback;
import app.calveza.model.Channel;
import app.calveza.model.Playlist;
import app.calveza.player.MovieLibrary;
import app.calveza.player.TvFavorites;
import app.calveza.service.PlaylistUpdateService;
import app.calveza.utils.AugmentedPlaylist;
import app.calveza.utils.PlaylistDatabaseHelper;
import app.calveza.utils.ResumedLifecycleOwner;
import app.calveza.utils.StateHolder;
import app.playlist.ImportRunnable;
import app.playlist.PlaylistFetcher;

import com.bumptech.glide.Glide;

import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class MainFragment extends Fragment {
   public ImageView logoView;
   public TextView titleView;
   public ProgressBar progressBar;
   /**
    * The StateHolder observers are bound to this owner. Its state follows onHiddenChanged, so
    * LiveData delivers only while the fragment is shown. It is null after onDestroyView.
    */
   public ResumedLifecycleOwner viewLifecycle;
   public RecyclerView gridView;
   public ChannelGridAdapter gridAdapter;
   public TextView emptyView;
   public ListView channelList;
   public Playlist playlist;
   /**
    * Maps each group name to its channels in first-seen order; applyPlaylist and ChannelObserver
    * replace the whole map.
    */
   public LinkedHashMap groupedChannels;
   public final ArrayList groupNames = new ArrayList();
   /**
    * Name of the group whose channels the grid shows.
    */
   public String selectedGroup = "";

   /**
    * fragment.playlist must be non-null here: it is given the loaded channels rather than replaced
    * by the loaded object.
    */
   public static void applyPlaylist(MainFragment fragment, Playlist loaded) {
      fragment.playlist.setChannels(loaded.getChannels());
      fragment.groupedChannels = new LinkedHashMap();
      Iterator iterator = loaded.getChannels().iterator();

      while(iterator.hasNext()) {
         Channel channel = (Channel)iterator.next();
         String group = channel.getGroup();
         // Null or blank group names all fall into one catch-all group, so every channel lands in
         // some group.
         if (group == null || group.trim().isEmpty()) {
            group = "Chưa phân nhóm";
         }

         // A group's list is created at its first channel. For example, channels in groups A, B, A
         // give A=[1st, 3rd] and B=[2nd], with A ordered before B.
         if (!fragment.groupedChannels.containsKey(group)) {
            fragment.groupedChannels.put(group, new ArrayList());
         }

         ((ArrayList)fragment.groupedChannels.get(group)).add(channel);
      }

      Playlist current = fragment.playlist;
      LinkedHashMap grouped = fragment.groupedChannels;
      TvFavorites.attach(fragment, current, grouped);
      MovieLibrary.attach(fragment, current, grouped);
      ArrayList groups = (ArrayList)fragment.groupedChannels.keySet().stream().collect(Collectors.toCollection(new ListSupplier()));
      // With no groups, selectedGroup keeps its previous value, the lookup below gets null, and
      // showChannels shows the empty text.
      if (groups != null && groups.size() > 0) {
         fragment.selectedGroup = (String)groups.get(0);
      }

      StateHolder holder;
      (holder = StateHolder.INSTANCE).groupNames.postValue(groups);
      Playlist updated = fragment.playlist;
      AugmentedPlaylist augmented = new AugmentedPlaylist(updated, fragment.groupedChannels);
      holder.augmentedPlaylist.postValue(augmented);
      fragment.showChannels((ArrayList)fragment.groupedChannels.get(fragment.selectedGroup));
   }

   @Override
   public final void onDestroyView() {
      ResumedLifecycleOwner lifecycleOwner = this.viewLifecycle;
      if (lifecycleOwner != null) {
         Lifecycle.State destroyed = Lifecycle.State.DESTROYED;
         LifecycleRegistry registry = lifecycleOwner.registry;
         // Moving to DESTROYED makes LiveData drop the observers added in onViewCreated; the next
         // view gets a new owner.
         registry.setCurrentState(destroyed);
         this.viewLifecycle = null;
      }

      super.onDestroyView();
   }

   @Override
   public final void onHiddenChanged(boolean hidden) {
      // The movie library is refreshed on every show, before the owner is resumed.
      if (!hidden) {
         MovieLibrary.refresh(this);
      }

      ResumedLifecycleOwner lifecycleOwner;
      if ((lifecycleOwner = this.viewLifecycle) != null) {
         Lifecycle.State state;
         LifecycleRegistry registry;
         // Hiding drops the owner to CREATED, which pauses LiveData delivery. Showing moves it
         // back to RESUMED, when the latest pending values arrive. Neither move happens once the
         // owner is DESTROYED.
         if (hidden) {
            state = Lifecycle.State.DESTROYED;
            registry = lifecycleOwner.registry;
            if (registry.getCurrentState() != state) {
               lifecycleOwner.registry.setCurrentState(Lifecycle.State.CREATED);
            }
         } else {
            state = Lifecycle.State.DESTROYED;
            registry = lifecycleOwner.registry;
            if (registry.getCurrentState() != state) {
               state = Lifecycle.State.RESUMED;
               lifecycleOwner.registry.setCurrentState(state);
            }
         }
      }

   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_main, container, false);
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      // A new owner is created for each view, and it must exist before the observers below are
      // attached.
      this.viewLifecycle = new ResumedLifecycleOwner();
      this.logoView = view.findViewById(R.id.playlist_logo);
      this.titleView = view.findViewById(R.id.playlist_title);
      this.gridView = view.findViewById(R.id.channel_grid);
      ChannelGridAdapter adapter = new ChannelGridAdapter();
      this.gridAdapter = adapter;
      this.gridView.setAdapter(adapter);
      this.emptyView = view.findViewById(R.id.empty_text);
      this.progressBar = view.findViewById(R.id.channel_progress);
      this.channelList = view.findViewById(R.id.group_menu);
      StateHolder holder;
      (holder = StateHolder.INSTANCE).groupNames.observe(this.viewLifecycle, new ChannelObserver(this, 0));
      this.channelList.setOnItemClickListener(new ListItemClickListener(this, 1));
      ResumedLifecycleOwner lifecycleOwner = this.viewLifecycle;
      ChannelObserver observer = new ChannelObserver(this, 1);
      holder.augmentedPlaylist.observe(lifecycleOwner, observer);
      // -1 is used when there are no arguments or no playlist_id; the lookup can then yield null,
      // which the code below allows for.
      long playlistId = -1L;
      if (this.getArguments() != null) {
         playlistId = this.getArguments().getLong("playlist_id", -1L);
      }

      this.playlist = PlaylistDatabaseHelper.getInstance(this.requireContext()).getPlaylistById(playlistId);
      // Only logos starting with http are loaded from the network; anything else, including a
      // missing playlist, shows the launcher icon.
      if (this.playlist != null && this.playlist.getLogo() != null && this.playlist.getLogo().startsWith("http")) {
         String logo = this.playlist.getLogo();
         Glide.with(this).load(logo).into(this.logoView);
      } else {
         Glide.with(this).load(R.mipmap.ic_launcher).into(this.logoView);
      }

      if (this.playlist != null) this.titleView.setText(this.playlist.getName());
      if (this.playlist == null) {
         Log.w("MainFragment", "Cannot send playlist to service - no playlist loaded");
      } else {
         Context serviceContext = this.requireContext();
         Intent intent = new Intent(serviceContext, PlaylistUpdateService.class);
         intent.setAction("app.calveza.action.SET_PLAYLIST");
         intent.putExtra("playlist_id", this.playlist.getId());
         intent.putExtra("playlist_url", this.playlist.getUrl());
         VisiblePlaylistService.start(this.requireContext(), intent);
      }

      // The import is queued even when no playlist was found, with a null URL; its result goes to
      // TaskCallback.
      String url = this.playlist == null ? null : this.playlist.getUrl();
      TaskCallback callback = new TaskCallback(this, 10);
      PlaylistFetcher.executor.execute(new ImportRunnable(url, 0, callback));
   }

   /**
    * Does nothing unless the fragment is added. The progress bar is hidden either way. A null or empty list
    * hides the grid and shows the empty text instead.
    */
   public final void showChannels(ArrayList channels) {
      if (!this.isAdded()) {
         return;
      }

      RecyclerView grid = this.gridView;
      // A new three-column layout manager is set on every call, and the adapter is attached again.
      grid.setLayoutManager(new GridLayoutManager(this.requireContext(), 3));
      this.gridView.setAdapter(this.gridAdapter);
      this.progressBar.setVisibility(View.GONE);
      if (channels != null && channels.size() != 0) {
         this.emptyView.setVisibility(View.GONE);
         this.gridView.setVisibility(View.VISIBLE);
         ChannelGridAdapter adapter = this.gridAdapter;
         // The adapter holds the passed list object itself.
         adapter.channels = channels;
         adapter.notifyDataSetChanged();
         return;
      }

      this.gridView.setVisibility(View.GONE);
      this.emptyView.setVisibility(View.VISIBLE);
   }
}
