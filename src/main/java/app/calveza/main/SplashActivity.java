package app.calveza.main;

import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.lifecycle.C_2;

import app.calveza.brand.BrandUi;
import app.calveza.theme.OrangeTheme;
import app.calveza.utils.AppUtils;

import com.google.android.gms.internal.measurement.H0_2;
import com.scottyab.rootbeer.RootBeerNative;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import logging.DebugLog;

import rootcheck.RootConstants;

import app.calveza.ui.AppBaseActivity;
import app.calveza.ui.StartupCallback;

public class SplashActivity extends AppBaseActivity {
    public static final int UNSET = 0;
    public final C_2 rootDetector = new C_2(this);

    @Override
    public final void onCreate(Bundle bundle) {
        // rooted starts true. Each deeper check runs only when the earlier ones came back
        // negative, and the value becomes false only at the end of that chain or through the two
        // early exits below.
        boolean rooted = true;
        super.onCreate(bundle);
        // When the launcher opens this activity inside a task that already exists, finishing
        // returns the user to that task instead of stacking a second splash.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory("android.intent.category.LAUNCHER") && action != null && action.equals("android.intent.action.MAIN")) {
                finish();
                OrangeTheme.apply(this);
                return;
            }
        }
        ProgressDialog progressDialog = AppUtils.progressDialog;
        requestWindowFeature(1);
        getWindow().getDecorView().setSystemUiVisibility(5894);
        BrandUi.splash(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Density is rounded to two decimals: 2.625 becomes 262.5, rounds to 263, giving 2.63.
        // Sizes are in dp, so 1080 px at 2.625 is 411.
        AppUtils.analytics.setProperty("screen_density", String.valueOf(Math.round(displayMetrics.density * 100.0f) / 100.0f));
        AppUtils.analytics.setProperty("screen_width_dp", String.valueOf(Math.round(displayMetrics.widthPixels / displayMetrics.density)));
        AppUtils.analytics.setProperty("screen_height_dp", String.valueOf(Math.round(displayMetrics.heightPixels / displayMetrics.density)));
        C_2 detector = this.rootDetector;
        Context context = (SplashActivity) detector.v;
        // Root checks are skipped on TV devices
        if (((UiModeManager) context.getSystemService("uimode")).getCurrentModeType() != 4) {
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
            // Devices that match no emulator trait and report neither touchscreen nor GPS skip the
            // checks and count as not rooted.
            if (likelyEmulator || context.getPackageManager().hasSystemFeature("android.hardware.touchscreen")
                    || context.getPackageManager().hasSystemFeature("android.hardware.location.gps")) {
                List list = Arrays.asList(RootConstants.rootAppPackages);
                if (!detector.x(new ArrayList(list))) {
                    ArrayList arrayList = new ArrayList();
                    arrayList.addAll(Arrays.asList(RootConstants.additionalRootPackages));
                    detector.x(arrayList);
                    if (!detector.x(arrayList) && !C_2.q("su")) {
                        // Look for system paths that are mounted read-write
                        String[] mountLines;
                        try {
                            InputStream inputStream = Runtime.getRuntime().exec("mount").getInputStream();
                            if (inputStream != null) {
                                // The \A delimiter reads the whole output as one token. Empty
                                // output throws NoSuchElementException, which is treated like no
                                // output.
                                mountLines = new Scanner(inputStream).useDelimiter("\\A").next().split("\n");
                            } else {
                                mountLines = null;
                            }
                        } catch (IOException | NoSuchElementException e) {
                            e.printStackTrace();
                            mountLines = null;
                        }
                        boolean rwMount = false;
                        if (mountLines != null) {
                            int sdk = Build.VERSION.SDK_INT;
                            for (String line : mountLines) {
                                String[] parts = line.split(" ");
                                // Lines with too few fields for the expected format are logged and
                                // skipped rather than failing the scan.
                                if (sdk <= 23 && parts.length < 4 || sdk > 23 && parts.length < 6) {
                                    DebugLog.error("Error formatting mount line: ".concat(line));
                                } else {
                                    String mountPoint;
                                    String options;
                                    // Above SDK 23 a line looks like "/dev/block/dm-0 on /system
                                    // type ext4 (ro,seclabel)", so the mount point is field 2 and
                                    // the options field 5. Older lines look like "/dev/block
                                    // /system ext4 ro,seclabel 0 0", so they are fields 1 and 3.
                                    if (sdk > 23) {
                                        mountPoint = parts[2];
                                        options = parts[5];
                                    } else {
                                        mountPoint = parts[1];
                                        options = parts[3];
                                    }
                                    String[] paths = RootConstants.readOnlyPaths;
                                    for (int j = 0; j < 7; j++) {
                                        String path = paths[j];
                                        if (mountPoint.equalsIgnoreCase(path)) {
                                            if (Build.VERSION.SDK_INT > 23) {
                                                // Newer options come wrapped in parentheses. They
                                                // are stripped so "rw" can match the first option
                                                // exactly.
                                                options = options.replace("(", "").replace(")", "");
                                            }
                                            for (String option : options.split(",")) {
                                                if (option.equalsIgnoreCase("rw")) {
                                                    new StringBuilder().append(path)
                                                            .append(" path is mounted with rw permissions! ").append(line);
                                                    DebugLog.trace();
                                                    rwMount = true;
                                                    // This break leaves only the option loop. The
                                                    // remaining paths and lines are still scanned, but
                                                    // one match is enough.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (!rwMount) {
                            Process process = null;
                            boolean suFound;
                            try {
                                process = Runtime.getRuntime().exec(new String[]{"which", "su"});
                                // Any output line from which counts as su found.
                                suFound = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null;
                            } catch (Throwable e) {
                                // Any failure to run which, including a Throwable, counts as su
                                // not found. The process is destroyed in every case.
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
                                // negative rather than blocking startup.
                                if (!RootBeerNative.a) {
                                    DebugLog.error("We could not load the native library to test for root");
                                    nativeRoot = false;
                                } else {
                                    String[] suPaths = C_2.u();
                                    int length = suPaths.length;
                                    String[] binaries = new String[length];
                                    for (int k = 0; k < length; k++) {
                                        binaries[k] = H0_2.m(new StringBuilder(), suPaths[k], "su");
                                    }
                                    RootBeerNative rootBeerNative = new RootBeerNative();
                                    try {
                                        rootBeerNative.setLogDebugMessages(true);
                                        nativeRoot = rootBeerNative.checkForRoot(binaries) > 0;
                                    } catch (UnsatisfiedLinkError e) {
                                        nativeRoot = false;
                                    }
                                }
                                if (!nativeRoot && !C_2.q("magisk")) {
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
            // The prefix is only set when rooted; otherwise its previous value is left untouched.
            AppUtils.devicePrefix = "ROOT";
        }
        new StartupCallback(this).onSetupComplete(false);
        OrangeTheme.apply(this);
    }
}
