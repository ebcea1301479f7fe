/*
 * Robolectric tests that drive MainActivity through its Info menu, the settings, About and
 * tutorial screens, the show/hide toggle, rotation, pause/resume and recreation. Each test reaches
 * the main screen with AppHost.startToMainController and presses real views with synthetic touch
 * events. AppHost.pass and idle let posted work run, and the tests then check started intents,
 * visibility, shared preferences and log lines. Calls the app makes into engine functions are
 * caught by registering Recorder objects with DynamicDispatch. clearStatics undoes those
 * registrations, the sub-activity link and the dropbox.store property after every test so none of
 * them carries into the next.
 */
package com.cyvatro.sketchbookink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.cyvatro.sketchbookink.gallery.GalleryMain;
import com.cyvatro.sketchbookink.sketchbook.*;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.DynamicDispatch;
import com.evrinex.ak.Property;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

/** Info menu, settings, About, tutorial, show/hide UI and MainActivity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class InfoAndLifecycleTest {

    /** Registered under an engine function's name, it receives the app's calls to that name. */
    public static class Recorder {
        /**
         * Arguments in arrival order; the tests compare its toString, for example "[left, right]".
         */
        public final ArrayList<Object> calls = new ArrayList<>();
        /**
         * The method name passed to registerFunction; DynamicDispatch calls it with the single
         * argument of each engine call.
         */
        public void call(Object arg) { calls.add(arg); }
    }

    /**
     * A fresh folder for each test, used as the Dropbox export target in the saved-state test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs even when a test fails, so static state set by that test cannot leak into later tests
     * in the same process.
     */
    @After
    public void clearStatics() {
        // InkMainActivity() is reached statically and may be null when a test never created a main
        // activity, hence the check.
        if (MainActivity.InkMainActivity() != null) {
            MainActivity.InkMainActivity().setSubActivity(null);
        }
        // Both names are registered by the rotation test; removing them here also covers an
        // assertion failure part way through.
        DynamicDispatch.unregisterFunction("setDeviceOrientation");
        DynamicDispatch.unregisterFunction("invokeTool");
        System.clearProperty("dropbox.store");
    }

    /**
     * A down and an up at (1,1), 50 ms apart, dispatched as touch events; performClick would
     * bypass any OnTouchListener on the button.
     */
    private static void press(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }

    /** The view under root showing the string of that name (unused by the code, so not in R). */
    private static View find(View root, String name) {
        // Resolves the string resource by name at run time: a wrong name makes getString throw,
        // and a name no view shows makes get(0) throw IndexOutOfBoundsException.
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, app.getString(app.getResources().getIdentifier(name, "string",
                app.getPackageName())), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Chooses an Info menu entry and lets the save before it run; returns what it started. */
    private static Intent infoMenu(MainActivity main, String item) {
        // Opens the Info popup, clicks the entry showing that string, then passes 500 ms so the
        // save that precedes the action can finish.
        press(main.findViewById(R.id.info));
        find(AppHost.popup(), item).performClick();
        AppHost.pass(500);
        // peek leaves the intent queued, so AppHost.follow can still pick it up; the result is
        // null if nothing was started.
        return shadowOf(main).peekNextStartedActivity();
    }

    /**
     * The toolbar's first child is taken as its back button.
     */
    private static void back(Activity screen, int toolbar) {
        ((ViewGroup) screen.findViewById(toolbar)).getChildAt(0).performClick();
    }

    /**
     * Joins every message for the tag, each followed by ';', so two entries read "a;b;"; the
     * assertions match on that exact form.
     */
    private static String log(String tag) {
        String all = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            all += item.msg + ";";
        }
        return all;
    }

    /**
     * Reads the live "ignoreTouch" property; throws if the property does not exist.
     */
    private static boolean ignoreTouch() {
        return ((Property) Property.getCurrentProperties().get("ignoreTouch")).boolValue();
    }

    private static void assertNoticeCloses(MainActivity main) throws InterruptedException {
        // The notice is the notification area's first child; passUntil waits at most its limit of
        // 100, and the check then demands INVISIBLE, not GONE.
        View notice = ((ViewGroup) main.findViewById(R.id.notification_area)).getChildAt(0);
        AppHost.passUntil(100, () -> notice.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, notice.getVisibility());
    }

    /**
     * The main menu and both palettes are expected to share one visibility.
     */
    private static void assertBars(MainActivity main, int visibility) {
        for (int id : new int[] { R.id.main_menu, R.id.brush_paletteView, R.id.color_paletteView }) {
            assertEquals(visibility, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void infoMenuOpensTutorialWithBackAndNewsAfterSaving() throws Exception {
        // Opened from the Info menu, the tutorial ends with Back rather than Done, which is the
        // reverse of the first-run path in LaunchTest.
        MainActivity main = AppHost.startToMainController().get();
        infoMenu(main, "menu_tour_guide");
        HelpActivity help = AppHost.follow(main);
        // A notice on the main screen must close on its own while the tutorial is in front.
        assertNoticeCloses(main);
        AppHost.pageTutorialToEnd(help);
        assertEquals(View.VISIBLE, help.findViewById(R.id.help_back).getVisibility());
        assertEquals(View.INVISIBLE, help.findViewById(R.id.help_done).getVisibility());
        // Back finishes the tutorial with RESULT_OK, and returnResult hands that result to main.
        help.findViewById(R.id.help_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        AppHost.returnResult(main, help);

        // A stroke on the canvas marks the document as modified, so the later false proves the
        // News entry saved first.
        AppHost.swipe(main.findViewById(R.id.glSurface), 0.3f, 0.7f);
        assertTrue((Boolean) DynamicDispatch.callFunction("hasCurrentDocumentBeenModified"));
        Intent news = infoMenu(main, "menu_news");
        assertEquals(Intent.ACTION_VIEW, news.getAction());
        assertEquals("http://www.drawing-app.example", news.getDataString());
        // The modified flag is cleared by the save that infoMenu's 500 ms pass lets run before the
        // browser intent.
        assertFalse((Boolean) DynamicDispatch.callFunction("hasCurrentDocumentBeenModified"));
    }

    @Test
    public void penModeItemShowsAfterThePenPaletteAndFlipsTheMode() throws Exception {
        MainActivity main = AppHost.startToMainController().get();
        press(main.findViewById(R.id.info));
        // Before any pen input, neither pen-mode entry is shown.
        assertEquals(View.GONE, AppHost.popup().findViewById(R.id.pen_mode_enable).getVisibility());
        assertEquals(View.GONE, AppHost.popup().findViewById(R.id.pen_mode_disable).getVisibility());

        // A pen hovering over the canvas shows the pen palette once.
        main.findViewById(R.id.glSurface).dispatchGenericMotionEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 10, 10, 0));
        // After the hover only the disable entry shows, because pen-only mode starts on.
        press(main.findViewById(R.id.info));
        assertEquals(View.GONE, AppHost.popup().findViewById(R.id.pen_mode_enable).getVisibility());
        AppHost.popup().findViewById(R.id.pen_mode_disable).performClick();
        assertFalse(main.getSharedPrefs().getBoolean("com.cyvatro.sketchbookink.penmodeonly", true));
        assertFalse(ignoreTouch());
        // The notification text is also written to the "notification" log tag, which the check
        // reads.
        assertTrue(log("notification").contains(main.getString(R.string.notification_penmode_disable)));

        press(main.findViewById(R.id.info));
        assertEquals(View.GONE, AppHost.popup().findViewById(R.id.pen_mode_disable).getVisibility());
        AppHost.popup().findViewById(R.id.pen_mode_enable).performClick();
        assertTrue(main.getSharedPrefs().getBoolean("com.cyvatro.sketchbookink.penmodeonly", false));
        assertTrue(ignoreTouch());
        assertNoticeCloses(main);
    }

    @Test
    public void settingsFlipDataCollectionWhichGatesAnalyticsAndShowAbout() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToMainController();
        MainActivity main = c.get();
        // Starting main logs exactly one session start; the whole log must equal that single
        // entry.
        assertEquals("onStartSession YOUR_FLURRY_KEY_RELEASE;", log("FlurryAgent"));
        infoMenu(main, "menu_setting");
        SettingsActivity settings = AppHost.follow(main);
        // Pausing and stopping main while Settings is in front ends the analytics session.
        c.pause().stop();
        assertTrue(log("FlurryAgent").endsWith("onEndSession;"));

        CheckBox box = settings.findViewById(R.id.setting_dataCollectCheckBox);
        View label = settings.findViewById(R.id.setting_dataCollectString);
        assertTrue(box.isChecked());
        label.performClick();
        assertFalse(box.isChecked());
        box.performClick();
        assertTrue(box.isChecked());
        label.performClick();

        // Legal/privacy opens About, which shows the version label, the statement and the logo
        // from the generated resources.
        settings.findViewById(R.id.setting_legalPrivacy).performClick();
        AboutActivity about = AppHost.follow(settings);
        assertEquals(main.getString(R.string.about_version_label) + " (standin)",
                ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
        assertEquals(main.getString(R.string.about_statement_gen),
                ((TextView) about.findViewById(R.id.about_statement)).getText().toString());
        assertEquals(R.drawable.splash_gen,
                shadowOf(((ImageView) about.findViewById(R.id.about_logo)).getDrawable()).getCreatedFromResId());
        // Back on About finishes it; Back on Settings then returns a result to main.
        back(about, R.id.about_toolbar);
        assertTrue(about.isFinishing());
        back(settings, R.id.setting_toolbar);
        AppHost.returnResult(main, settings);

        // Off: no session starts and none is ended.
        String before = log("FlurryAgent");
        // With collection off, a whole restart-to-stop cycle adds nothing to the analytics log.
        c.restart().resume().pause().stop();
        assertEquals(before, log("FlurryAgent"));
    }

    @Test
    public void showHideSlidesTheBarsAndStoresTheStateUntilTheNextLaunch() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToMainController();
        MainActivity main = c.get();
        // The toggle is found by its visible text because it has no id in R.
        View toggle = find(main.getWindow().getDecorView(), "icon_toolbar");
        toggle.performClick();
        // 300 ms lets the bars finish sliding before their visibility is checked.
        AppHost.pass(300);
        assertBars(main, View.GONE);
        assertFalse(main.getShowAllUI());
        toggle.performClick();
        AppHost.pass(300);
        assertBars(main, View.VISIBLE);
        assertTrue(main.getShowAllUI());

        // Hidden stays hidden when the activity is made again; a new launch shows all.
        toggle.performClick();
        AppHost.pass(300);
        // Recreating the activity keeps the hidden state.
        main = c.recreate().get();
        AppHost.pass(300);
        assertBars(main, View.GONE);
        // A new launch through the splash screen shows every bar again.
        main = AppHost.waitForNext(AppHost.startSplash());
        AppHost.pass(300);
        assertBars(main, View.VISIBLE);
        assertTrue(main.getShowAllUI());
    }

    private static void rotate(ActivityController<MainActivity> c, String qualifiers, int rotation) {
        // The qualifiers and the display rotation are both set before configurationChange, so the
        // activity sees the new orientation and the new rotation together.
        RuntimeEnvironment.setQualifiers(qualifiers);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        c.configurationChange();
    }

    @Test
    public void rotationAndResumeReachTheEngineAndTheViews() throws Exception {
        // Set before start, so the first layout is a landscape one.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<MainActivity> c = AppHost.startToMainController();
        MainActivity main = c.get();
        // Selects the first secondary brush, then opens the layer editor, which the later resume
        // is expected to close.
        press(((ViewGroup) main.findViewById(R.id.secondary_brush_palette)).getChildAt(0));
        AppHost.pass(100);
        press(main.findViewById(R.id.layer));
        Recorder orientation = new Recorder();
        Recorder tool = new Recorder();
        // Registered after start-up, so the recorders hold only calls caused by the rotations
        // below.
        DynamicDispatch.registerFunction("setDeviceOrientation", orientation, "call");
        DynamicDispatch.registerFunction("invokeTool", tool, "call");
        View puck = main.findViewById(R.id.color_puck);
        // Placed for the landscape width, past the right edge of a portrait screen.
        assertTrue(puck.getRight() > 320 * main.getResources().getDisplayMetrics().density);

        // The same activity instance survives the change, the engine gets "left" for ROTATION_90,
        // and the puck's left margin is pulled in so it ends inside the portrait width.
        rotate(c, "+port", Surface.ROTATION_90);
        assertSame(main, c.get());
        assertEquals("[left]", orientation.calls.toString());
        int left = ((ViewGroup.MarginLayoutParams) puck.getLayoutParams()).leftMargin;
        assertTrue(left + puck.getWidth() <= main.getResources().getDisplayMetrics().widthPixels);

        // While paused the rotation waits; resume applies it and invokes the tool again.
        c.pause();
        // While paused the engine call is held back and the palette display flag reads false.
        rotate(c, "+land", Surface.ROTATION_270);
        assertEquals("[left]", orientation.calls.toString());
        assertFalse(main.getDisplayFlagForSBrushPalette());
        // Resume delivers "right" for ROTATION_270, sets the system UI flags, invokes the tool
        // again with "Pressure", sets the palette flag and closes the layer editor.
        c.resume();
        assertEquals("[left, right]", orientation.calls.toString());
        // Resume hides the navigation bar and dims the rest.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE,
                main.findViewById(R.id.glSurface).getSystemUiVisibility());
        assertEquals("[Pressure]", tool.calls.toString());
        assertTrue(main.getDisplayFlagForSBrushPalette());
        assertEquals(View.GONE, main.findViewById(R.id.editor_layout).getVisibility());

        // ROTATION_0 maps to "up" and ROTATION_180 to "down", and the calls arrive in the order
        // the rotations were made.
        rotate(c, "+port", Surface.ROTATION_0);
        rotate(c, "+port", Surface.ROTATION_180);
        assertEquals("[left, right, up, down]", orientation.calls.toString());
    }

    private static void assertReopens(ActivityController<MainActivity> c, Class<?> screen, int requestCode) {
        // The recreated activity is expected to restart the open sub-screen for a result; this
        // call consumes that intent and fails with a NullPointerException if none was started.
        ShadowActivity.IntentForResult next = shadowOf(c.recreate().get()).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
    }

    @Test
    public void recreatedMainReopensTheSubScreenThatWasOpen() throws Exception {
        ActivityController<MainActivity> c = AppHost.startToMainController();
        infoMenu(c.get(), "menu_tour_guide");
        HelpActivity help = AppHost.follow(c.get());
        assertReopens(c, HelpActivity.class, MainActivity.RETURN_FROM_TUTORIAL_REQUEST_CODE);
        // The tutorial is closed before Settings is opened, so the next check concerns only the
        // Settings-to-About path.
        help.findViewById(R.id.help_back).performClick();

        infoMenu(c.get(), "menu_setting");
        SettingsActivity settings = AppHost.follow(c.get());
        settings.findViewById(R.id.setting_legalPrivacy).performClick();
        AboutActivity about = AppHost.follow(settings);
        // Although About was opened from Settings, the recreated main screen reopens About itself,
        // with its own request code.
        assertReopens(c, AboutActivity.class, MainActivity.RETURN_FROM_ABOUT_REQUEST_CODE);
        back(about, R.id.about_toolbar);

        // The gallery is reached through the gallery button's popup, with a 500 ms pass as the
        // Info menu path uses.
        press(c.get().findViewById(R.id.gallery));
        find(AppHost.popup(), "menu_gallery").performClick();
        AppHost.pass(500);
        AppHost.follow(c.get());
        assertReopens(c, GalleryMain.class, MainActivity.GALLERY_ACTIVITY_REQUEST_CODE);
    }

    @Test
    public void savedStateKeepsADropboxExportThatWaitsForSignIn() throws Exception {
        // The export's destination folder is passed through a system property, which clearStatics
        // removes afterwards.
        File store = tmp.newFolder("dropbox");
        System.setProperty("dropbox.store", store.getPath());
        ActivityController<MainActivity> c = AppHost.startToMainController();
        AppHost.network(true, true);
        press(c.get().findViewById(R.id.export));
        AppHost.popup().findViewById(R.id.destination_dropbox).performClick();
        AppHost.popup().findViewById(R.id.export_button).performClick();
        // The condition never holds, so this waits out the full limit; the store stays empty
        // because the export is waiting for sign-in.
        AppHost.passUntil(200, () -> false);
        assertEquals(0, store.list().length);

        // After recreation the pending export runs and writes exactly one file into its subfolder
        // of the store.
        c.recreate();
        AppHost.passUntil(1000, () -> store.list().length > 0);
        assertEquals(1, new File(store, "SketchBook Ink").list().length);
    }
}
