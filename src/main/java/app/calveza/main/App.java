/*
 * Initializes process-wide state when the application starts and tracks which activities are
 * visible. onCreate sets up the favorites, library and access helpers, puts Conscrypt first among
 * security providers, prepares the shared OkHttp builder, records device properties to analytics
 * and registers the network receiver. The activity callbacks keep a count of started activities
 * and, with the configuration-change flag, tell PlaylistUpdateService when the app as a whole
 * moves to foreground or background, and which activity resumed. AppUtils holds the shared static
 * state: the current activity as a weak reference, the background flag and the analytics instance.
 */
package app.calveza.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.FragmentManager;

import app.calveza.access.Access;
import app.calveza.access.VisiblePlaylistService;
import app.calveza.player.MovieLibrary;
import app.calveza.player.TvFavorites;
import app.calveza.service.PlaylistUpdateService;
import app.calveza.utils.AppUtils;
import app.calveza.utils.NetworkChangeReceiver;

import com.google.firebase.analytics.FirebaseAnalytics;

import http.HttpClientHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.conscrypt.Conscrypt;

import app.calveza.player2.ChannelPlayer;


import app.calveza.ui.PlayerFragment;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Started minus stopped activities, so 0 means none is visible. It changes only in
     * onActivityStarted and onActivityStopped.
     */
    public int activeActivityCount = 0;
    /**
     * Set on each stop from isChangingConfigurations and read by the next start, so a rotation is
     * not seen as leaving and returning: the count goes 1, 0, 1 with the flag true, and neither
     * background nor foreground is reported.
     */
    public boolean configChanging = false;

    @Override
    public final void onCreate() {
        super.onCreate();
        TvFavorites.init(this);
        MovieLibrary.init(this);
        Access.install(this);
        // Position 1 is the highest priority, so Conscrypt is preferred for provider lookups from
        // here on; it is inserted before the HTTP builder is created.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
        // A fresh builder on each process start; it must be assigned before anything builds a
        // client from HttpClientHolder.builder.
        HttpClientHolder.builder = new OkHttpClient.Builder();

        // Below Android 8.0 the shared client uses a socket factory built on the platform's default trust store.
        if (Build.VERSION.SDK_INT < 26) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore) null);
                X509TrustManager trustManager = null;
                for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                        break;
                    }
                }
                // Without an X509 manager there is nothing to pass to OkHttp with the factory, so
                // startup fails here; the catch below rethrows it wrapped.
                if (trustManager == null) {
                    throw new IllegalStateException("No X509TrustManager available");
                }
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{ trustManager }, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                
                // OkHttp takes the trust manager together with the socket factory so it can verify
                // certificate chains.
                HttpClientHolder.builder.sslSocketFactory(sslSocketFactory, trustManager);

            } catch (Exception e) {
                // Any failure aborts application creation rather than leaving the builder half
                // configured.
                throw new RuntimeException(e);
            }
        }

        // ANDROID_ID is stored before buildDeviceId runs below.
        AppUtils.hashInput = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        registerActivityLifecycleCallbacks(this);
        // The analytics instance must exist before the setUserProperty calls that follow.
        AppUtils.analytics = FirebaseAnalytics.getInstance(this);
        
        String deviceId = AppUtils.buildDeviceId();
        AppUtils.analytics.setUserProperty("device_id", deviceId);
        
        long length = 0;
        try {
            // Size in bytes of the installed APK file; it stays 0 if the package lookup fails.
            length = new File(getPackageManager().getApplicationInfo(getPackageName(), 0).publicSourceDir).length();
        } catch (PackageManager.NameNotFoundException ignored) {}
        
        AppUtils.analytics.setUserProperty("length", String.valueOf(length));
        AppUtils.analytics.setUserProperty("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        // Devices without a touchscreen report "remote"; telephony and leanback are reported as
        // "1" or "0".
        AppUtils.analytics.setUserProperty("input_capability", getPackageManager().hasSystemFeature("android.hardware.touchscreen") ? "touch" : "remote");
        AppUtils.analytics.setUserProperty("telephony", getPackageManager().hasSystemFeature("android.hardware.telephony") ? "1" : "0");
        AppUtils.analytics.setUserProperty("leanback", getPackageManager().hasSystemFeature("android.software.leanback") ? "1" : "0");

        // Registered for the life of the process; onTerminate unregisters it.
        registerReceiver(AppUtils.networkReceiver, AppUtils.connectivityFilter);
    }

    @Override
    public final void onTerminate() {
        super.onTerminate();
        NetworkChangeReceiver receiver = AppUtils.networkReceiver;
        // Skips unregistering when the shared receiver is null.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public final void onActivityStarted(Activity activity) {
        activeActivityCount++;
        // Only the first visible activity counts as a return to foreground, and not when it is the
        // restart after a configuration change.
        if (activeActivityCount == 1 && !configChanging) {
            AppUtils.logEvent("app_start_uptime");
            // The splash screen still logs the event, but no foreground intent is sent for it.
            if (activity instanceof SplashActivity) return;
            Intent intent = new Intent(this, PlaylistUpdateService.class);
            intent.setAction("app.calveza.action.APP_FOREGROUND_CHANGED");
            intent.putExtra("is_foreground", true);
            try {
                // Failures to start the service are swallowed so this lifecycle callback never
                // throws.
                VisiblePlaylistService.start(this, intent);
            } catch (Exception unused) {}
            // Returning to HostActivity with a live player re-binds the main channel and restarts
            // each extra panel; null slots in extraPanels are skipped.
            if (activity instanceof HostActivity) {
                FragmentManager fragmentManager = ((HostActivity) activity).getSupportFragmentManager();
                PlayerFragment fragment = (PlayerFragment) fragmentManager.findFragmentByTag("PlayerFragment");
                if (fragment != null && fragment.mainPanel != null) {
                    fragment.bindChannel();
                    for (ChannelPlayer player : (ArrayList<ChannelPlayer>) fragment.extraPanels) {
                        if (player != null) {
                            player.playChannel();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Weak so the stored reference does not keep a finished activity alive;
        // onActivityDestroyed clears it.
        AppUtils.activityRef = new WeakReference<>(activity);
        AppUtils.wentToBackground = false;

        // The simple class name, for example "HostActivity", is what the service receives as
        // activity_name.
        String activityName = activity.getClass().getSimpleName();
        Intent intent = new Intent(this, PlaylistUpdateService.class);
        intent.setAction("app.calveza.action.ACTIVITY_CHANGED");
        intent.putExtra("activity_name", activityName);

        try {
            VisiblePlaylistService.start(this, intent);
        } catch (Exception ignored) {}
    }

    @Override
    public final void onActivityPaused(Activity activity) {}

    @Override
    public final void onActivityStopped(Activity activity) {
        // Read before decrementing so both the check below and the next onActivityStarted know
        // whether this stop is part of a recreation.
        configChanging = activity.isChangingConfigurations();
        activeActivityCount--;
        // The last visible activity stopped for real: the background flag is set before the
        // service is notified.
        if (activeActivityCount == 0 && !configChanging) {
            AppUtils.wentToBackground = true;
            AppUtils.logEvent("app_background_uptime");

            Intent intent = new Intent(this, PlaylistUpdateService.class);
            intent.setAction("app.calveza.action.APP_FOREGROUND_CHANGED");
            intent.putExtra("is_foreground", false);
            try {
                VisiblePlaylistService.start(this, intent);
            } catch (Exception unused) {}
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the recorded one, so an older activity
        // destroyed after a newer one resumed leaves the newer reference intact.
        if (AppUtils.activityRef != null && AppUtils.activityRef.get() == activity) {
            AppUtils.activityRef.clear();
        }
    }
}
