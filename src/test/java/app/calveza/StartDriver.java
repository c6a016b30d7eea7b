/*
 * Walks the app from its launcher intent through at most eight activities under Robolectric,
 * following each activity the previous one started. launch builds an activity and moves it through
 * its lifecycle. show waits until the visible texts stop changing, prints them and writes a PNG.
 * texts and find search only the visible view tree. All handlers must be registered on StubServer
 * before the first activity is created, because screens contact them while starting. The shots
 * counter numbers the pictures across the whole run.
 */
package app.calveza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.AccessStub;
import stubs.HighlightStub;
import stubs.MovieStub;
import stubs.PlaylistStub;
import stubs.StreamStub;
import stubs.StubServer;
import stubs.YoutubeStub;

/**
 * The start command (README): starts the stand-in servers, then does the host's part the way
 * Android does it: the Application (Robolectric creates it from the manifest), the manifest's
 * launcher activity, then each activity that the app starts. Each screen's activity name and
 * visible texts are printed and its picture saved in target/screens/. On a screen with a text
 * field, the text of -Dstart.input (an activation code by default) is typed and the first button
 * clicked, as a user would. Run: mvn -B -Dtest=StartDriver test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {
    /**
     * Incremented before each picture is saved, so files are named 01-, 02-, … in the order the
     * screens were shown.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        StubServer.start();
        AccessStub.register();
        HighlightStub.register();
        MovieStub.register();
        PlaylistStub.register();
        StreamStub.register();
        YoutubeStub.register();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // This is null when the manifest has no launcher activity; the loop then never runs.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.calveza");
        List<String> seen = new ArrayList<>();
        // The cap of eight bounds the walk if activities keep starting one another.
        while (intent != null && seen.size() < 8) {
            ActivityController<? extends Activity> controller = launch(intent);
            Activity activity = controller.get();
            seen.add(activity.getClass().getName());
            if (!activity.isFinishing()) {
                show(activity, "");
                EditText field = find(activity.getWindow().getDecorView(), EditText.class);
                if (field != null) {
                    // Falls back to the built-in code when -Dstart.input is not set.
                    field.setText(System.getProperty("start.input", "CALVEZA-2024"));
                    // The first visible Button in depth-first order is taken as the one to press.
                    View button = find(activity.getWindow().getDecorView(), android.widget.Button.class);
                    System.out.println("  typed \"" + field.getText() + "\", clicked \"" + ((TextView) button).getText() + "\"");
                    button.performClick();
                    show(activity, "-after-input");
                }
            } else {
                // Finished in onCreate: Android never shows it; its content is pictured as set there.
                show(activity, "-finished-in-onCreate");
            }
            // Robolectric queues each startActivity. Taking the next intent drives the loop and
            // removes it from the queue, so a screen that starts nothing ends the walk.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only activities that finished are torn down; those still showing stay created.
            if (activity.isFinishing()) controller.pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // Loads the activity class named by the intent's component, so every intent followed here
        // must be explicit.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finished in onCreate stops there, as Android would not start or resume
        // it. The others are brought to visible so that their windows have content to draw.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller;
    }

    /** Lets the screen's work finish (its texts stop changing), then prints and pictures it. */
    private void show(Activity activity, String suffix) throws Exception {
        String last = null;
        int stable = 0;
        // Polls at most 300 rounds of 50 ms (about 15 s) and stops once the joined text has stayed
        // the same for 10 rounds in a row. Example: if the texts change in rounds 0 to 3 and then
        // settle, stable counts 1 at round 4 and reaches 10 at round 13, where the loop ends.
        for (int i = 0; i < 300 && stable < 10; i++) {
            // The real sleep gives background threads time to post their results. idleFor then
            // moves the main looper's clock by the same 50 ms, so delayed posts also run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String now = String.join("\n", texts(activity.getWindow().getDecorView(), new ArrayList<>()));
            stable = now.equals(last) ? stable + 1 : 0;
            last = now;
        }
        // A suffix of "-after-input" prints as "(after input)": the leading dash is dropped and
        // the other dashes become spaces.
        System.out.println("Screen: " + activity.getClass().getName() + (suffix.isEmpty() ? "" : " (" + suffix.substring(1).replace('-', ' ') + ")"));
        for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<>())) System.out.println("  " + text);
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out, as for an activity finished in onCreate, has width 0.
        // It is measured and laid out at screen size so that the picture shows its content.
        if (root.getWidth() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        // Math.max keeps both sizes at least 1, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s%s.png", ++shots, activity.getClass().getSimpleName(), suffix));
        // Creates target/screens, relative to the working directory, on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }

    private static List<String> texts(View view, List<String> out) {
        // Invisible and gone subtrees are skipped entirely, so hidden texts are neither printed
        // nor part of the stability check.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in brackets, so an empty field prints as "[hint]".
            // A view with neither text nor hint is left out.
            String value = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!value.isEmpty()) out.add(value);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Uses the same visibility rule as texts, so only a view the user could see is chosen.
        // Returns the first match in depth-first order, or null.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
