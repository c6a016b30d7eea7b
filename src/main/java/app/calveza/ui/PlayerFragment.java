package app.calveza.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;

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
import callbacks.QualityPickerListener;
import common.MathUtils;
import playback.Player;
import playback.VolumeEvent;
import tasks.ViewRunnable;
import tracks.ResolutionList;

import java.util.Objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Hosts one main ChannelPlayer and any extra panels in multiView. Panel index 0 is always
 * mainPlayablePanel, and index i + 1 is extraPlayablePanels.get(i). Every index-based method below
 * relies on this mapping.
 */
public class PlayerFragment extends Fragment {

    private static final String ARG_CHANNEL = "channel";

    public ChannelPlayer mainPlayablePanel;
    public LinkedHashMap channelsByGroup;
    public final ArrayList<ChannelPlayer> extraPlayablePanels = new ArrayList<>();
    public ListView groupListView;
    public final ArrayList<String> groupNames = new ArrayList<>();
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

    public androidx.appcompat.app.j_2 activePlayerDialog = null;

    @Override
    public final void y(Bundle savedInstanceState) {
        super.y(savedInstanceState);
        // When A is null, channel stays null.
        if (A != null) {
            channel = (Channel) A.getSerializable(ARG_CHANNEL);
        }
    }

    @Override
    public final View z(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(2131558470, container, false);
    }

    @Override
    public final void J(View view) {

        // multiView must be looked up first, because the main panel's view is added to it a few
        // lines below.
        multiView = view.findViewById(2131362183);

        mainPlayablePanel = new ChannelPlayer(M());
        mainPlayablePanel.listener = new MultiViewController(this, 2);
        PlayerGestureListener gestureListener = new PlayerGestureListener();
        gestureListener.fragment = this;
        gestureDetector = new GestureDetector(N(), gestureListener);
        // The zoom listener is tied to this particular PlayerView, so promotePanel rebuilds the
        // detector whenever the main panel changes.
        scaleDetector = new ScaleGestureDetector(N(), new PlayerZoomListener(mainPlayablePanel.playerView));

        multiView.setOnPanelLongClickListener(new MultiViewController(this, 3));
        multiView.setOnFocusChangeListener(new MultiViewController(this, 4));

        // The main panel's view is added before bindChannel starts playback, so it is already in
        // the layout when playChannel runs.
        multiView.addPlayerView(mainPlayablePanel.playerView);
        bindChannel();

        containerLayout = view.findViewById(2131361919);
        groupListView = view.findViewById(2131361909);
        channelListView = view.findViewById(2131361920);
        progressBar = view.findViewById(2131362234);

        StateHolder stateHolder = StateHolder.INSTANCE;
        // This throws instead of registering the observer against a null i0. The same check is
        // repeated before the second registration.
        if (i0 == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
        }
        // Both observers take i0 as the owner, so they are tied to i0 rather than to the fragment
        // itself.
        stateHolder.loadingState.d(i0, new MultiViewController(this, 0));

        Context context = N();
        channelAdapter = new ChannelAdapter(context, 2131558534);
        groupListView.setOnItemClickListener(new ChannelClickListener(this, 0));
        channelListView.setOnItemClickListener(new ChannelClickListener(this, 1));
        if (i0 == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
        }
        stateHolder.errorState.d(i0, new MultiViewController(this, 1));
        EpisodeNavigation.bind(this);
    }

    /**
     * Does nothing while r() is false, so no view field below is touched in that state.
     */
    public final void populateChannels(ArrayList<Channel> channels) {
        if (!r()) {
            return;
        }
        channelAdapter.items = channels;
        channelAdapter.notifyDataSetChanged();
        channelListView.setAdapter(channelAdapter);

        progressBar.setVisibility(View.GONE);
        channelListView.setVisibility(View.VISIBLE);

        // If currentGroup is not in groupNames, indexOf returns -1 and that -1 is passed to
        // setItemChecked.
        int groupIndex = groupNames.indexOf(currentGroup);
        groupListView.setItemChecked(groupIndex, true);

        // HostActivity.defaultIndex drives both the checked row and the scroll position, so the
        // two stay in step.
        channelListView.setItemChecked(HostActivity.defaultIndex, true);
        channelListView.setSelection(HostActivity.defaultIndex);
        containerLayout.setVisibility(View.VISIBLE);
        View previousFocus = channelListView;
        Objects.requireNonNull(previousFocus);
        // Posting delays the runnable until after this method returns and the list has taken the
        // new adapter.
        channelListView.post(new ViewRunnable(previousFocus, 28));
    }

