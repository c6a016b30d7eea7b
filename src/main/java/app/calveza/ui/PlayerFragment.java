/*
 * Plays a channel in a media3 player panel inside a multi-view layout, lets the user pick a video
 * resolution, and fills a channel drawer from shared observed state. onViewCreated builds the main
 * panel and the gesture and zoom detectors, attaches MultiViewController and ChannelClickListener
 * instances with numeric modes, starts playback through bindChannel, and then observes the group
 * names and the augmented playlist. promotePanel collapses multi-view down to one panel, while
 * setLayoutMode and updateVolumeFocus decide which panel has sound. onStop resets every panel, and
 * onDestroyView releases all of them and leaves mainPanel null.
 */
package app.calveza.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTrackNameProvider;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;

import app.calveza.R;
import app.calveza.main.HostActivity;
import app.calveza.model.Channel;
import app.calveza.player.EpisodeNavigation;
import app.calveza.player.MultiViewLayout;
import app.calveza.player.MultiViewPolicy;
import app.calveza.player2.ChannelPlayer;
import app.calveza.player2.ViewMode;
import app.calveza.utils.AppUtils;
import app.calveza.utils.PlayerGestureListener;
import app.calveza.utils.PlayerZoomListener;
import app.calveza.utils.StateHolder;

import adapters.ChannelAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Hosts one main ChannelPlayer and any extra panels in multiView. Panel index 0 is always
 * mainPanel, and index i + 1 is extraPanels.get(i). Every index-based method below
 * relies on this mapping.
 */
public class PlayerFragment extends Fragment {

    /**
     * Bundle key for the serialized Channel that onCreate reads into channel.
     */
    private static final String ARG_CHANNEL = "channel";

    /**
     * Assigned in onViewCreated, swapped for a promoted extra panel in promotePanel, and set to
     * null in onDestroyView.
     */
    public ChannelPlayer mainPanel;
    public LinkedHashMap channelsByGroup;
    /**
     * Emptied only by promotePanel and onDestroyView, which release each panel before clearing the
     * list.
     */
    public final ArrayList<ChannelPlayer> extraPanels = new ArrayList<>();
    public ListView groupListView;
    /**
     * populateChannels looks up currentGroup here to choose the checked row of the group list;
     * indexOf gives -1 when the name is absent.
     */
    public final ArrayList<String> groupNames = new ArrayList<>();
    /**
     * Set by bindChannel to the channel's group, or to a fixed fallback label when the group is
     * null or blank.
     */
    public String currentGroup;
    public ChannelAdapter channelAdapter;
    public ListView channelListView;
    public LinearLayout containerLayout;
    public ProgressBar progressBar;
    public MultiViewLayout multiView;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public Channel channel;
    public ArrayList<Channel> playlistChannels;

    public AlertDialog pendingDialog = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, channel stays null.
        if (getArguments() != null) {
            // The stored value is cast to Channel, so a value of any other type under this key
            // throws ClassCastException here.
            channel = (Channel) getArguments().getSerializable(ARG_CHANNEL);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        multiView = view.findViewById(R.id.multi_view);

        // The cast requires the hosting activity to be an AppCompatActivity, otherwise it throws
        // ClassCastException.
        mainPanel = new ChannelPlayer((AppCompatActivity) requireActivity());
        // The main panel's listener uses mode 2; the layout's long-click and focus-change
        // listeners below use modes 3 and 4.
        mainPanel.listener = new MultiViewController(this, 2);
        PlayerGestureListener gestureListener = new PlayerGestureListener();
        gestureListener.host = this;
        gestureDetector = new GestureDetector(requireContext(), gestureListener);
        // The zoom listener is bound to the current main panel's view, so promotePanel rebuilds
        // this detector whenever another panel becomes main.
        scaleDetector = new ScaleGestureDetector(requireContext(), new PlayerZoomListener(mainPanel.playerView));

        multiView.setOnPanelLongClickListener(new MultiViewController(this, 3));
        multiView.setOnFocusChangeListener(new MultiViewController(this, 4));

        // The main view is added to the layout before bindChannel starts playback in it.
        multiView.addPlayerView(mainPanel.playerView);
        // Runs only after mainPanel is assigned above, which bindChannel reads first.
        bindChannel();

        // These drawer views are the ones populateChannels later fills and makes visible.
        containerLayout = view.findViewById(R.id.channel_drawer);
        groupListView = view.findViewById(R.id.group_list);
        channelListView = view.findViewById(R.id.channel_list);
        progressBar = view.findViewById(R.id.player_progress);

        // One shared holder supplies both observed values below, the group names and the augmented
        // playlist.
        StateHolder stateHolder = StateHolder.INSTANCE;
        // This throws instead of registering the observer against a null view. The same check is
        // repeated before the second registration.
        if (getView() == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
        }
        // Both observers take the view's lifecycle owner, so they are tied to the view rather than
        // to the fragment itself.
        stateHolder.groupNames.observe(getViewLifecycleOwner(), new MultiViewController(this, 0));

        // The adapter exists before the playlist observer is registered, because populateChannels
        // writes its items.
        Context context = requireContext();
        channelAdapter = new ChannelAdapter(context, R.layout.channel_item);
        // Both lists share the click listener class; mode 0 handles the group list and mode 1
        // handles the channel list.
        groupListView.setOnItemClickListener(new ChannelClickListener(this, 0));
        channelListView.setOnItemClickListener(new ChannelClickListener(this, 1));
        if (getView() == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
        }
        // The playlist observer uses mode 1, while the group-names observer above uses mode 0.
        stateHolder.augmentedPlaylist.observe(getViewLifecycleOwner(), new MultiViewController(this, 1));
        EpisodeNavigation.bind(this);
    }

