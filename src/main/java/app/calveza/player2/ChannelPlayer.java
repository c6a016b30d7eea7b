/*
 * Wraps one ExoPlayer inside an inflated PlayerView for a single Channel. The player is built with
 * buffer durations read from the "channelConfig" JSON, and the constructor wires the overlay
 * buttons. playChannel resets the per-channel indices and then either loads the channel on the
 * executor or calls prepareStreamLinks, which filters and reorders channel.urls, queues one media
 * source per link and starts playback. The Player.Listener callbacks handle the first ready state,
 * build the subtitle text and recover from errors by retrying, trying other MIME types or moving
 * to the next queued link. These paths share linkIndex, firstPlayback, retryCount and
 * triedMimeTypes.
 */
package app.calveza.player2;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import app.calveza.R;
import app.calveza.model.Channel;
import app.calveza.model.StreamLink;
import app.calveza.player.MovieLibrary;
import app.calveza.player.MultiViewPolicy;
import app.calveza.player.SeriesPicker;
import app.calveza.utils.AppUtils;
import app.calveza.utils.BoundedQueue;
import app.calveza.utils.ChannelConfig;

import callbacks.PlayerCallback;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.ChannelLoadTask;

public final class ChannelPlayer implements Player.Listener {
  /**
   * Maps a link URL to the MIME types already attempted for it during the MIME fallback in
   * onPlayerError. A link's entry is removed when that link first reaches STATE_READY, and
   * playChannel clears the whole map.
   */
  public final HashMap<String, List<String>> triedMimeTypes;
  public ExoPlayer player;
  public Channel channel;
  public PlayerCallback listener;
  public final ProgressBar loadingBar;
  public final TextView titleView;
  public final TextView subtitleView;
  public final Button previousLinkButton, nextLinkButton, linkButton, rewindButton, forwardButton, speedButton;
  public final DefaultTrackSelector trackSelector;
  public final Handler handler;
  public final AppCompatActivity activity;
  public final PlayerView playerView;
  public ExecutorService executor;
  /**
   * Counts consecutive delayed retries for errors whose type is not TYPE_SOURCE. onPlayerError
   * caps it at three, and the first ready state resets it to zero.
   */
  public int retryCount = 0;

  /**
   * Of these dialogs, only linkDialog is set here: prepareStreamLinks rebuilds it when there are
   * several links and sets it to null otherwise.
   */
  public AlertDialog qualityDialog = null, sourceDialog = null, contentDialog = null, linkDialog = null, settingsDialog = null;
  /**
   * linkIndex selects the entry of channel.urls used by the ready handler, the MIME fallback and
   * updateLinkButton. playChannel resets every index to 0 and currentWindow to -1.
   */
  public int sourceIndex = 0, contentIndex = 0, streamIndex = 0, linkIndex = 0, currentWindow = -1;
  /**
   * Stays true from startPlayback until the next STATE_READY. MIME fallback in onPlayerError only
   * runs while it is true.
   */
  public boolean firstPlayback = true;
  /**
   * Defaults for the four buffer durations in milliseconds; the constructor overwrites them with
   * any values found in "channelConfig".
   */
  public int minBufferMs = 50000;
  public int maxBufferMs = 50000;
  public int bufferForPlaybackMs = 2500;
  public int bufferForPlaybackAfterRebufferMs = 5000;
  /**
   * Keeps unique title pieces in insertion order for onMediaItemTransition to join. playChannel
   * and loadChannelAsync empty it.
   */
  public final LinkedHashSet<String> titleParts = new LinkedHashSet<>();