    public final void showResolutionDialog() {
        if (!r() || j() == null || !AppUtils.isActivityAlive(j())) {
            return;
        }

        // With no track info yet there is nothing to choose from, so the dialog is not shown at
        // all.
        if (mainPlayablePanel.trackSelector.currentTrackInfo == null) {
            return;
        }

        ResolutionList resolutionList = new ResolutionList(o());
        Context dialogContext = N();
        String title = "Chọn độ phân giải";

        androidx.recyclerview.widget.b_2 resolutionPicker = new androidx.recyclerview.widget.b_2(
                dialogContext, mainPlayablePanel.player);

        resolutionPicker.y = new QualityPickerListener(
                this, 15, resolutionList);

        // The builder below reads its theme from w, so w must be set before the dialog is built.
        resolutionPicker.w = 2131951618;

        // Build the dialog with the AndroidX builder through reflection, else with the platform builder.
        Dialog dialog = null;
        try {
            Class<?> builderClass = androidx.appcompat.app.AlertDialog.Builder.class;
            Object builder = builderClass
                    .getConstructor(Context.class, int.class)
                    .newInstance(dialogContext, resolutionPicker.w);

            // The view is inflated from the builder's themed context so it takes on the dialog
            // theme rather than the activity theme.
            Context builderContext = (Context) builderClass.getMethod("getContext")
                    .invoke(builder);
            View view = LayoutInflater.from(builderContext)
                    .inflate(2131558467, null);

            // The OK listener is bound to this exact inflated view, so the same view must be the
            // one passed to setView.
            DialogInterface.OnClickListener positiveListener = resolutionPicker.n(view);

            builderClass.getMethod("setTitle", CharSequence.class).invoke(builder, title);
            builderClass.getMethod("setView", View.class).invoke(builder, view);
            builderClass.getMethod("setPositiveButton", int.class, DialogInterface.OnClickListener.class)
                    .invoke(builder, android.R.string.ok, positiveListener);
            builderClass.getMethod("setNegativeButton", int.class, DialogInterface.OnClickListener.class)
                    .invoke(builder, android.R.string.cancel, null);

            dialog = (Dialog) builderClass.getMethod("create").invoke(builder);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // The platform builder runs only when create() returned null. Any reflective failure has
        // already been rethrown above.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext, resolutionPicker.w);
            View view = LayoutInflater.from(builder.getContext())
                    .inflate(2131558467, null);
            DialogInterface.OnClickListener positiveListener = resolutionPicker.n(view);

            builder.setTitle(title)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, positiveListener)
                    .setNegativeButton(android.R.string.cancel, null);
            dialog = builder.create();
        }
        dialog.show();
    }

    /**
     * mainPlayablePanel must be assigned before this runs, and channel must be set.
     */
    public final void bindChannel() {
        mainPlayablePanel.channel = channel;
        mainPlayablePanel.playChannel();

        // A null or blank group falls back to a fixed label, so currentGroup is never null or
        // blank after this.
        currentGroup = (channel.group != null && !channel.group.trim().isEmpty())
                ? channel.group : "Chưa phân nhóm";
    }

    // Index 0 is the main panel; any other index becomes the new main panel. All other panels are released.
    public final void promotePanel(int panelIndex) {
        try {
            // Example: with 2 extra panels, total is 3 and the valid indices are 0 to 2. Index 2
            // promotes extraPlayablePanels.get(1).
            int total = 1 + extraPlayablePanels.size();
            if (panelIndex < 0 || panelIndex >= total) {
                Log.w("PlayerFragment", "Invalid panel index for fullscreen: " + panelIndex);
                return;
            }

            if (panelIndex == 0) {
                for (int i = extraPlayablePanels.size() - 1; i >= 0; i--) {
                    ChannelPlayer player = extraPlayablePanels.get(i);
                    if (player.playerView != null) multiView.removePlayerView(player.playerView);
                    player.release();
                }
                extraPlayablePanels.clear();
            } else {
                ChannelPlayer selected = extraPlayablePanels.get(panelIndex - 1);
                // The chosen panel is taken out of the list before the loop below, so it is
                // neither released nor removed from multiView.
                extraPlayablePanels.remove(panelIndex - 1);

                if (mainPlayablePanel.playerView != null) multiView.removePlayerView(mainPlayablePanel.playerView);
                // The old main panel's view leaves multiView before the panel is released.
                mainPlayablePanel.release();
                mainPlayablePanel = selected;
                // The old detector pointed at the released panel's view.
                scaleDetector = new ScaleGestureDetector(N(),
                        new PlayerZoomListener(mainPlayablePanel.playerView));

                for (int i = extraPlayablePanels.size() - 1; i >= 0; i--) {
                    ChannelPlayer player = extraPlayablePanels.get(i);
                    if (player.playerView != null) multiView.removePlayerView(player.playerView);
                    player.release();
                }
                extraPlayablePanels.clear();
            }

            // Multi-view may have hidden the controller and speed button. Both are brought back
            // for the single remaining panel.
            if (mainPlayablePanel.playerView != null) {
                mainPlayablePanel.playerView.setUseController(true);
                View speedButton = mainPlayablePanel.speedButton;
                if (speedButton != null) speedButton.setVisibility(View.VISIBLE);
            }

            MultiViewPolicy.restore(mainPlayablePanel);
            setLayoutMode(ViewMode.NORMAL_VIEW);

        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void setLayoutMode(ViewMode mode) {
        if (multiView == null) return;
        multiView.setLayoutMode(mode);

        // In the normal view, sound is fixed: the main panel is audible and every extra panel is
        // muted, regardless of focus.
        if (mode == ViewMode.NORMAL_VIEW) {
            setPlayerVolume(mainPlayablePanel.player, true);
            for (ChannelPlayer player : extraPlayablePanels) {
                setPlayerVolume(player.player, false);
            }
        } else {
            updateVolumeFocus(multiView.getFocusedPlayerIndex());
        }
    }

    // Only the focused panel keeps its sound outside the normal view.
    public final void updateVolumeFocus(int focusedIndex) {
        // The normal view's volume is owned by setLayoutMode, so this leaves it alone.
        if (multiView.getCurrentLayoutMode() == ViewMode.NORMAL_VIEW) return;

        if (mainPlayablePanel.player != null) {
            setPlayerVolume(mainPlayablePanel.player, focusedIndex == 0);
        }
        for (int i = 0; i < extraPlayablePanels.size(); i++) {
            ChannelPlayer player = extraPlayablePanels.get(i);
            if (player != null) {
                // Example: a focusedIndex of 2 unmutes only extraPlayablePanels.get(1). An index
                // matching no panel mutes all of them.
                setPlayerVolume(player.player, focusedIndex == i + 1);
            }
        }
    }

    public static void setPlayerVolume(Player player, boolean enabled) {
        if (player == null) return;
        // Only full volume or silence is ever requested here.
        float volume = enabled ? 1f : 0f;
        try {
            player.verifyThread();
            float clamped = MathUtils.clamp(volume, 0f, 1f);
            // An unchanged volume returns before any message or listener event is sent, so
            // repeated calls cost nothing.
            if (player.volume == clamped) return;
            // The value is stored before the message is sent, so the equality check above sees it
            // on the next call.
            player.volume = clamped;
            player.internalPlayer.handler.obtainMessage(32, clamped).sendToTarget();
            VolumeEvent volumeEvent = new VolumeEvent(clamped);
            player.listeners.sendEvent(22, volumeEvent);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void disableInactiveControllers() {
        if (multiView == null) return;
        for (int i = 0; i < 1 + extraPlayablePanels.size(); i++) {
            PlayerView playerView = getPanelPlayerView(i);
            // Only the enlarged panel keeps its controller. It is left as it is, not switched on
            // here.
            if (playerView != null && i != multiView.getEnlargedPanelIndex()) {
                playerView.setUseController(false);
            }
        }
    }

    public final PlayerView getPanelPlayerView(int index) {
        if (index == 0) return mainPlayablePanel.playerView;
        int extraIndex = index - 1;
        if (extraIndex >= 0 && extraIndex < extraPlayablePanels.size()) {
            return extraPlayablePanels.get(extraIndex).playerView;
        }
        // Negative or too-large indices give null. Callers check for null before use.
        return null;
    }

    @Override
    public final void I() {
        // Players are reset but kept, and the extra panels stay in the list.
        mainPlayablePanel.resetPlayer();
        for (ChannelPlayer player : extraPlayablePanels) {
            if (player != null) player.resetPlayer();
        }
        X = true;
    }

    @Override
    public final void B() {
        mainPlayablePanel.release();
        // After this, mainPlayablePanel is null and the extra list is empty.
        mainPlayablePanel = null;
        for (ChannelPlayer player : extraPlayablePanels) {
            if (player != null) player.release();
        }
        extraPlayablePanels.clear();
        X = true;
    }
}
