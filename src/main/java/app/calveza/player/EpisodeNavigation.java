/*
 * Steps playback to the previous or next entry of a navigation list, triggered by on-screen
 * buttons that bind attaches or by remote D-pad keys that reach remoteKey directly or through
 * remoteView. channels picks the list from several sources in priority order, findIndex locates
 * the playing channel in it, and onClick stores the neighbour on the fragment, resets and rebinds
 * the player, then syncs the channel and group list selection. Right presses seek forward instead.
 * The three static seek fields are shared by all calls, so quick repeated presses build on the
 * previous target rather than the reported position.
 */
package app.calveza.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import adapters.ChannelAdapter;

import app.calveza.access.Access;
import app.calveza.main.HostActivity;
import app.calveza.model.Channel;
import app.calveza.model.Playlist;
import app.calveza.model.StreamLink;
import app.calveza.utils.AugmentedPlaylist;
import app.calveza.utils.StateHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

import app.calveza.ui.PlayerFragment;

import app.calveza.player2.ChannelPlayer;
import app.calveza.player2.ViewMode;

public final class EpisodeNavigation implements View.OnClickListener {
    /**
     * seekPlayer, seekTarget and seekTime hold the player last seeked, the position it was sent
     * to, and the elapsed-realtime of that press; only seekForward reads and writes them.
     */
    private static Object seekPlayer;
    private static long seekTarget;
    private static long seekTime;

    private final PlayerFragment fragment;

    /**
     * Offset added to the current index: -1 for previous, +1 for next; remoteKey passes 1 for up
     * and -1 for down.
     */
    private final int delta;

    public EpisodeNavigation(PlayerFragment fragment, int delta) {
        this.fragment = fragment;
        this.delta = delta;
    }

    public static void bind(PlayerFragment fragment) {
        bindOne(fragment, "tlg_episode_previous", -1);
        bindOne(fragment, "tlg_episode_next", 1);
    }

    /**
     * The button id is resolved by name at runtime; when the layout has no such view, findViewById
     * gives null and nothing is bound. Without a main panel no button is bound.
     */
    private static void bindOne(PlayerFragment fragment, String name, int delta) {
        ChannelPlayer panel = fragment.mainPanel;
        if (panel == null)
            return;

        View playerView = panel.playerView;
        Context context = playerView.getContext();
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        View button = playerView.findViewById(id);
        if (button != null)
            button.setOnClickListener(new EpisodeNavigation(fragment, delta));
    }

    /**
     * Priority order: the TvFavorites list, then the MovieSingles list, then the fragment's
     * playlistChannels, then the channels of the shared augmented playlist; null when none
     * applies.
     */
    private static ArrayList channels(PlayerFragment fragment) {
        ArrayList tvFavorites = TvFavorites.navigation(fragment);
        if (tvFavorites != null)
            return tvFavorites;

        ArrayList single = MovieSingles.navigation(fragment);
        if (single != null)
            return single;

        if (fragment.playlistChannels != null)
            return fragment.playlistChannels;

        Object state = StateHolder.INSTANCE.augmentedPlaylist.getValue();
        if (state instanceof AugmentedPlaylist) {
            Playlist playlist = ((AugmentedPlaylist) state).playlist;
            return playlist == null ? null : playlist.getChannels();
        }
        return null;
    }

    /**
     * Falls back from equals to a scan. When the channel has a first URL, only entries with that
     * same URL count: one that also matches name and group wins at once, otherwise the first
     * same-URL entry is used. Example: list [A(url u, name x), B(url u, name y)] and a channel
     * (url u, name y) gives 1; with name z it gives 0. Without a URL, only a name and group match
     * counts, else -1.
     */
    private static int findIndex(ArrayList channels, Channel channel) {
        int index = channels.indexOf(channel);
        if (index >= 0)
            return index;

        String url = firstUrl(channel);
        int sameUrl = -1;
        for (int i = 0, size = channels.size(); i < size; i++) {
            Channel item = (Channel) channels.get(i);
            if (item == null)
                continue;
            String itemUrl = firstUrl(item);
            if (url != null && !url.equals(itemUrl))
                continue;
            if (Objects.equals(item.name, channel.name)
                    && Objects.equals(item.group, channel.group))
                return i;
            if (url != null && sameUrl < 0)
                sameUrl = i;
        }
        return sameUrl;
    }

