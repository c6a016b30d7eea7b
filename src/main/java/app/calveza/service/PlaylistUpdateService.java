/*
 * Runs as a started, unbound Android service that imports a playlist from its URL on a timer and
 * reacts to intent actions sent by the app. onCreate creates the notification channel, fetches the
 * database helper and makes a main-thread Handler that every later step depends on. onStartCommand
 * dispatches on the intent action: SET_PLAYLIST stores the URL and id and schedules an UpdateTask
 * after the configured interval, ACTIVITY_CHANGED and APP_FOREGROUND_CHANGED recompute the
 * background state, and a return to the foreground triggers an immediate import. The fields
 * playlist, updateTask, handler, activityName, isForeground and inBackground are shared across
 * these callbacks. onDestroy and onTaskRemoved cancel the pending task, and onTaskRemoved may also
 * stop the service depending on remote config.
 */
package app.calveza.service;

import app.playlist.ImportRunnable;
import app.playlist.PlaylistFetcher;

import tasks.UpdateTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.calveza.R;
import app.calveza.model.Playlist;
import app.calveza.utils.PlaylistDatabaseHelper;
import app.calveza.utils.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.collection.ArraySet;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import helpers.ResultCallback;

import runnables.ShowErrorRunnable;

public class PlaylistUpdateService extends Service {

    public static final int NO_FLAGS = 0;

    // configurable interval stored in remote config key "playlistConfig" as JSON: {"update_interval": <minutes>}
    public static long getUpdateIntervalMs() {
        // The config value is read fresh on every call, so a changed remote value takes effect at
        // the next scheduling.
        try {
            String playlistConfig = AppUtils.config.getString("playlistConfig");
            if (!playlistConfig.isEmpty()) {
                JSONObject playlistSettings = new JSONObject(playlistConfig);
                if (playlistSettings.has("update_interval")) {
                    long minutes = playlistSettings.getLong("update_interval");
                    // For example, {"update_interval": 5} gives 5 * 60 * 1000 = 300000 ms; minutes
                    // is a long, so the product is computed in long arithmetic.
                    return minutes * 60 * 1000L; 
                }
            }
        } catch (Exception ex) {
            Log.w("PlaylistUpdateService", "Failed to parse update interval from remote config, using default: " + ex.getMessage());
        }
        // An empty config, a missing key or any parse failure falls back to 600000 ms, which is
        // ten minutes.
        return 600000; 
    }

    /**
     * Bound to the main looper in onCreate; onStartCommand posts and removes updateTask through
     * it, so it must exist before any intent is handled.
     */
    public Handler handler;
    /**
     * The single scheduled runnable; it is replaced on each SET_PLAYLIST after the old one is
     * removed from the handler.
     */
    public UpdateTask updateTask;

    /**
     * Last state computed by refreshForegroundState, kept so that only transitions produce a
     * status change.
     */
    public boolean inBackground = false;

    /**
     * Stays null until the first SET_PLAYLIST intent, and startUpdate returns early while it is
     * null.
     */
    public Playlist playlist;
    public PlaylistDatabaseHelper playlistDatabase;

    public String activityName = "";
    public boolean isForeground = true;