  public ChannelPlayer(AppCompatActivity activity) {
    triedMimeTypes = new HashMap<>();
    handler = new Handler(Looper.getMainLooper());
    this.activity = activity;
    // Four worker threads; loadChannelAsync runs ChannelLoadTask on this pool.
    executor = Executors.newFixedThreadPool(4);
    playerView = (PlayerView) LayoutInflater.from(activity).inflate(R.layout.player_view, null, true);
    trackSelector = new DefaultTrackSelector(activity);
    // Calling setPreferredTextLanguages with no arguments clears any preferred subtitle languages.
    // Allowing undetermined languages lets text tracks without a language tag still be chosen.
    trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguages().setSelectUndeterminedTextLanguage(true));
    try {
      // The buffer fields must be read before the load control is built below, which takes them
      // only at build time. If the config is not valid JSON, the four defaults stay. For example,
      // {"minBufferMs":30000} changes only the minimum.
      JSONObject configJson = new JSONObject(AppUtils.config.getString("channelConfig"));
      minBufferMs = configJson.optInt("minBufferMs", 50000);
      maxBufferMs = configJson.optInt("maxBufferMs", 50000);
      bufferForPlaybackMs = configJson.optInt("bufferForPlaybackMs", 2500);
      bufferForPlaybackAfterRebufferMs = configJson.optInt("bufferForPlaybackAfterRebufferMs", 5000);
    } catch (JSONException e) {
      e.getMessage();
    }
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs).build();
    DefaultRenderersFactory factory = new DefaultRenderersFactory(activity);
    // Turns on extension renderers when they are present, while built-in renderers stay preferred.
    factory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
    MultiViewPolicy.configureFactory(factory);
    playerView.setPlayer(player = new ExoPlayer.Builder(activity, factory).setTrackSelector(trackSelector).setLoadControl(loadControl).build());
    playerView.setUseController(true);
    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    // Registers this object so that every Player.Listener override below receives the player's
    // events.
    player.addListener(this);
    loadingBar = playerView.findViewById(R.id.player_loading);
    titleView = playerView.findViewById(R.id.exo_video_title);
    subtitleView = playerView.findViewById(R.id.exo_video_info);
    playerView.setControllerAnimationEnabled(false);
    linkButton = playerView.findViewById(R.id.exo_source);
    nextLinkButton = playerView.findViewById(R.id.exo_next_link);
    previousLinkButton = playerView.findViewById(R.id.exo_prev_link);
    rewindButton = playerView.findViewById(R.id.exo_rew_15);
    forwardButton = playerView.findViewById(R.id.exo_fwd_15);
    speedButton = playerView.findViewById(R.id.exo_speed);
    // The codes 0 to 5 tell the shared ButtonClickListener type which of the six overlay buttons
    // was clicked.
    linkButton.setOnClickListener(new ButtonClickListener(this, 0));
    nextLinkButton.setOnClickListener(new ButtonClickListener(this, 1));
    previousLinkButton.setOnClickListener(new ButtonClickListener(this, 2));
    rewindButton.setOnClickListener(new ButtonClickListener(this, 3));
    forwardButton.setOnClickListener(new ButtonClickListener(this, 4));
    speedButton.setOnClickListener(new ButtonClickListener(this, 5));
    // Asks the host to switch to multi-view.
    playerView.findViewById(R.id.exo_multiview).setOnClickListener(view -> { if (listener != null) listener.onMultiViewRequested(); });
  }

  /**
   * MovieLibrary.ready runs first for every state. Only the first STATE_READY after startPlayback
   * runs the setup block; later ready states skip it.
   */
  @Override
  public final void onPlaybackStateChanged(int playbackState) {
    MovieLibrary.ready(this, playbackState);
    if (playbackState == Player.STATE_READY && firstPlayback) {
      if (channel != null) {
        ArrayList<StreamLink> urls = channel.urls;
        if (urls != null && linkIndex < urls.size()) {
          String url = channel.urls.get(linkIndex).url;
          // Drops the MIME history of the link that is now playing, so a later failure of that
          // link starts the fallback list again.
          triedMimeTypes.remove(url);
        }
      }
      retryCount = 0;
      if (loadingBar != null) loadingBar.setVisibility(View.GONE);
      if (!player.isCurrentMediaItemLive()) {
        // Non-live items are moved to 1 ms into the current item, while live items keep their
        // default position.
        player.seekTo(1L);
      }
      // Clearing the flag stops rebuffering or seeking from repeating this block until
      // startPlayback sets it again.
      firstPlayback = false;
      return;
    }
    if (playbackState == Player.STATE_BUFFERING) {
      try {
        // Buffering means loading has resumed, so any earlier error text is removed. Any Throwable
        // from the view is swallowed.
        playerView.setCustomErrorMessage(null);
        return;
      } catch (Throwable ignored) {
        return;
      }
    }
    // STATE_ENDED is treated as the end of the programme and shown as an error message.
    if (playbackState == Player.STATE_ENDED) {
      showError("Chương trình bạn đang xem đã kết thúc. Vui lòng chuyển sang các nội dung khác!");
    }
  }

  /**
   * These empty overrides leave the other Player.Listener events unhandled.
   */
  @Override
  public final void onCues(CueGroup cueGroup) {}

  @Override
  public final void onIsLoadingChanged(boolean value) {}

  @Override
  public final void onAudioAttributesChanged(AudioAttributes value) {}

  @Override
  public final void onSurfaceSizeChanged(int first, int second) {}

  @Override
  public final void onAvailableCommandsChanged(Player.Commands value) {}

  @Override
  public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

  @Override
  public final void onTracksChanged(Tracks value) {}

  @Override
  public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {}

  @Override
  public final void onIsPlayingChanged(boolean value) {}

  @Override
  public final void onVideoSizeChanged(VideoSize value) {}

  @Override
  public final void onSkipSilenceEnabledChanged(boolean value) {}

  @Override
  public final void onPlaybackSuppressionReasonChanged(int value) {}

  @Override
  public final void onRepeatModeChanged(int value) {}

  /**
   * Rebuilds channel.urls in place. A link is dropped if its lowercased name equals a blacklisted
   * name, or if its lowercased URL contains any blacklisted fragment. Of the remaining links,
   * names containing "fullhd" or "full hd" go first, each group keeping its order. Example: links
   * A "HD", B "FullHD" and C with a null name, with the blacklisted name "hd", become [B, C].
   */
  public final void prepareStreamLinks() {
    if (channel == null || player == null) return;
    var priority = new ArrayList<StreamLink>();
    var normal = new ArrayList<StreamLink>();
    ArrayList<String> streamNames;
    try {
      // The value is a comma-separated list, trimmed and lowercased, so " Foo , bar" becomes
      // ["foo", "bar"]. Any exception leaves the list empty, which turns off name filtering.
      String names = new JSONObject(AppUtils.config.getString("blacklists")).optString("stream_names", "");
      streamNames = names.isEmpty() ? new ArrayList<>()
          : Arrays.stream(names.split(",")).map(String::trim).map(String::toLowerCase)
          .collect(Collectors.toCollection(ArrayList::new));
    } catch (Exception e) {
      streamNames = new ArrayList<>();
    }
    ArrayList<String> blacklistUrls;
    try {
      String urls = new JSONObject(AppUtils.config.getString("blacklists")).optString("urls", "");
      // The empty check matters here: splitting "" yields one empty entry, and every URL contains
      // the empty string, so without the check all links would be dropped.
      blacklistUrls = urls.isEmpty() ? new ArrayList<>()
          : Arrays.stream(urls.split(",")).map(String::trim).map(String::toLowerCase)
          .collect(Collectors.toCollection(ArrayList::new));
    } catch (Exception e) {
      blacklistUrls = new ArrayList<>();
    }
    links:
    for (StreamLink streamLink : channel.urls) {
      // Names are matched exactly, while URLs match on a substring.
      if (streamLink.name != null && streamNames.contains(streamLink.name.toLowerCase())) continue;
      for (String blacklistUrl : blacklistUrls) {
        if (streamLink.url.toLowerCase().contains(blacklistUrl)) continue links;
      }
      if (streamLink.name != null && (streamLink.name.toLowerCase().contains("fullhd") || streamLink.name.toLowerCase().contains("full hd"))) priority.add(streamLink);
      else normal.add(streamLink);
    }
    // The list is reordered in place, so item index i in the player lines up with channel.urls[i]
    // and with linkIndex.
    channel.urls.clear();
    channel.urls.addAll(priority);
    channel.urls.addAll(normal);
    // If every link was filtered out, the error is shown without stopping or changing the player.
    if (channel.urls.isEmpty()) {
      showError("Chương trình chưa bắt đầu. Vui lòng quay lại sau!");
      return;
    }
    // With one link there is nothing to choose, so the link button is hidden. Otherwise, links
    // without a name are labelled with their 1-based position in the dialog, which preselects
    // linkIndex.
    if (channel.urls.size() <= 1) {
      if (linkButton != null) linkButton.setVisibility(View.GONE);
      linkDialog = null;
    } else {
      if (linkButton != null) linkButton.setVisibility(View.VISIBLE);
      String[] linkNames = new String[channel.urls.size()];
      for (int i = 0; i < channel.urls.size(); i++) {
        String name = channel.urls.get(i).name;
        if (name == null) name = "Link " + (i + 1);
        linkNames[i] = name;
      }
      linkDialog = MediaSourceHelper.createSingleChoiceDialog(activity, linkNames, "Chọn nguồn phát", linkIndex, new ChannelDialogTarget(this, 0));
    }
    // stop alone keeps the queued items, so the items are also cleared before one source per link
    // is queued in channel.urls order.
    resetPlayer();
    player.clearMediaItems();
    for (StreamLink url : channel.urls) player.addMediaSource(MediaSourceHelper.createMediaSource(activity, url, AppUtils.guessMimeType(url)));
    startPlayback();
    updateLinkButton();
  }

  @Override
  public final void onAudioSessionIdChanged(int value) {}

  @Override
  public final void onPlaybackParametersChanged(PlaybackParameters value) {}

  @Override
  public final void onPositionDiscontinuity(int value) {}

  @Override
  public final void onPlayerErrorChanged(PlaybackException error) {}

  @Override
  public final void onMetadata(Metadata value) {}

  @Override
  public final void onShuffleModeEnabledChanged(boolean value) {}

  @Override
  public final void onRenderedFirstFrame() {}

  /**
   * prepare runs before play, and firstPlayback is set again so that the next ready state runs the
   * setup in onPlaybackStateChanged. It does nothing after release.
   */
  public final void startPlayback() {
    if (player == null) return;
    player.prepare();
    // Re-arms the one-time ready handling in onPlaybackStateChanged.
    firstPlayback = true;
    player.play();
  }

  public final void release() {
    // Pending retries posted from onPlayerError are dropped first so they never run against a player nulled
    // below.
    handler.removeCallbacksAndMessages(null);
    if (executor != null) {
      // shutdownNow interrupts running load tasks. Setting both fields to null makes a second
      // release call do nothing.
      executor.shutdownNow();
      executor = null;
    }
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /**
   * When SeriesPicker.open returns true, nothing is reset or played here. Otherwise channel must
   * be non-null, since its name is read directly.
   */
  public final void playChannel() {
    if (SeriesPicker.open(this)) {
      return;
    }
    titleParts.clear();
    linkIndex = 0;
    streamIndex = 0;
    contentIndex = 0;
    sourceIndex = 0;
    currentWindow = -1;
    titleView.setText(channel.name);
    triedMimeTypes.clear();
    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
    try { playerView.setCustomErrorMessage(null); } catch (Throwable ignored) {}
    // JSON channels are loaded on the executor. Every other type already holds its links and goes
    // straight to prepareStreamLinks.
    if (channel.type == Channel.ChannelType.JSON) {
      loadChannelAsync();
    } else {
      prepareStreamLinks();
    }
  }

  /**
   * It must not be called after release, because executor is then null.
   */
  public final void loadChannelAsync() {
    titleParts.clear();
    linkIndex = 0;
    executor.execute(new ChannelLoadTask(this, 6, activity));
  }

  /**
   * Only shows the message and hides the loading bar; the player is neither stopped nor cleared.
   */
  public final void showError(String message) {
    try { playerView.setCustomErrorMessage(message); } catch (Throwable ignored) {}
    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
  }

  @Override
  public final void onDeviceInfoChanged(DeviceInfo value) {}

  @Override
  public final void onPlayWhenReadyChanged(boolean flag, int value) {}

  @Override
  public final void onDeviceVolumeChanged(int value, boolean flag) {}

  /**
   * Sets the subtitle from the new item's tag, which is cast to String. If titleParts is
   * non-empty, the parts are joined with " - ". For example, parts ["News", "Live"] and tag "HD1"
   * give "News - Live - HD1", while a blank tag or "Live" gives "News - Live". Items without a
   * local configuration leave the subtitle unchanged.
   */
  @Override
  public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
    if (mediaItem != null) {
      MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
      if (localConfiguration != null) {
        String title = (String) localConfiguration.tag;
        if (!titleParts.isEmpty()) {
          // Join the collected parts with " - " and append the item title
          StringBuilder builder = new StringBuilder();
          Iterator<String> iterator = titleParts.iterator();
          if (iterator.hasNext()) {
            while (true) {
              builder.append(iterator.next());
              if (!iterator.hasNext()) {
                break;
              }
              builder.append(" - ");
            }
          }
          String joined = builder.toString();
          if (title != null && !title.trim().isEmpty() && !titleParts.contains(title)) {
            title = joined + " - " + title;
          } else {
            title = joined;
          }
        }
        if (subtitleView != null) {
          subtitleView.setText(title);
        }
        // A remote channel step turns auto-show off (EpisodeNavigation), so it does not pop the controls.
        if (!playerView.isControllerFullyVisible() && playerView.getControllerAutoShow()) {
          playerView.showController();
        }
      }
    }
  }

  @Override
  public final void onVolumeChanged(float value) {}

  /**
   * Errors are handled in order: reloading after a live-window error, delayed retries, MIME
   * fallback, moving to the next queued item, and finally an error message.
   */
  @Override
  public final void onPlayerError(PlaybackException error) {
    error.getMessage();
    if (error.getCause() != null) {
      error.getCause().getMessage();
    }
    Objects.toString(error.getCause());
    boolean isExoError = error instanceof ExoPlaybackException;
    if (isExoError) {
      ExoPlaybackException exoError = (ExoPlaybackException) error;
      if (exoError.type == ExoPlaybackException.TYPE_SOURCE) {
        // Walks the cause chain of the source exception and stops at the first
        // BehindLiveWindowException.
        for (Throwable cause = exoError.getSourceException(); cause != null; cause = cause.getCause()) {
          if (cause instanceof BehindLiveWindowException) {
            // Retry the current item unless these errors pile up within the time window
            BoundedQueue errorTimes = ChannelConfig.errorQueue;
            errorTimes.add(System.currentTimeMillis());
            // The current item is reloaded at its default position unless the queue is full and
            // its first and last timestamps lie within errorDurationMillis. That case means the
            // errors are coming too fast, so the code moves on instead.
            if (errorTimes.maxSize > errorTimes.size() || (Long) errorTimes.getLast() - (Long) errorTimes.getFirst() > ChannelConfig.errorDurationMillis) {
              player.seekToDefaultPosition();
              player.prepare();
              return;
            }
            Timeline timeline = player.getCurrentTimeline();
            int nextIndex;
            if (timeline.isEmpty()) {
              nextIndex = C.INDEX_UNSET;
            } else {
              int currentIndex = player.getCurrentMediaItemIndex();
              int repeatMode = player.getRepeatMode();
              // REPEAT_MODE_ONE is looked up as REPEAT_MODE_OFF so that the next index is never the
              // current item repeating itself.
              int mode = repeatMode == Player.REPEAT_MODE_ONE ? Player.REPEAT_MODE_OFF : repeatMode;
              nextIndex = timeline.getNextWindowIndex(currentIndex, mode, player.getShuffleModeEnabled());
            }
            // With no next item, the whole channel is restarted. If that leaves items in the
            // timeline, the error history is cleared and handling ends here.
            if (nextIndex == C.INDEX_UNSET) {
              resetPlayer();
              playChannel();
              if (player.getCurrentTimeline().getWindowCount() > 0) {
                ChannelConfig.errorQueue.clear();
                return;
              }
            }
            // After the break, a TYPE_SOURCE error skips the retry block and reaches the fallback
            // and next-item steps.
            break;
          }
        }
      }
    }
    // Only errors whose type is not TYPE_SOURCE get up to three retries, 500 ms apart. The fourth such error
    // resets the counter and falls through. Reaching STATE_READY also resets it.
    if (!isExoError || ((ExoPlaybackException) error).type != ExoPlaybackException.TYPE_SOURCE) {
      if (retryCount < 3) {
        retryCount++;
        error.getMessage();
        handler.postDelayed(new PlayerTask(this, 5), 500L);
        return;
      }
      retryCount = 0;
    }
    fallback:
    {
      // MIME fallback only happens before the first ready state. It needs a source error of type
      // UnrecognizedInputFormatException or ParserException, or a message naming missing extractors.
      if (firstPlayback && isExoError) {
        ExoPlaybackException exoError = (ExoPlaybackException) error;
        if (exoError.type == ExoPlaybackException.TYPE_SOURCE) {
          IOException sourceError = exoError.getSourceException();
          if (!(sourceError instanceof UnrecognizedInputFormatException) && !(sourceError instanceof ParserException)) {
            exoError.getSourceException();
            String message = exoError.getSourceException().getMessage();
            // Any other source error leaves the fallback block and goes to the next-item step.
            if (message == null || !message.contains("None of the available extractors")) {
              break fallback;
            }
          }
          if (channel != null) {
            ArrayList<StreamLink> urls = channel.urls;
            if (urls != null && linkIndex < urls.size()) {
              StreamLink link = channel.urls.get(linkIndex);
              String url = link.url;
              // UDP, RTP, RTSP and RTSPS links are never retried with another MIME type.
              boolean isUdp = url != null && url.toLowerCase().startsWith("udp://");
              boolean isRtp = url != null && url.toLowerCase().startsWith("rtp://");
              if (!isUdp && !isRtp) {
                boolean isRtsp;
                if (url != null) {
                  String lowerUrl = url.toLowerCase();
                  isRtsp = lowerUrl.startsWith("rtsp://") || lowerUrl.startsWith("rtsps://");
                } else {
                  isRtsp = false;
                }
                if (!isRtsp) {
                  // Try the remaining MIME types for this link
                  List<String> tried = triedMimeTypes.computeIfAbsent(url, key -> new ArrayList<>());
                  tried.toString();
                  if (tried.isEmpty()) {
                    tried.add(AppUtils.guessMimeType(link));
                  }
                  tried.toString();
                  for (String mimeType : MediaSourceHelper.MIME_TYPES) {
                    if (!tried.contains(mimeType)) {
                      // The queue is replaced by this single source, so afterwards the next-item
                      // step finds no other link unless repeat-all is set.
                      player.clearMediaItems();
                      MediaSource mediaSource = MediaSourceHelper.createMediaSource(activity, link, mimeType);
                      if (mediaSource != null) {
                        player.addMediaSource(mediaSource);
                        startPlayback();
                        tried.add(mimeType);
                        return;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    error.getMessage();
    // REPEAT_MODE_ONE is treated as off here as well, so a single item repeating itself does not
    // count as a next item.
    Timeline timeline = player.getCurrentTimeline();
    int nextIndex;
    if (timeline.isEmpty()) {
      nextIndex = C.INDEX_UNSET;
    } else {
      int currentIndex = player.getCurrentMediaItemIndex();
      int repeatMode = player.getRepeatMode();
      int mode = repeatMode == Player.REPEAT_MODE_ONE ? Player.REPEAT_MODE_OFF : repeatMode;
      nextIndex = timeline.getNextWindowIndex(currentIndex, mode, player.getShuffleModeEnabled());
    }
    if (nextIndex != C.INDEX_UNSET) {
      // Moving on clears the error history, so the live-window limit starts fresh for the new
      // item.
      ChannelConfig.errorQueue.clear();
      Timeline currentTimeline = player.getCurrentTimeline();
      int targetIndex;
      if (currentTimeline.isEmpty()) {
        targetIndex = C.INDEX_UNSET;
      } else {
        int currentIndex = player.getCurrentMediaItemIndex();
        int repeatMode = player.getRepeatMode();
        int mode = repeatMode == Player.REPEAT_MODE_ONE ? Player.REPEAT_MODE_OFF : repeatMode;
        targetIndex = currentTimeline.getNextWindowIndex(currentIndex, mode, player.getShuffleModeEnabled());
      }
      if (targetIndex == C.INDEX_UNSET) {
        player.seekToNextMediaItem();
      } else if (targetIndex == player.getCurrentMediaItemIndex()) {
        // This branch is taken under repeat-all with one queued item, where the next index is the
        // current one, so that item restarts from its default position.
        player.seekToDefaultPosition(player.getCurrentMediaItemIndex());
      } else {
        player.seekToDefaultPosition(targetIndex);
      }
      startPlayback();
      return;
    }
    // The player is left in its failed state and only the message is shown.
    showError("Link lỗi! Vui lòng chuyển sang link khác hoặc thử lại sau.");
  }

  public final void resetPlayer() {
    if (player != null) {
      // stop keeps the queued media items; callers that rebuild the queue clear it separately.
      player.stop();
    }
  }

  @Override
  public final void onCues(List<Cue> value) {}

  public final void updateLinkButton() {
    // Does nothing when there are no links or linkIndex is out of range; otherwise an unnamed link
    // shows as "Link n", 1-based.
    if (linkButton == null || channel == null || channel.urls == null || channel.urls.isEmpty() || linkIndex >= channel.urls.size()) return;
    String name = channel.urls.get(linkIndex).name;
    linkButton.setText(name != null ? name : "Link " + (linkIndex + 1));
  }
}