    /**
     * Null when there are no urls or the first is null; the list's elements are read as
     * StreamLink.
     */
    private static String firstUrl(Channel channel) {
        if (channel == null || channel.urls == null || channel.urls.isEmpty()
                || channel.urls.get(0) == null)
            return null;
        return ((StreamLink) channel.urls.get(0)).url;
    }

    /**
     * Returning true consumes the key. VideoInfoOverlay sees every key before any filtering.
     */
    public static boolean remoteKey(HostActivity activity, KeyEvent event) {
        VideoInfoOverlay.key(activity, event);

        int code = event.getKeyCode();
        int direction;

        // 1 / -1 step through the list, 0 seeks forward, 2 reloads the current group
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = 1;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = -1;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = 0;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = 2;
                break;
            default:
                return false;
        }

        // Only acts while the player fragment is found and visible.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
        if (!(fragment instanceof PlayerFragment) || !fragment.isVisible())
            return false;

        PlayerFragment player = (PlayerFragment) fragment;
        ChannelPlayer panel = player.mainPanel;
        // In single-movie mode, up and down step on the non-down action and only consume the down
        // event, so a held key steps once. This check comes before the view-mode and
        // list-visibility checks.
        if (MovieSingles.canNavigate(player) && direction != 0 && direction != 2) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                EpisodeNavigation navigation = new EpisodeNavigation(player, direction);
                navigation.onClick(player.mainPanel.playerView);
            }
            return true;
        }
        MultiViewLayout layout = player.multiView;
        // Only the normal, non-split layout takes remote keys.
        if (layout == null || layout.getCurrentLayoutMode() != ViewMode.NORMAL_VIEW)
            return false;

        View channelList = player.containerLayout;
        // Keys are left to the channel list while its container is showing.
        if (channelList == null || channelList.getVisibility() != View.GONE)
            return false;
        if (panel == null)
            return false;

        PlayerView playerView = panel.playerView;
        // Also declines while the controller is fully visible, so the keys drive the controls, or
        // while Access.valid() is false.
        if (playerView == null || playerView.isControllerFullyVisible() || !Access.valid())
            return false;

        // Only the right key's release ends the seek overlay; other releases are still consumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (direction == 0)
                SeekOverlay.release(playerView);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int repeat = event.getRepeatCount();
            // Held up, down or left keys act once; right repeats pass through, so holding it keeps
            // seeking.
            if (direction != 0 && repeat != 0)
                return true;

            // Left repopulates the channel list from the current group's ArrayList in
            // channelsByGroup.
            if (direction == 2) {
                if (player.channelsByGroup != null && player.currentGroup != null) {
                    Object channels = player.channelsByGroup.get(player.currentGroup);
                    if (channels instanceof ArrayList)
                        player.populateChannels((ArrayList) channels);
                }
            } else if (direction == 0) {
                seekForward(playerView);
            }
            else {
                // Turns off auto-show (ChannelPlayer then does not show the controller on the new
                // item either) and hides the controller before stepping, so a remote step does
                // not pop the controls.
                playerView.setControllerAutoShow(false);
                playerView.hideController();
                EpisodeNavigation navigation = new EpisodeNavigation(player, direction);
                navigation.onClick(playerView);
            }
        } else {
            // Action types other than down and up are not consumed.
            return false;
        }
        return true;
    }

    /**
     * Walks the ContextWrapper chain to the HostActivity; it stops with false at a non-wrapper or
     * a wrapper whose base is itself, which would otherwise loop forever.
     */
    public static boolean remoteView(PlayerView playerView, KeyEvent event) {
        Context context = playerView.getContext();
        while (!(context instanceof HostActivity)) {
            if (!(context instanceof ContextWrapper))
                return false;
            ContextWrapper wrapper = (ContextWrapper) context;
            Context base = wrapper.getBaseContext();
            if (wrapper == base)
                return false;
            context = base;
        }
        return remoteKey((HostActivity) context, event);
    }

    /**
     * Presses chain: when the previous press was at most 1000 ms ago on the same player and its
     * target is still ahead of the reported position, the new step starts from that target.
     * Example: at 10 s a press seeks to 10 s + STEP; a second press 0.5 s later, while the player
     * still reports about 10.2 s, seeks to 10 s + 2×STEP. The target is clamped to the duration
     * when that is non-negative.
     */
    private static void seekForward(PlayerView playerView) {
        Player player = playerView.getPlayer();
        String message;
        if (player == null || !player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
            message = "Video chưa sẵn sàng hoặc không hỗ trợ tua";
        } else {
            if (!player.isCurrentMediaItemSeekable()) {
                message = "Video chưa sẵn sàng hoặc không hỗ trợ tua";
            } else if (player.isCurrentMediaItemLive()) {
                message = "Kênh trực tiếp không hỗ trợ tua 15 giây";
            } else {
                long position = player.getCurrentPosition();
                long now = SystemClock.elapsedRealtime();
                long elapsed = now - seekTime;
                // The press time is stored before the comparison, so each press measures from the
                // one before it.
                seekTime = now;
                if (elapsed <= 1000L && player == seekPlayer && seekTarget > position)
                    position = seekTarget;
                seekPlayer = player;

                long duration = player.getDuration();
                long target = position + SeekMath.STEP;
                if (duration >= 0L && target > duration)
                    target = duration;
                seekTarget = target;
                player.seekTo(target);
                SeekOverlay.show(playerView, target, duration);
                return;
            }
        }
        // Reached only when the player is missing, cannot seek, or is live.
        Toast.makeText(playerView.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks the new channel up in the current group's list, not the navigation list, and returns
     * quietly if it is absent. HostActivity.defaultIndex is set even when no adapter exists; with
     * an adapter, the list is reassigned, the row checked and scrolled to, and the group row
     * checked.
     */
    private static void updateSelection(PlayerFragment player, Channel channel) {
        if (player.channelsByGroup == null)
            return;

        String group = player.currentGroup;
        Object channels = player.channelsByGroup.get(group);
        if (channels == null)
            return;

        ArrayList list = (ArrayList) channels;
        int index = findIndex(list, channel);
        if (index < 0)
            return;

        HostActivity.defaultIndex = index;
        ChannelAdapter adapter = player.channelAdapter;
        if (adapter == null)
            return;
        adapter.items = list;
        adapter.notifyDataSetChanged();

        ListView channelListView = player.channelListView;
        if (channelListView != null) {
            channelListView.setItemChecked(index, true);
            channelListView.setSelection(index);
        }
        int groupIndex = player.groupNames.indexOf(group);
        if (groupIndex >= 0 && player.groupListView != null)
            player.groupListView.setItemChecked(groupIndex, true);
    }

    /**
     * MovieSingles.restore runs first. The list step is taken when single-movie navigation applies
     * or SeriesPicker.step does not handle the delta; otherwise SeriesPicker has moved and only
     * the controller is shown.
     */
    @Override
    public void onClick(View view) {
        ChannelPlayer panel = fragment.mainPanel;
        String message;
        if (panel == null) {
            message = "Danh sách phát chưa tải xong";
        } else {
            MovieSingles.restore(panel);
            if (MovieSingles.canNavigate(fragment) || !SeriesPicker.step(panel, delta)) {
                Channel channel = panel.channel;
                if (channel == null) {
                    message = "Danh sách phát chưa tải xong";
                } else {
                    ArrayList channels = channels(fragment);
                    if (channels == null) {
                        message = "Danh sách phát chưa tải xong";
                    } else {
                        int index = findIndex(channels, channel);
                        if (index < 0) {
                            message = "Link đang phát không còn trong playlist";
                        } else if ((index = index + delta) < 0) {
                            message = "Đang ở link đầu danh sách";
                        } else if (index >= channels.size()) {
                            message = "Đang ở link cuối danh sách";
                        } else {
                            Object object = channels.get(index);
                            if (object == null) {
                                message = "Danh sách phát chưa tải xong";
                            } else {
                                Channel next = (Channel) object;
                                // The new channel is stored on the fragment before the player is
                                // reset and rebound, and list selection is synced afterwards.
                                fragment.channel = next;
                                panel.resetPlayer();
                                fragment.bindChannel();
                                updateSelection(fragment, next);
                                VideoInfoOverlay.showController(panel);
                                return;
                            }
                        }
                    }
                }
            } else {
                VideoInfoOverlay.showController(panel);
                return;
            }
        }
        // All failure messages end here, shown with the clicked view's context.
        Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