   /**
    * Builds an ongoing, low-priority notification by copying the fields of a fresh Notification
    * into a Notification.Builder. The local actions, persons and invisibleActions lists are
    * created empty, so the branch at the iterator check is the path taken and the method returns
    * from inside it.
    */
   public final Notification buildNotification(String message) {
       CharSequence text = message;
       CharSequence title = "SportsTV";
       ArrayList<Object> actions = new ArrayList<>();
       ArrayList<Object> persons = new ArrayList<>();
       ArrayList<Object> invisibleActions = new ArrayList<>();
       Notification notification = new Notification();
       notification.when = System.currentTimeMillis();
       notification.audioStreamType = -1;
       ArrayList<String> people = new ArrayList<>();
       // Both the title and the text are capped at 5120 characters; a null message is passed
       // through as null text.
       if (title.length() > 5120) {
           title = title.subSequence(0, 5120);
       }
       if (message != null && message.length() > 5120) {
           text = message.subSequence(0, 5120);
       }
       notification.icon = R.mipmap.ic_launcher;
       // Read back below through setOngoing.
       notification.flags |= Notification.FLAG_ONGOING_EVENT;
       Bundle bundle = new Bundle();
       // The channel id must match the one created in onCreate on API 26 and later; older releases
       // use the channel-less constructor.
       Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "playlist_update_channel") : new Notification.Builder(this);
       builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(title).setContentText(text).setContentInfo(null).setContentIntent(null).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);
       // setLargeIcon has a Bitmap overload before API 23 and an Icon overload from 23 on; either
       // way the large icon is cleared.
       if (Build.VERSION.SDK_INT < 23) {
           builder.setLargeIcon((Bitmap) null);
       } else {
           builder.setLargeIcon((Icon) null);
       }
       builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_LOW);
       Iterator<Object> it = actions.iterator();
       if (!it.hasNext()) {
           builder.setShowWhen(true);
           builder.setLocalOnly(false);
           builder.setGroup(null);
           builder.setSortKey(null);
           builder.setGroupSummary(false);
           builder.setCategory(null);
           builder.setColor(NO_FLAGS);
           builder.setVisibility(NO_FLAGS);
           builder.setPublicVersion(null);
           builder.setSound(notification.sound, notification.audioAttributes);
           List<String> allPeople = people;
           // Before API 28, person URIs and people names are merged through an ArraySet so
           // duplicates collapse; with the empty lists here the merged list is empty and no person
           // is added.
           if (Build.VERSION.SDK_INT < 28) {
               // Merge person URIs and people into one de-duplicated list
               ArrayList<String> personUris = new ArrayList<>(persons.size());
               Iterator<Object> it4 = persons.iterator();
               if (it4.hasNext()) {
                   throw new IllegalStateException();
               }
               ArraySet<String> peopleSet = new ArraySet<>(people.size() + personUris.size());
               peopleSet.addAll(personUris);
               peopleSet.addAll(people);
               allPeople = new ArrayList<>(peopleSet);
           }
           if (!allPeople.isEmpty()) {
               Iterator<String> it2 = allPeople.iterator();
               while (it2.hasNext()) {
                   builder.addPerson(it2.next());
               }
           }
           Bundle extras;
           // invisibleActions is empty, so extras ends up null and no car extension bundle is
           // built.
           if (invisibleActions.size() > 0) {
               extras = new Bundle();
               Bundle carExtensions = extras.getBundle("android.car.EXTENSIONS");
               if (carExtensions == null) {
                   carExtensions = new Bundle();
               }
               Bundle extensionsCopy = new Bundle(carExtensions);
               Bundle actionExtensionsBundle = new Bundle();
               if (invisibleActions.size() > 0) {
                   String.valueOf(NO_FLAGS);
                   if (invisibleActions.get(NO_FLAGS) == null) {
                       new Bundle();
                       throw null;
                   }
                   throw new ClassCastException();
               }
               carExtensions.putBundle("invisible_actions", actionExtensionsBundle);
               extensionsCopy.putBundle("invisible_actions", actionExtensionsBundle);
               extras.putBundle("android.car.EXTENSIONS", carExtensions);
               bundle.putBundle("android.car.EXTENSIONS", extensionsCopy);
           } else {
               extras = null;
           }
           // From API 24 the extras set here are the null built above; below 24 the local bundle
           // is attached just before building instead.
           if (Build.VERSION.SDK_INT >= 24) {
               builder.setExtras(extras);
               builder.setRemoteInputHistory((CharSequence[]) null);
           }
           if (Build.VERSION.SDK_INT >= 26) {
               builder.setBadgeIconType(NO_FLAGS);
               builder.setSettingsText(null);
               builder.setShortcutId(null);
               builder.setTimeoutAfter(0L);
               builder.setGroupAlertBehavior(NO_FLAGS);
               // The channel id is a non-empty literal, so on API 26 and later sound, defaults,
               // lights and vibration are always cleared on the builder and the channel settings
               // govern alerting.
               if (!TextUtils.isEmpty("playlist_update_channel")) {
                   builder.setSound(null).setDefaults(NO_FLAGS).setLights(NO_FLAGS, NO_FLAGS, NO_FLAGS).setVibrate(null);
               }
           }
           if (Build.VERSION.SDK_INT >= 28) {
               Iterator<Object> it3 = persons.iterator();
               if (it3.hasNext()) {
                   throw new IllegalStateException();
               }
           }
           if (Build.VERSION.SDK_INT >= 29) {
               builder.setAllowSystemGeneratedContextualActions(true);
               builder.setBubbleMetadata(null);
           }
           if (Build.VERSION.SDK_INT >= 26) {
               return builder.build();
           }
           if (Build.VERSION.SDK_INT >= 24) {
               return builder.build();
           }
           builder.setExtras(bundle);
           return builder.build();
       }
       throw new IllegalStateException();
   }

    /**
     * Single sink for status text from startUpdate, refreshForegroundState, onStartCommand and
     * onTaskRemoved.
     */
    public final void showStatus(String message) {
    }

    /**
     * Requires a playlist with a URL. The import runs on PlaylistFetcher.executor. Only a failure to
     * enqueue it is reported, and that report is posted to the main thread.
     */
    public final void startUpdate() {
        // A missing URL also returns early, so SET_PLAYLIST without a playlist_url extra yields no
        // import.
        if (playlist == null || playlist.getUrl() == null) {
            Log.w("PlaylistUpdateService", "Cannot perform update - no playlist set");
            return;
        }
        showStatus("Updating playlist...");
        try {
            String url = playlist.getUrl();
            ResultCallback callback = new ResultCallback(this, 16);
            PlaylistFetcher.executor.execute(new ImportRunnable(url, 0, callback));
        } catch (Exception e) {
            handler.post(new ShowErrorRunnable(this, 4));
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // On a foreground-service timeout the notification is removed and the service stops
        // itself.
        stopForeground(true);
        stopSelf();
    }

    public final void refreshForegroundState() {
        // With isForeground true and activityName "HostActivity" the result is false; with
        // "SettingsActivity" or a null name it is true. The test uses contains, so any name
        // holding that substring counts as foreground.
        boolean nowBackground = !isForeground || activityName == null || !activityName.contains("HostActivity");
        // Returning on no change keeps repeated intents from re-issuing the same status.
        if (nowBackground == inBackground) return;
        inBackground = nowBackground;
        String status;
        if (inBackground) {
            // Foreground but on another activity reads as paused; a backgrounded app reads as in
            // background.
            status = isForeground ? "Playlist update paused" : "App in background";
        } else {
            status = "Playlist update service active";
        }
        showStatus(status);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The channel must exist before a notification on it is shown on API 26 and later; it is
        // created at low importance.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("playlist_update_channel", "Playlist update", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = ContextCompat.getSystemService(this, NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
        buildNotification("Playlist update service running");
        playlistDatabase = PlaylistDatabaseHelper.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onDestroy() {
        // Removing the pending task keeps it from running on the main looper after the service is
        // gone.
        if (handler != null && updateTask != null) {
            handler.removeCallbacks(updateTask);
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The notification is rebuilt on every start, and any failure is ignored so that
            // action dispatch still runs.
            buildNotification("Playlist update service running");
        } catch (Exception e) {
        }
        // Without an intent, the app utilities are initialised, released and reset, and the
        // service asks not to be recreated.
        if (intent == null) {
            AppUtils.initApp(getApplicationContext());
            app.calveza.utils.AppUtils.release();
            AppUtils.reset();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        // START_SERVICE runs the same init, release and reset sequence only when a last URL is
        // recorded, then reports that no playlist is set.
        if ("app.calveza.action.START_SERVICE".equals(action)) {
            if (!AppUtils.lastUrl.isEmpty()) {
                AppUtils.initApp(getApplicationContext());
                app.calveza.utils.AppUtils.release();
                AppUtils.reset();
            }
            if (!AppUtils.lastName.isEmpty()) {
                getApplicationContext();
            }
            showStatus("Playlist not set. Waiting...");
        } else if ("app.calveza.action.SET_PLAYLIST".equals(action)) {
            String newPlaylistUrl = intent.getStringExtra("playlist_url");
            // A missing id extra becomes -1, and an existing playlist object is updated in place
            // rather than replaced.
            long newPlaylistId = intent.getLongExtra("playlist_id", -1);
            if (playlist == null) playlist = new Playlist();
            playlist.setUrl(newPlaylistUrl);
            playlist.setId(newPlaylistId);
            // The old task is removed first so that only one UpdateTask is ever pending on the
            // handler.
            if (updateTask != null && handler != null) handler.removeCallbacks(updateTask);
            updateTask = new UpdateTask(this, 26);
            // Read interval from remote config key "playlistConfig"
            long interval = getUpdateIntervalMs();
            // The first run happens after one full interval, not immediately.
            handler.postDelayed(updateTask, interval);
            showStatus("Playlist update service active");
        } else if ("app.calveza.action.ACTIVITY_CHANGED".equals(action)) {
            // Any activity change implies the app is in the foreground; the state is recomputed
            // only when the name differs from the stored one.
            isForeground = true;
            String name = intent.getStringExtra("activity_name");
            if (!java.util.Objects.equals(activityName, name)) {
                activityName = name;
                refreshForegroundState();
            }
        } else if ("app.calveza.action.APP_FOREGROUND_CHANGED".equals(action)) {
            // A missing extra is treated as foreground.
            isForeground = intent.getBooleanExtra("is_foreground", true);
            boolean wasBackground = inBackground;
            refreshForegroundState();
            // Only a background-to-foreground transition qualifies; the import runs at once and
            // the timer restarts with a fresh full interval, so the next run is not doubled up.
            if (wasBackground && !inBackground && isForeground) {
                if (updateTask != null) handler.removeCallbacks(updateTask);
                startUpdate();
                handler.postDelayed(updateTask, getUpdateIntervalMs());
            }
        }
        // The service asks not to be recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        showStatus("Playlist update stopped");
        if (handler != null && updateTask != null) {
            handler.removeCallbacks(updateTask);
        }

        // Check if we should stop service on task removal using remote config rules
        // Rule key: "serviceConfig" -> {"localRule":bool, "remoteRule":bool}
        boolean localRule = true;
        // Defaults apply when serviceConfig is empty or malformed, and optBoolean keeps each
        // default when its own key is absent; for example {"localRule":false,"remoteRule":true}
        // skips the touchscreen check and stops the service.
        boolean remoteRule = false;
        try {
            String serviceConfig = AppUtils.config.getString("serviceConfig");
            if (!serviceConfig.isEmpty()) {
                JSONObject serviceSettings = new JSONObject(serviceConfig);
                localRule = serviceSettings.optBoolean("localRule", true);
                remoteRule = serviceSettings.optBoolean("remoteRule", false);
            }
        } catch (Exception ex) {
            Log.w("PlaylistUpdateService", "Failed to parse rule from remote config, using default: " + ex.getMessage());
        }

        // If localRule is true and it is a touchscreen device -> stop service on task removal
        if (localRule) {
            Context applicationContext = getApplicationContext();
            // Devices without a touchscreen keep the service running here unless remoteRule is
            // set.
            boolean isPhoneOrTablet = applicationContext.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            if (isPhoneOrTablet) {
                app.calveza.utils.AppUtils.release();
                stopForeground(true);
                stopSelf();
                // The early return follows the super call, so super.onTaskRemoved is invoked
                // exactly once on this path.
                super.onTaskRemoved(rootIntent);
                return;
            }
        }

        // Otherwise, if remoteRule is true -> stop service on task removal
        if (remoteRule) {
            app.calveza.utils.AppUtils.release();
            stopForeground(true);
            stopSelf();
        }

        super.onTaskRemoved(rootIntent);
    }
}
