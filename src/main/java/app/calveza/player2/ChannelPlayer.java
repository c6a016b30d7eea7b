package app.calveza.player2;

import B0.G;

import F0.s0_2;

import I0.q_2;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import app.calveza.R;
import app.calveza.model.Channel;
import app.calveza.model.StreamLink;
import app.calveza.player.MovieLibrary;
import app.calveza.player.MultiViewPolicy;
import app.calveza.player.SeriesPicker;
import app.calveza.utils.AppUtils;
import app.calveza.utils.RetryWindow;
import app.calveza.utils.TimestampList;

import callbacks.PlayerCallback;

import h0.A_2;
import h0.D_2;
import h0.F_2;
import h0.I_2;
import h0.J_2;
import h0.K_2;
import h0.L_2;
import h0.M_2;
import h0.N_2;
import h0.U_2;
import h0.Y_2;
import h0.Z_2;
import h0.b0_2;
import h0.f0_2;
import h0.w_2;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import k0.v_2;
import k0.z_2;

import org.json.JSONException;
import org.json.JSONObject;

import p0.B_2;
import p0.H_2;
import p0.a0_2;
import p0.r_2;

import tasks.ChannelLoadTask;

import x1.p_2;

public final class ChannelPlayer implements M_2 {
  public final HashMap<String, List<String>> triedMimeTypes;
  public B_2 player;
  public Channel channel;
  public PlayerCallback playerCallback;
  public final ProgressBar loadingBar;
  public final TextView titleView;
  public final TextView subtitleView;
  public final Button previousLinkButton, nextLinkButton, linkButton, rewindButton, forwardButton, speedButton;
  public final q_2 trackSelector;
  public final Handler handler;
  public final androidx.appcompat.app.l_2 activity;
  public final PlayerView playerView;
  public ExecutorService executor;
  public int retryCount = 0;

  public androidx.appcompat.app.j_2 qualityDialog = null, sourceDialog = null, infoDialog = null, linkDialog = null, settingsDialog = null;
  public int stallCount = 0, bufferCount = 0, extractorCount = 0, linkIndex = 0, currentWindow = -1;
  public boolean firstPlayback = true;
  public int minBufferMs = 50000;
  public int maxBufferMs = 50000;
  public int bufferForPlaybackMs = 2500;
  public int bufferForPlaybackAfterRebufferMs = 5000;
  public final LinkedHashSet<String> errorMessages = new LinkedHashSet<>();