    /**
     * Does nothing while isAdded() is false, so no view field below is touched in that state.
     */
    public final void populateChannels(ArrayList<Channel> channels) {
        if (!isAdded()) {
            return;
        }
        // The adapter's items are swapped for the new list and redrawn, then set again on the
        // channel list.
        channelAdapter.items = channels;
        channelAdapter.notifyDataSetChanged();
        channelListView.setAdapter(channelAdapter);

        // The spinner is hidden and the list shown only once channels have arrived.
        progressBar.setVisibility(View.GONE);
        channelListView.setVisibility(View.VISIBLE);

        // A currentGroup missing from groupNames gives -1 here, and that value is passed on to
        // setItemChecked unchanged.
        int groupIndex = groupNames.indexOf(currentGroup);
        groupListView.setItemChecked(groupIndex, true);

        // The same shared default index both checks a row and scrolls the list to it.
        channelListView.setItemChecked(HostActivity.defaultIndex, true);
        channelListView.setSelection(HostActivity.defaultIndex);
        containerLayout.setVisibility(View.VISIBLE);
        // post queues the focus request on the UI thread, so it runs after this method has made
        // the drawer visible.
        channelListView.post(channelListView::requestFocus);
    }

    /**
     * Returns quietly when the fragment is detached or the activity is gone, so no dialog is built
     * on a dead window.
     */
    public final void showResolutionDialog() {
        if (!isAdded() || getActivity() == null || !AppUtils.isActivityAlive(getActivity())) {
            return;
        }

        // The mapped track info stays null until the selector has mapped the player's tracks, so
        // no dialog opens before that.
        if (mainPanel.trackSelector.getCurrentMappedTrackInfo() == null) {
            return;
        }

        // Gives the fallback names for tracks that report no positive height.
        DefaultTrackNameProvider defaultNames = new DefaultTrackNameProvider(getResources());
        Context dialogContext = requireContext();
        String title = "Chọn độ phân giải";

        // The picker lists the main player's video tracks and applies the chosen track to that
        // same player.
        TrackSelectionDialogBuilder resolutionPicker = new TrackSelectionDialogBuilder(
                dialogContext, title, mainPanel.player, C.TRACK_TYPE_VIDEO);

        // A video track is named by its height, e.g. "720p"; others keep the default name.
        resolutionPicker.setTrackNameProvider(format -> format.height > 0 ? format.height + "p" : defaultNames.getTrackName(format));

        // The picker uses the same dialog theme as the app's other alert dialogs.
        resolutionPicker.setTheme(R.style.AlertDialogTheme);
        resolutionPicker.build().show();
    }

    /**
     * mainPanel must be assigned before this runs, and channel must be set.
     */
    public final void bindChannel() {
        // The channel is handed to the panel before playChannel runs, so playback starts with it.
        mainPanel.channel = channel;
        mainPanel.playChannel();

        // Example: a group of "  " trims to an empty string, so the fallback label is used
        // instead.
        currentGroup = (channel.group != null && !channel.group.trim().isEmpty())
                ? channel.group : "Chưa phân nhóm";
    }

