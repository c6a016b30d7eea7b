/*
 * Runs the launch screen. When this activity is not the task root and was started by the
 * launcher's main intent, it finishes at once. Otherwise it hides the title, records screen
 * density and size in dp as analytics user properties, and runs a chain of root checks unless the
 * device is in television mode. A positive result sets AppUtils.devicePrefix to "ROOT", and then
 * StartupCallback continues startup.
 */
package app.calveza.main;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import app.calveza.brand.BrandUi;
import app.calveza.theme.OrangeTheme;
import app.calveza.utils.AppUtils;

import com.scottyab.rootbeer.RootBeer;
import com.scottyab.rootbeer.RootBeerNative;
import com.scottyab.rootbeer.util.QLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import app.calveza.ui.AppBaseActivity;
import app.calveza.ui.StartupCallback;

public class SplashActivity extends AppBaseActivity {
    public static final int UNSET = 0;
    /**
     * Built at field initialisation with the activity as its context, before onCreate runs.
     */
    public final RootBeer rootDetector = new RootBeer(this);

    @Override
    public final void onCreate(Bundle bundle) {
        // Starts as true and becomes false only on television, on a device that matches none of
        // the emulator, touchscreen or GPS tests, or when every check in the chain finds nothing.
        boolean rooted = true;
        super.onCreate(bundle);
        // An extra launcher start when the app already has a task closes this instance and skips
        // the rest of startup.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory("android.intent.category.LAUNCHER") && action != null && action.equals("android.intent.action.MAIN")) {
                finish();
                OrangeTheme.apply(this);
                return;
            }
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(5894);
        BrandUi.splash(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Density is rounded to two decimals. For example, 2.625 becomes 262.5, rounds to 263, and
        // is reported as 2.63. Width and height are converted to dp and rounded, so 1080 px at
        // 2.625 gives 411.
        AppUtils.analytics.setUserProperty("screen_density", String.valueOf(Math.round(displayMetrics.density * 100.0f) / 100.0f));
        AppUtils.analytics.setUserProperty("screen_width_dp", String.valueOf(Math.round(displayMetrics.widthPixels / displayMetrics.density)));
        AppUtils.analytics.setUserProperty("screen_height_dp", String.valueOf(Math.round(displayMetrics.heightPixels / displayMetrics.density)));
        RootBeer detector = this.rootDetector;
        Context context = this;
        // Root checks are skipped on TV devices
        if (((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            String model = Build.MODEL;
            String hardware = Build.HARDWARE;
            String product = Build.PRODUCT;
            boolean isEmulator = Build.FINGERPRINT.startsWith("generic") || model.contains("google_sdk")
                    || model.toLowerCase().contains("droid4x") || model.contains("Emulator")
                    || model.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
                    || hardware.equals("goldfish") || hardware.equals("vbox86")
                    || product.equals("sdk") || product.equals("google_sdk") || product.equals("sdk_x86")
                    || product.equals("vbox86p") || Build.BOARD.toLowerCase().contains("nox")
                    || Build.BOOTLOADER.toLowerCase().contains("nox") || hardware.toLowerCase().contains("nox")
                    || product.toLowerCase().contains("nox") || Build.SERIAL.toLowerCase().contains("nox")
                    || Build.CPU_ABI.contains("x86");
            boolean likelyEmulator = isEmulator || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT);
            // Root checks run only if the device looks like an emulator or reports a touchscreen
            // or GPS feature.
            if (likelyEmulator || context.getPackageManager().hasSystemFeature("android.hardware.touchscreen")
                    || context.getPackageManager().hasSystemFeature("android.hardware.location.gps")) {
                // Each check runs only if the previous one found nothing, so the first positive
                // result leaves rooted as true.
                if (!detector.detectRootManagementApps()) {
                    detector.detectPotentiallyDangerousApps();
                    if (!detector.detectPotentiallyDangerousApps() && !detector.checkForBinary("su")) {
                        // Look for system paths that are mounted read-write
                        boolean rwMount = detector.checkForRWPaths();
                        if (!rwMount) {
                            Process process = null;
                            boolean suFound;
                            try {
                                // Finding su relies on "which su" printing at least one line. Any
                                // failure to start or read the process counts as not found, and
                                // the process is always destroyed.
                                process = Runtime.getRuntime().exec(new String[]{"which", "su"});
                                suFound = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null;
                            } catch (Throwable e) {
                                suFound = false;
                            } finally {
                                if (process != null) {
                                    process.destroy();
                                }
                            }
                            if (!suFound) {
                                // Native su binary check, then a magisk binary check
                                boolean nativeRoot;
                                // If the native library did not load, the native check counts as
                                // negative and only the magisk binary check remains.
                                if (!new RootBeerNative().wasNativeLibraryLoaded()) {
                                    QLog.e("We could not load the native library to test for root");
                                    nativeRoot = false;
                                } else {
                                    nativeRoot = detector.checkForRootNative();
                                }
                                if (!nativeRoot && !detector.checkForBinary("magisk")) {
                                    rooted = false;
                                }
                            }
                        }
                    }
                }
            } else {
                rooted = false;
            }
        } else {
            rooted = false;
        }
        if (rooted) {
            AppUtils.devicePrefix = "ROOT";
        }
        // Called after devicePrefix may have been set, so the flag is in place before startup
        // continues.
        new StartupCallback(this).onSetupComplete(false);
        OrangeTheme.apply(this);
    }
}
