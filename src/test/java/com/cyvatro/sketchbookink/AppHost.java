package com.cyvatro.sketchbookink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvatro.sketchbookink.brush.BrushManager;
import com.cyvatro.sketchbookink.color.ColorManager;
import com.cyvatro.sketchbookink.gallery.GalleryData;
import com.cyvatro.sketchbookink.layereditor.LayerEditor;
import com.cyvatro.sketchbookink.sketchbook.HelpActivity;
import com.cyvatro.sketchbookink.sketchbook.SplashActivity;
import com.cyvatro.sketchbookink_gen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app under Robolectric: it starts activities from the intents
 * the app sends, hands results back, taps and swipes as a user would, lets time pass, and saves
 * what a screen shows.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Launches the app as a new process would: Robolectric keeps static fields between tests, so
     * the app's engine handle and its singletons are cleared first and the splash builds new ones.
     */
    public static SplashActivity startSplash() {
        MainActivity.setInkApp(null);
        clearStatic(MainActivity.class, "mSubActivity");
        clearStatic(BrushManager.class, "mManager");
        clearStatic(ColorManager.class, "mInstance");
        clearStatic(LayerEditor.class, "mLayerEditor");
        clearStatic(GalleryData.class, "mGalleryData");
        // setup() runs create, start, resume and visible, so whatever the splash shows on resume
        // is up when this returns.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * A renamed field fails at once with IllegalStateException rather than silently leaving the
     * last test's state.
     */
    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AlertDialog latestDialog() {
        // Null when no dialog was shown; a ClassCastException when the latest one is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts the activity that from last asked for, as the system would. */
    public static <T extends Activity> T follow(Activity from) {
        ActivityController<T> controller = followController(from);
        return controller == null ? null : controller.get();
    }

    /** Like follow, keeping the controller that can pause, rotate or recreate the activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> followController(Activity from) {
        // Idle first so that intents posted to the main looper have been sent.
        idle();
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // The intent is consumed only once it is known to exist, so a second call follows the next
        // start rather than the same one.
        shadowOf(from).getNextStartedActivity();
        try {
            // Only explicit intents work, because the class is taken from the intent's component.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // The intent is passed on so the new activity sees its extras.
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands a finished activity's result back to the activity that started it for one. */
    public static void returnResult(Activity from, Activity finished) {
        // finished.getIntent() is the request intent; Robolectric matches it to the
        // startActivityForResult call and delivers that request code with the result.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Swipes the tutorial's slides leftwards until the last one shows. */
    public static void pageTutorialToEnd(HelpActivity help) {
        View gallery = help.findViewById(R.id.helpslidesgallery);
        // Twenty swipes must cover the tutorial's slides. In a non-circular gallery, swipes past
        // the last slide do nothing.
        for (int i = 0; i < 20; i++) {
            // Going from 80% to 20% of the width is a leftward swipe of 60%, far past
            // SlidesGallery's one-eighth threshold.
            swipe(gallery, 0.8f, 0.2f);
        }
    }

    public static void swipe(View view, float fromFraction, float toFraction) {
        float y = view.getHeight() / 2f;
        // All three events share one downTime, as in a real gesture, with event times 50 ms apart.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * fromFraction, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, view.getWidth() * (fromFraction + toFraction) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, view.getWidth() * toFraction, y, 0));
        idle();
    }

    /** Runs the main looper, and waits up to 20 s on background tasks, until the activity starts another. */
    public static <T extends Activity> T waitForNext(Activity from) {
        ActivityController<T> controller = waitForNextController(from);
        return controller == null ? null : controller.get();
    }

    public static <T extends Activity> ActivityController<T> waitForNextController(Activity from) {
        // At most 2000 rounds of a 10 ms real sleep, about 20 s. The sleep lets background threads
        // post their results to the main looper.
        for (int i = 0; i < 2000 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Null when nothing has started within the limit.
        return followController(from);
    }

    /** The content of the popup window the app showed last. */
    public static View popup() {
        idle();
        // Throws NullPointerException when no popup window was shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Lets main-looper time pass, 50 ms a step, giving background tasks a moment each step, until done. */
    public static void passUntil(int steps, BooleanSupplier done) throws InterruptedException {
        // This is at most steps × 50 ms of looper time; for example, 40 steps is 2 s. done is
        // checked first, so if it already holds, no time passes.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            pass(50);
            Thread.sleep(10);
        }
    }

    public static void idle() {
        // Runs only tasks that are due now; delayed tasks wait for pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, running what was delayed until then. */
    public static void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Reports Wi-Fi and mobile with their type names, as a device does (Robolectric's have none). */
    public static void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row holds the network type, the type name a device reports, and whether it is
        // connected.
        Object[][] nets = { { ConnectivityManager.TYPE_WIFI, "WIFI", wifi }, { ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile } };
        for (Object[] n : nets) {
            NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, (Integer) n[0], 0, true, (Boolean) n[2]);
            // mTypeName is private, so it is set by reflection; getTypeName then gives WIFI or
            // MOBILE.
            ReflectionHelpers.setField(ni, "mTypeName", n[1]);
            shadowOf(cm).setNetworkInfo((Integer) n[0], ni);
        }
    }

    /** Goes through the splash as a first run does: accept, page the tutorial, Done. */
    public static MainActivity startToMain() {
        return startToMainController().get();
    }

    public static ActivityController<MainActivity> startToMainController() {
        SplashActivity splash = startSplash();
        // Accepting the first-run dialog leads to the tutorial, which follow picks up.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HelpActivity help = follow(splash);
        pageTutorialToEnd(help);
        help.findViewById(R.id.help_done).performClick();
        // The splash goes on only after it gets the tutorial's result. The main activity can start
        // after background work, hence waitForNext.
        returnResult(splash, help);
        return waitForNextController(splash);
    }

    /** Saves the activity's window, with its topmost dialog drawn centred over it, as a PNG. */
    public static File saveScreen(Activity activity, Dialog dialog, String name) throws IOException {
        idle();
        View root = activity.getWindow().getDecorView();
        // The decor must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // The dialog's decor is placed at the centre of the window.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The path is relative to the working directory. Missing folders are created, and an
        // existing file is overwritten.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