    // Index 0 is the main panel; any other index becomes the new main panel. All other panels are released.
    public final void promotePanel(int panelIndex) {
        // Any exception thrown inside is caught below, so a failure partway leaves the panels as
        // they were at that point.
        try {
            // Example: with 2 extra panels, total is 3 and the valid indices are 0 to 2. Index 2
            // promotes extraPanels.get(1).
            int total = 1 + extraPanels.size();
            if (panelIndex < 0 || panelIndex >= total) {
                Log.w("PlayerFragment", "Invalid panel index for fullscreen: " + panelIndex);
                return;
            }

            if (panelIndex == 0) {
                // Each extra panel's view is taken out of the layout before the panel is released,
                // going from the last panel to the first.
                for (int i = extraPanels.size() - 1; i >= 0; i--) {
                    ChannelPlayer player = extraPanels.get(i);
                    if (player.playerView != null) multiView.removePlayerView(player.playerView);
                    player.release();
                }
                // Clearing after the loop leaves main as the only panel, which matches the total
                // of 1 that the index mapping expects.
                extraPanels.clear();
            } else {
                // The chosen panel is read before it is removed, so panelIndex - 1 still points at
                // it; the remaining extras then shift down.
                ChannelPlayer selected = extraPanels.get(panelIndex - 1);
                extraPanels.remove(panelIndex - 1);

                // The old main view is removed and released before the chosen panel replaces it,
                // and the chosen view stays in the layout.
                if (mainPanel.playerView != null) multiView.removePlayerView(mainPanel.playerView);
                mainPanel.release();
                mainPanel = selected;
                // Rebuilt so pinch zoom acts on the new main view rather than on the released one.
                scaleDetector = new ScaleGestureDetector(requireContext(),
                        new PlayerZoomListener(mainPanel.playerView));

                for (int i = extraPanels.size() - 1; i >= 0; i--) {
                    ChannelPlayer player = extraPanels.get(i);
                    if (player.playerView != null) multiView.removePlayerView(player.playerView);
                    player.release();
                }
                extraPanels.clear();
            }

            // Turns the controller and speed button back on, since disableInactiveControllers may
            // have switched the controller off.
            if (mainPanel.playerView != null) {
                mainPanel.playerView.setUseController(true);
                View speedButton = mainPanel.speedButton;
                if (speedButton != null) speedButton.setVisibility(View.VISIBLE);
            }

            MultiViewPolicy.restore(mainPanel);
            // In the normal view the main panel gets full volume, and the extras loop does nothing
            // because the list is now empty.
            setLayoutMode(ViewMode.NORMAL_VIEW);

        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void setLayoutMode(ViewMode mode) {
        // multiView is null before onViewCreated, so the call does nothing in that state.
        if (multiView == null) return;
        multiView.setLayoutMode(mode);

        // The normal view sets volumes directly, because updateVolumeFocus returns early in that
        // mode.
        if (mode == ViewMode.NORMAL_VIEW) {
            setPlayerVolume(mainPanel.player, true);
            for (ChannelPlayer player : extraPanels) {
                setPlayerVolume(player.player, false);
            }
        } else {
            // Any other mode hands sound to the panel that currently has focus in the layout.
            updateVolumeFocus(multiView.getFocusedPlayerIndex());
        }
    }

    // Only the focused panel keeps its sound outside the normal view.
    public final void updateVolumeFocus(int focusedIndex) {
        // Returns early in the normal view, so setLayoutMode alone sets the volumes there.
        if (multiView.getCurrentLayoutMode() == ViewMode.NORMAL_VIEW) return;

        if (mainPanel.player != null) {
            setPlayerVolume(mainPanel.player, focusedIndex == 0);
        }
        // A null entry is skipped and keeps its current volume.
        for (int i = 0; i < extraPanels.size(); i++) {
            ChannelPlayer player = extraPanels.get(i);
            if (player != null) {
                // Example: a focusedIndex of 2 unmutes only extraPanels.get(1). An index
                // matching no panel mutes all of them.
                setPlayerVolume(player.player, focusedIndex == i + 1);
            }
        }
    }

    /**
     * Ignores a null player and sets volume to 1 for enabled or 0 for disabled, catching any
     * exception from setVolume.
     */
    public static void setPlayerVolume(ExoPlayer player, boolean enabled) {
        if (player == null) return;
        float volume = enabled ? 1f : 0f;
        try {
            player.setVolume(volume);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Turns the controller off on every panel except the enlarged one and never turns one back on.
     * Example: with 3 panels and enlarged index 1, panels 0 and 2 lose their controllers.
     */
    public final void disableInactiveControllers() {
        if (multiView == null) return;
        for (int i = 0; i < 1 + extraPanels.size(); i++) {
            PlayerView playerView = getPanelPlayerView(i);
            // A panel whose view is null is skipped.
            if (playerView != null && i != multiView.getEnlargedPanelIndex()) {
                playerView.setUseController(false);
            }
        }
    }

    /**
     * Returns null for a negative or out-of-range index; index 0 returns the main view, which may
     * itself be null.
     */
    public final PlayerView getPanelPlayerView(int index) {
        if (index == 0) return mainPanel.playerView;
        int extraIndex = index - 1;
        if (extraIndex >= 0 && extraIndex < extraPanels.size()) {
            return extraPanels.get(extraIndex).playerView;
        }
        return null;
    }

    @Override
    public final void onStop() {
        // Each panel is reset before super.onStop runs, with null extras skipped.
        mainPanel.resetPlayer();
        for (ChannelPlayer player : extraPanels) {
            if (player != null) player.resetPlayer();
        }
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        // The main panel is released before being set to null, so index-based methods that read
        // mainPanel must not run until onViewCreated builds it again.
        mainPanel.release();
        // After this, mainPanel is null and the extra list is empty.
        mainPanel = null;
        // Every non-null extra is released before the list is cleared, so no player is left
        // running once the view is gone.
        for (ChannelPlayer player : extraPanels) {
            if (player != null) player.release();
        }
        extraPanels.clear();
        super.onDestroyView();
    }
}