  public ChannelPlayer(androidx.appcompat.app.l_2 activity) {
    triedMimeTypes = new HashMap<>();
    handler = new Handler(Looper.getMainLooper());
    this.activity = activity;
    executor = Executors.newFixedThreadPool(4);
    playerView = (PlayerView) LayoutInflater.from(activity).inflate(R.layout.player_view, null, true);
    trackSelector = new q_2(activity);
    I0.j_2 parameters = trackSelector.e();
    I0.i_2 parametersBuilder = new I0.i_2(parameters);
    parametersBuilder.n();
    parametersBuilder.s = true;
    parametersBuilder.k = Y_2.d(new String[0]);
    trackSelector.j(new I0.j_2(parametersBuilder));
    // optInt never throws, so only unparsable JSON lands in the catch, and then all four buffer
    // fields keep their initial values.
    try {
      JSONObject configJson = new JSONObject(AppUtils.config.b("channelConfig"));
      minBufferMs = configJson.optInt("minBufferMs", 50000);
      maxBufferMs = configJson.optInt("maxBufferMs", 50000);
      bufferForPlaybackMs = configJson.optInt("bufferForPlaybackMs", 2500);
      bufferForPlaybackAfterRebufferMs = configJson.optInt("bufferForPlaybackAfterRebufferMs", 5000);
    } catch (JSONException e) {
      e.getMessage();
    }
    // Validate the buffer durations before building the load control
    p0.i_2.a(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
    p0.i_2.a(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
    p0.i_2.a(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs");
    p0.i_2.a(minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
    p0.i_2.a(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
    p0.i_2 loadControl = new p0.i_2(new J0.e_2(), minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, true);
    B0.q_2 factory = new B0.q_2(activity);
    factory.w = 1;
    MultiViewPolicy.configureFactory(factory);
    p0.m_2 playerBuilder = new p0.m_2(activity, factory);
    k0.a_2.k(!playerBuilder.v);
    playerBuilder.e = new F0.q_2(trackSelector, 3);
    k0.a_2.k(!playerBuilder.v);
    playerBuilder.f = new F0.q_2(loadControl, 2);
    k0.a_2.k(!playerBuilder.v);
    // v is only set after both fields are assigned, so each guard above runs while it is still
    // false.
    playerBuilder.v = true;
    playerView.setPlayer(player = new B_2(playerBuilder));
    playerView.setUseController(true);
    playerView.setResizeMode(0);
    player.H.a(this);
    loadingBar = playerView.findViewById(R.id.player_loading);
    titleView = (playerView.findViewById(R.id.exo_video_title));
    subtitleView = playerView.findViewById(R.id.exo_video_info);
    p_2 captionView = playerView.findViewById(R.id.exo_subtitles);
    if (captionView != null) captionView.setAnimationEnabled(false);
    linkButton = playerView.findViewById(R.id.exo_source);
    nextLinkButton = playerView.findViewById(R.id.exo_next_link);
    previousLinkButton = playerView.findViewById(R.id.exo_prev_link);
    rewindButton = playerView.findViewById(R.id.exo_rew_15);
    forwardButton = playerView.findViewById(R.id.exo_fwd_15);
    speedButton = playerView.findViewById(R.id.exo_speed);
    // The second argument tells the shared listener which button fired: 0 to 5 in the order
    // assigned here.
    linkButton.setOnClickListener(new ButtonClickListener(this, 0));
    nextLinkButton.setOnClickListener(new ButtonClickListener(this, 1));
    previousLinkButton.setOnClickListener(new ButtonClickListener(this, 2));
    rewindButton.setOnClickListener(new ButtonClickListener(this, 3));
    forwardButton.setOnClickListener(new ButtonClickListener(this, 4));
    speedButton.setOnClickListener(new ButtonClickListener(this, 5));
  }

  @Override
  public final void A(int playbackState) {
    MovieLibrary.ready(this, playbackState);
    // Runs once per startPlayback. It drops the MIME history of the current link and resets
    // retries, so a later failure starts the fallback afresh.
    if (playbackState == 3 && firstPlayback) {
      if (channel != null) {
        ArrayList<StreamLink> urls = channel.urls;
        if (urls != null && linkIndex < urls.size()) {
          String url = channel.urls.get(linkIndex).url;
          triedMimeTypes.remove(url);
        }
      }
      retryCount = 0;
      if (!player.l()) {
        player.p(1L, 5);
      }
      firstPlayback = false;
      return;
    }
    if (playbackState == 2) {
      try {
        playerView.setCustomErrorMessage(null);
        return;
      } catch (Throwable ignored) {
        return;
      }
    }
    // State 4 is treated as the end of the programme and shown as an error message.
    if (playbackState == 4) {
      showError("Chương trình bạn đang xem đã kết thúc. Vui lòng chuyển sang các nội dung khác!");
    }
  }

  @Override
  public final void B(j0.c_2 cueGroup) {}

  @Override
  public final void D(boolean value) {}

  @Override
  public final void E(K_2 value) {}

  @Override
  public final void G(int first, int second) {}

  @Override
  public final void H(L_2 value) {}

  @Override
  public final void I(D_2 mediaMetadata) {}

  @Override
  public final void J(b0_2 value) {}

  @Override
  public final void L(int reason, N_2 oldPosition, N_2 newPosition) {}

  @Override
  public final void M(boolean value) {}

  @Override
  public final void a(f0_2 value) {}

  @Override
  public final void b(boolean value) {}

  @Override
  public final void c(int value) {}

  @Override
  public final void d(int value) {}

  /**
   * Filters and reorders channel.urls in place, so dropped links are gone from the channel.
   * Calling this again, as the link dialog does, gives the same order.
   */
  public final void prepareStreamLinks() {
    if (channel == null || player == null) return;
    var priority = new ArrayList<StreamLink>();
    var normal = new ArrayList<StreamLink>();
    ArrayList<String> streamNames;
    try {
      String names = new JSONObject(AppUtils.config.b("blacklists")).optString("stream_names", "");
      streamNames = names.isEmpty() ? new ArrayList<>()
          : Arrays.stream(names.split(",")).map(String::trim).map(String::toLowerCase)
          .collect(Collectors.toCollection(ArrayList::new));
    } catch (Exception e) {
      // An unreadable blacklist config means nothing is filtered.
      streamNames = new ArrayList<>();
    }
    ArrayList<String> blacklistUrls;
    try {
      String urls = new JSONObject(AppUtils.config.b("blacklists")).optString("urls", "");
      blacklistUrls = urls.isEmpty() ? new ArrayList<>()
          : Arrays.stream(urls.split(",")).map(String::trim).map(String::toLowerCase)
          .collect(Collectors.toCollection(ArrayList::new));
    } catch (Exception e) {
      blacklistUrls = new ArrayList<>();
    }
    links:
    for (StreamLink streamLink : channel.urls) {
      // Names are compared whole and case-insensitively. URLs are dropped if they contain any
      // blacklist entry.
      if (streamLink.name != null && streamNames.contains(streamLink.name.toLowerCase())) continue;
      for (String blacklistUrl : blacklistUrls) {
        if (streamLink.url.contains(blacklistUrl)) continue links;
      }
      // Full HD links move to the front and keep their relative order. For example, [SD, FullHD,
      // HD] becomes [FullHD, SD, HD].
      if (streamLink.name != null && (streamLink.name.toLowerCase().contains("fullhd") || streamLink.name.toLowerCase().contains("full hd"))) priority.add(streamLink);
      else normal.add(streamLink);
    }
    channel.urls.clear();
    channel.urls.addAll(priority);
    channel.urls.addAll(normal);
    // An empty list shows the message and leaves the player untouched.
    if (channel.urls.isEmpty()) {
      showError("Chương trình chưa bắt đầu. Vui lòng quay lại sau!");
      return;
    }
    if (channel.urls.size() <= 1) {
      if (linkButton != null) linkButton.setVisibility(View.GONE);
    } else {
      if (linkButton != null) linkButton.setVisibility(View.VISIBLE);
      String[] linkNames = new String[channel.urls.size()];
      for (int i = 0; i < channel.urls.size(); i++) {
        String name = channel.urls.get(i).name;
        // Unnamed links are numbered from 1, matching updateLinkButton.
        if (name == null) name = "Link " + (i + 1);
        linkNames[i] = name;
      }
      linkDialog = MediaSourceHelper.showSingleChoiceDialog(activity, linkNames, "Chọn nguồn phát", linkIndex, (dialog, index) -> {
        linkIndex = index;
        dialog.dismiss();
        prepareStreamLinks();
      });
    }
    resetPlayer();
    player.g();
    // Each remaining link becomes its own media source, in the reordered list order.
    for (StreamLink url : channel.urls) player.x(MediaSourceHelper.createMediaSource(activity, url, AppUtils.guessMimeType(url)));
    startPlayback();
    updateLinkButton();
  }

  @Override
  public final void f(int value) {}

  @Override
  public final void g(J_2 value) {}

  @Override
  public final void h(int value) {}

  @Override
  public final void i(I_2 error) {}

  @Override
  public final void j(Z_2 value) {}

  @Override
  public final void k(boolean value) {}

  @Override
  public final void l() {}

  public final void startPlayback() {
    if (player == null) return;
    player.V();
    // Re-arms the one-time ready handling in A.
    firstPlayback = true;
    player.j0();
    player.g0(1, true);
  }

  public final void release() {
    // Pending retries posted from w are dropped first so they never run against a player nulled
    // below.
    handler.removeCallbacksAndMessages(null);
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
    }
    if (player != null) {
      B_2 exoPlayer = player;
      StringBuilder builder = new StringBuilder("Release ")
          .append(Integer.toHexString(System.identityHashCode(exoPlayer))).append(" [AndroidXMedia3/1.8.0] [")
          .append(z_2.a).append("] [");
      String registeredModules;
      synchronized (h0.B_2.class) {
        registeredModules = h0.B_2.b;
      }
      k0.a_2.u(builder.append(registeredModules).append("]").toString());
      exoPlayer.j0();
      exoPlayer.V.g();
      exoPlayer.W.a(false);
      exoPlayer.X.a(false);
      // Stop the internal playback thread and wait for it to finish
      H_2 internalPlayer = exoPlayer.G;
      boolean released;
      // c0 is set before the request is posted, so a second release skips the wait. A thread that
      // has already ended counts as released.
      if (!internalPlayer.c0 && internalPlayer.E.getThread().isAlive()) {
        internalPlayer.c0 = true;
        k0.e_2 condition = new k0.e_2(internalPlayer.K);
        internalPlayer.C.a(7, condition).b();
        released = condition.c(internalPlayer.P);
      } else {
        released = true;
      }
      if (!released) {
        exoPlayer.H.e(10, new r_2(0));
      }
      exoPlayer.H.d();
      exoPlayer.E.a.removeCallbacksAndMessages(null);
      // Detach the analytics collector from the bandwidth meter
      J0.d bandwidthMeter = exoPlayer.O;
      q0.d analyticsCollector = exoPlayer.M;
      CopyOnWriteArrayList<J0.c_2> meterListeners = (CopyOnWriteArrayList<J0.c_2>) ((J0.g_2) bandwidthMeter).c.w;
      // CopyOnWriteArrayList iterates over a snapshot, so removing inside this loop does not
      // disturb the iteration.
      for (J0.c_2 meterListener : meterListeners) {
        if (meterListener.b == analyticsCollector) {
          meterListener.c = true;
          meterListeners.remove(meterListener);
        }
      }
      a0_2 playbackInfo = exoPlayer.E0;
      if (playbackInfo.p) {
        exoPlayer.E0 = playbackInfo.a();
      }
      a0_2 idleInfo = B_2.R(exoPlayer.E0, 1);
      exoPlayer.E0 = idleInfo;
      a0_2 resetInfo = idleInfo.c(idleInfo.b);
      exoPlayer.E0 = resetInfo;
      resetInfo.q = resetInfo.s;
      exoPlayer.E0.r = 0L;
      q0.d collector = exoPlayer.M;
      v_2 collectorHandler = collector.C;
      k0.a_2.l(collectorHandler);
      collectorHandler.c(new G(collector, 21));
      exoPlayer.Y();
      Surface surface = exoPlayer.o0;
      // The surface is nulled after release so it is never released twice.
      if (surface != null) {
        surface.release();
        exoPlayer.o0 = null;
      }
      exoPlayer.y0 = j0.c_2.c;
      // release is one-way: player and executor stay null afterwards.
      player = null;
    }
  }

  public final void playChannel() {
    // When SeriesPicker.open returns true, it handles the channel and none of the state below is
    // reset.
    if (SeriesPicker.open(this)) {
      return;
    }
    errorMessages.clear();
    linkIndex = 0;
    extractorCount = 0;
    bufferCount = 0;
    stallCount = 0;
    currentWindow = -1;
    // channel must be set before this call.
    titleView.setText(channel.name);
    triedMimeTypes.clear();
    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
    try { playerView.setCustomErrorMessage(null); } catch (Throwable ignored) {}
    // JSON channels are loaded on the executor. Other types are prepared on the calling thread.
    if (channel.type == Channel.ChannelType.JSON) {
      loadChannelAsync();
    } else {
      prepareStreamLinks();
    }
  }

  public final void loadChannelAsync() {
    // Cleared here as well, because this can run without playChannel.
    errorMessages.clear();
    executor.execute(new ChannelLoadTask(this, 6, activity));
  }

  /**
   * Also hides the loading bar; failures of the error view are ignored.
   */
  public final void showError(String message) {
    try { playerView.setCustomErrorMessage(message); } catch (Throwable ignored) {}
    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
  }

  @Override
  public final void r(F_2 value) {}

  @Override
  public final void s(int value, boolean flag) {}

  @Override
  public final void t(int value, boolean flag) {}

  @Override
  public final void u(A_2 mediaItem, int reason) {
    if (mediaItem != null) {
      w_2 metadata = mediaItem.c;
      if (metadata != null) {
        String title = (String) metadata.f;
        // LinkedHashSet keeps first-seen order without duplicates. For {A, B} and title News, this
        // shows "A - B - News"; for title A, it shows "A - B".
        if (!errorMessages.isEmpty()) {
          // Join the collected parts with " - " and append the item title
          StringBuilder builder = new StringBuilder();
          Iterator<String> iterator = errorMessages.iterator();
          if (iterator.hasNext()) {
            while (true) {
              builder.append((CharSequence) iterator.next());
              if (!iterator.hasNext()) {
                break;
              }
              builder.append((CharSequence) " - ");
            }
          }
          String joined = builder.toString();
          if (title != null && !title.trim().isEmpty() && !errorMessages.contains(title)) {
            title = joined + " - " + title;
          } else {
            title = joined;
          }
        }
        if (subtitleView != null) {
          subtitleView.setText(title);
        }
        if (!playerView.e()) {
          playerView.j(playerView.i());
        }
      }
    }
  }

  @Override
  public final void v(float value) {}

  @Override
  public final void w(I_2 error) {
    error.getMessage();
    if (error.getCause() != null) {
      error.getCause().getMessage();
    }
    Objects.toString(error.getCause());
    boolean isExoError = error instanceof p0.k_2;
    if (isExoError) {
      p0.k_2 exoError = (p0.k_2) error;
      if (exoError.x == 0) {
        for (Throwable cause = exoError.b(); cause != null; cause = cause.getCause()) {
          if (cause instanceof F0.b_2) {
            // Retry the current item unless these errors pile up within the time window
            Long now = System.currentTimeMillis();
            TimestampList errorTimes = RetryWindow.errorTimes;
            errorTimes.add(now);
            long count = errorTimes.size();
            if (errorTimes.limit > count || (Long) errorTimes.getLast() - (Long) errorTimes.getFirst() > RetryWindow.maxSpanMs) {
              player.o(player.F(), -9223372036854775807L, false);
              player.V();
              return;
            }
            U_2 timeline = player.I();
            int nextIndex;
            if (timeline.p()) {
              nextIndex = -1;
            } else {
              int currentIndex = player.F();
              player.j0();
              int repeatMode = player.a0;
              // Repeat mode 1 is looked up as 0 so that the next index is never the current item
              // repeating itself.
              int mode = repeatMode == 1 ? 0 : repeatMode;
              player.j0();
              nextIndex = timeline.e(currentIndex, mode, player.b0);
            }
            // With no next item the whole channel is reloaded. If that yields no items, the loop
            // breaks and the later stages handle the error.
            if (nextIndex == -1) {
              resetPlayer();
              playChannel();
              if (player.I().o() > 0) {
                RetryWindow.errorTimes.clear();
                return;
              }
            }
            break;
          }
        }
      }
    }
    // Only errors whose x is not 0 get up to three retries, 500 ms apart. The fourth such error
    // resets the counter and falls through. Reaching state 3 also resets it.
    if (!isExoError || ((p0.k_2) error).x != 0) {
      int retries = retryCount;
      if (retries < 3) {
        retryCount = retries + 1;
        error.getMessage();
        handler.postDelayed(new PlayerTask(this, 5), 500L);
        return;
      }
      retryCount = 0;
    }
    fallback:
    {
      // MIME fallback only happens before the first ready state. It needs a source error of type
      // s0_2 or h0.H_2, or a message naming missing extractors.
      if (firstPlayback && isExoError) {
        p0.k_2 exoError = (p0.k_2) error;
        if (exoError.x == 0) {
          IOException sourceError = exoError.b();
          if (!(sourceError instanceof s0_2) && !(sourceError instanceof h0.H_2)) {
            exoError.b();
            String message = exoError.b().getMessage();
            if (message == null || !message.contains("None of the available extractors")) {
              break fallback;
            }
          }
          if (channel != null) {
            ArrayList<StreamLink> urls = channel.urls;
            if (urls != null && linkIndex < urls.size()) {
              StreamLink link = channel.urls.get(linkIndex);
              String url = link.url;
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
                  List<String> tried = (List<String>) triedMimeTypes.computeIfAbsent(url, key -> new ArrayList<>());
                  tried.toString();
                  if (tried.isEmpty()) {
                    tried.add(AppUtils.guessMimeType(link));
                  }
                  tried.toString();
                  for (String mimeType : MediaSourceHelper.MIME_TYPES) {
                    if (!tried.contains(mimeType)) {
                      player.g();
                      F0.a_2 mediaSource = MediaSourceHelper.createMediaSource(activity, link, mimeType);
                      // A null source leaves that type unrecorded and the loop goes on to the next
                      // type.
                      if (mediaSource != null) {
                        player.x(mediaSource);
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
    U_2 timeline = player.I();
    int nextIndex;
    if (timeline.p()) {
      nextIndex = -1;
    } else {
      int currentIndex = player.F();
      player.j0();
      int repeatMode = player.a0;
      int mode = repeatMode == 1 ? 0 : repeatMode;
      player.j0();
      nextIndex = timeline.e(currentIndex, mode, player.b0);
    }
    // Skips to the next playlist item and clears the shared error window. Only when no item is
    // left does the user see the link error.
    if (nextIndex != -1) {
      RetryWindow.errorTimes.clear();
      U_2 currentTimeline = player.I();
      int targetIndex;
      if (currentTimeline.p()) {
        targetIndex = -1;
      } else {
        int currentIndex = player.F();
        player.j0();
        int repeatMode = player.a0;
        int mode = repeatMode == 1 ? 0 : repeatMode;
        player.j0();
        targetIndex = currentTimeline.e(currentIndex, mode, player.b0);
      }
      if (targetIndex == -1) {
        player.i();
      } else if (targetIndex == player.F()) {
        player.o(player.F(), -9223372036854775807L, true);
      } else {
        player.o(targetIndex, -9223372036854775807L, false);
      }
      startPlayback();
      return;
    }
    showError("Link lỗi! Vui lòng chuyển sang link khác hoặc thử lại sau.");
  }

  public final void resetPlayer() {
    if (player != null) {
      player.j0();
      player.e0(null);
      player.y0 = new j0.c_2(i3.a0_2.z);
    }
  }

  @Override
  public final void y(i3.a0_2 value) {}

  public final void updateLinkButton() {
    // Does nothing when the index is out of range for the current list.
    if (linkButton == null || channel == null || channel.urls == null || channel.urls.isEmpty() || linkIndex >= channel.urls.size()) return;
    String name = channel.urls.get(linkIndex).name;
    linkButton.setText(name != null ? name : "Link " + (linkIndex + 1));
  }
}
