/*
 * Robolectric tests of exporting: the toolbar's export button opens a popup of destinations, then
 * one of resolutions, and the export covers the main screen (main_export) while a progress panel
 * shows messages for rendering and, for Dropbox, uploading. Results are checked as a PNG in the
 * exports folder, an ACTION_SEND attachment, or a file in a local folder that the "dropbox.store"
 * property points at. The timing helpers advance AppHost in 50 ms steps, and the activity
 * controller pauses and resumes main to test lifecycle handling. The last two tests check
 * PageInfoFactory's size rules and ResolutionView's custom entry directly. tearDown resets the
 * AsyncTask executor and the property so no test leaks into the next.
 */
package com.cyvatro.sketchbookink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvatro.sketchbookink.export.ExportParams;
import com.cyvatro.sketchbookink.export.PageInfoFactory;
import com.cyvatro.sketchbookink.export.ResolutionView;
import com.cyvatro.sketchbookink_gen.R;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * A relative folder outside the app's storage; useStore points "dropbox.store" at it.
     */
    private static final File STORE = new File("target/dropbox-store-ExportTest");

    @After
    public void tearDown() {
        // A null executor undoes overrideExecutor from the cancel test; the property is cleared
        // even for tests that never set it.
        ShadowPausedAsyncTask.overrideExecutor(null);
        System.clearProperty("dropbox.store");
    }

    /** Touches the export button (it acts on the touch down); returns the popup's content. */
    static View openExport(MainActivity main) {
        long t = SystemClock.uptimeMillis();
        // Only a down is sent, with no up.
        main.findViewById(R.id.export).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        return AppHost.popup();
    }

    static void export(MainActivity main, int destination) {
        // Picking a destination swaps the popup to the resolution view, whose export button starts
        // the export.
        openExport(main).findViewById(destination).performClick();
        AppHost.popup().findViewById(R.id.export_button).performClick();
    }

    /** Lets time pass in 50 ms steps, giving background threads a moment each step. */
    static void run(long millis) throws InterruptedException {
        // The condition is never true, so every step runs: run(850) takes 17 steps.
        AppHost.passUntil((int) (millis / 50), () -> false);
    }

    static ActivityController<MainActivity> controller(MainActivity main) {
        // The shadow's ActivityController, read by reflection, lets tests pause and resume main.
        return ReflectionHelpers.getField(shadowOf(main), "controller");
    }

    static boolean covered(MainActivity main) {
        // main_export being visible means the export cover is up.
        return main.findViewById(R.id.main_export).getVisibility() == View.VISIBLE;
    }

    static ViewGroup progress(MainActivity main) {
        return (ViewGroup) main.findViewById(R.id.export_progress);
    }

    static String message(MainActivity main) {
        // Child 0 of the progress panel holds the message; child 2 is the cancel control the tests
        // click.
        return ((TextView) progress(main).getChildAt(0)).getText().toString();
    }

    /** Runs until the cover clears; returns the messages the progress panel showed. */
    static List<String> runToEnd(MainActivity main) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        // Up to 400 steps of 50 ms (20 s); each distinct message is recorded once, in order, and
        // the test fails if the cover never clears.
        for (int i = 0; i < 400 && covered(main); i++) {
            run(50);
            if (progress(main).isShown() && !shown.contains(message(main))) shown.add(message(main));
        }
        assertFalse(covered(main));
        return shown;
    }

    /** Runs until the progress shows and the render (800 ms later) has begun. */
    static void runUntilRender(MainActivity main) throws InterruptedException {
        AppHost.passUntil(400, () -> progress(main).isShown());
        // The first message shown is the exporting one; the next 850 ms go past the 800 ms delay
        // before rendering.
        assertEquals(main.getString(R.string.export_exporting), message(main));
        run(850);
    }

    /** Runs until the app has started Dropbox sign-in. */
    static void runUntilSignIn() throws InterruptedException {
        // Polls a fresh AndroidAuthSession each step until authenticationSuccessful() reports
        // true, for up to 400 steps.
        AppHost.passUntil(400, () -> new AndroidAuthSession(null, null).authenticationSuccessful());
    }

    static File exports() {
        return new File(Environment.getExternalStorageDirectory(), "Autodesk/SketchBookInk/SketchBook Ink exports");
    }

    static File[] store() {
        // Files in the store's "SketchBook Ink" folder, or an empty array when the folder does not
        // exist.
        File[] files = new File(STORE, "SketchBook Ink").listFiles();
        return files == null ? new File[0] : files;
    }

    static void useStore() {
        System.setProperty("dropbox.store", STORE.getAbsolutePath());
        // Clears files left by earlier runs so counts start at zero.
        for (File f : store()) f.delete();
    }

    static void assertDrawing(File png, int width, int height) {
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        assertEquals(width + "x" + height, b.getWidth() + "x" + b.getHeight());
        // The point at one eighth of the height must be white and the centre must not, so the
        // swipe's stroke crosses the middle.
        assertEquals(0xFFFFFFFF, b.getPixel(width / 2, height / 8));
        assertNotEquals(0xFFFFFFFF, b.getPixel(width / 2, height / 2));
    }

    static MainActivity startAndDraw() {
        MainActivity main = AppHost.startToMain();
        AppHost.swipe(main.findViewById(R.id.glSurface), 0.2f, 0.8f);
        return main;
    }

    @Test
    public void picturesGetsTheChosenPresetWithTheDrawing() throws Exception {
        // With this network setting the Dropbox destination is enabled.
        AppHost.network(true, false);
        MainActivity main = startAndDraw();
        View destinations = openExport(main);
        assertTrue(destinations.findViewById(R.id.destination_dropbox).isEnabled());
        destinations.findViewById(R.id.destination_pictures).performClick();
        Gallery presets = (Gallery) AppHost.popup().findViewById(R.id.resolution_presets_gallery);
        // Pictures offers 5 presets; Back returns to the destination list before pictures is
        // picked again.
        assertEquals(5, presets.getAdapter().getCount());
        AppHost.popup().findViewById(R.id.back_button).performClick();
        assertTrue(AppHost.popup().findViewById(R.id.destination_email).isShown());
        AppHost.popup().findViewById(R.id.destination_pictures).performClick();
        presets.setSelection(1); // as a fling ends; a tap's scroll never ends under idle() (Scroller time stands still)
        AppHost.popup().findViewById(R.id.export_button).performClick();

        assertTrue(covered(main));
        List<String> shown = runToEnd(main);
        assertEquals(List.of(main.getString(R.string.export_exporting), main.getString(R.string.export_done)), shown);
        File[] files = exports().listFiles();
        assertEquals(1, files.length);
        // Preset 1 for pictures is 800 x 1280.
        assertDrawing(files[0], 800, 1280);
        Intent scan = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The first broadcast asks the media scanner to scan the exported file; action and URI are
        // compared as one string.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + Uri.fromFile(files[0]), scan.getAction() + scan.getData());
    }

    @Test
    public void emailSendsTheCustomSizeAsAttachment() throws Exception {
        // With this setting Dropbox is disabled and email offers 4 presets.
        AppHost.network(false, false);
        MainActivity main = startAndDraw();
        View destinations = openExport(main);
        assertFalse(destinations.findViewById(R.id.destination_dropbox).isEnabled());
        destinations.findViewById(R.id.destination_email).performClick();
        View resolution = AppHost.popup();
        assertEquals(4, ((Gallery) resolution.findViewById(R.id.resolution_presets_gallery)).getAdapter().getCount());
        resolution.findViewById(R.id.custom_button).performClick();
        EditText width = (EditText) resolution.findViewById(R.id.custom_page_width);
        EditText height = (EditText) resolution.findViewById(R.id.custom_page_height);
        SeekBar slider = (SeekBar) resolution.findViewById(R.id.custom_page_size_seekbar);
        run(100); // lays out the custom view
        // A swipe from the middle to the end puts the slider at 100, the email maximum of 2400 x
        // 3840 = 9216000 pixels.
        AppHost.swipe(slider, 0.5f, 1f);
        assertEquals("100: 2400x3840", slider.getProgress() + ": " + width.getText() + "x" + height.getText());
        width.setText("1000");
        width.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Width 1000 gives height 1600 at ratio 1.6, and the slider follows to 15.
        assertEquals("15: 1000x1600", slider.getProgress() + ": " + width.getText() + "x" + height.getText());
        resolution.findViewById(R.id.export_button).performClick();

        runToEnd(main);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // After the export the requested orientation is back to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        assertDrawing(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()), 1000, 1600);
    }

    @Test
    public void dropboxSignsInOnFirstUseThenUploads() throws Exception {
        useStore();
        AppHost.network(false, true);
        MainActivity main = startAndDraw();
        export(main, R.id.destination_dropbox);
        // Leaving and returning while the drawing is saved must not stop the export.
        controller(main).pause().resume();   // away and back while the drawing is saved
        runUntilSignIn();
        // Sign-in is under way: nothing renders until the app comes back to the front.
        assertTrue(covered(main));
        assertFalse(progress(main).isShown());
        // Returning from sign-in lets the render run, then the upload.
        controller(main).pause().resume();
        List<String> shown = runToEnd(main);
        assertEquals(List.of(main.getString(R.string.export_exporting), main.getString(R.string.export_uploading),
                main.getString(R.string.export_done)), shown);
        assertEquals(1, store().length);
        // Dropbox's default output here is 500 x 800.
        assertDrawing(store()[0], 500, 800);
    }

    @Test
    public void cancelOrPauseStopsTheRenderAndCancelStopsTheUpload() throws Exception {
        useStore();
        AppHost.network(true, true);
        MainActivity main = startAndDraw();
        export(main, R.id.destination_pictures);
        runUntilRender(main);
        // Cancelling during the render writes nothing, and the exports folder is never created.
        progress(main).getChildAt(2).performClick();
        runToEnd(main);
        assertNull(exports().list());

        export(main, R.id.destination_email);
        runUntilRender(main);
        // A pause during the render drops the cover, and resuming starts nothing: after 2 s no
        // activity has been launched.
        controller(main).pause();
        assertFalse(covered(main));
        controller(main).resume();
        run(2000);
        assertFalse(covered(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Away while the render starts: coming back lets that render deliver, once.
        export(main, R.id.destination_pictures);
        // The pause comes before the 800 ms render delay ends.
        controller(main).pause();
        runUntilRender(main);
        controller(main).resume();
        runToEnd(main);
        assertEquals(1, exports().list().length);

        export(main, R.id.destination_dropbox);
        // Sign-in starts again, and a pause and resume bring the app back to render.
        runUntilSignIn();
        controller(main).pause().resume();
        runUntilRender(main);
        // The upload runs when the host lets its background task go.
        List<Runnable> held = new ArrayList<>();
        // The upload's AsyncTask is captured instead of run, so cancel can happen while it is
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppHost.passUntil(100, () -> !held.isEmpty());
        assertEquals(main.getString(R.string.export_uploading), message(main));
        progress(main).getChildAt(2).performClick();
        assertFalse(covered(main));
        // The held task runs after the cancel and must upload nothing.
        held.get(0).run();
        run(500);
        assertEquals(0, store().length);
    }

    @Test
    public void pageInfoFactoryCountsSizesAndSnaps() {
        PageInfoFactory f = new PageInfoFactory(new View(RuntimeEnvironment.getApplication()));
        // Each row is destination, page count and max page size; 9216000 = 2400 x 3840, and
        // destination 0 falls back to the email values.
        int[][] destinations = { { ExportParams.DES_EMAIL, 4, 9216000 }, { ExportParams.DES_DROPBOX, 5, 102400000 },
                { ExportParams.DES_PICTURES, 5, 102400000 }, { 0, 4, 9216000 } };
        for (int[] d : destinations) {
            f.setDestination(d[0]);
            assertEquals(d[1], f.getPageCount());
            assertEquals(d[2], f.getMaxPageSize());
            // Asking for the short side at the page count, one past the last index, gives 0.
            assertEquals(0, f.getShortSide(d[1]));
        }
        f.setDestination(ExportParams.DES_EMAIL);
        // Progress maps linearly from 256000 to 9216000 pixels, so 50 is the midpoint (256000 +
        // 9216000) / 2 = 4736000.
        assertEquals(50, f.getProgress(4736000));
        assertEquals(4736000, f.getPageSize(50), 0.5);
        // Sizes are clamped: 1000 rises to 256000 (400 x 640), and Integer.MAX_VALUE falls to
        // 9216000.
        assertEquals(256000, f.getAdjustedSize(1000));
        assertEquals(9216000, f.getAdjustedSize(Integer.MAX_VALUE));

        f.setOrientation(PageInfoFactory.ORIENTATION_PORTRAIT);
        // 1024000 pixels at ratio 1.6 gives 800 x 1280 in portrait.
        assertEquals("800x1280", f.getPageWidth(1024000) + "x" + f.getPageHeight(1024000));
        // Width is clamped to 400..2400, and the height is the width times 1.6 (500 gives 800).
        assertEquals("400 2400", f.getAdjustedWidth(10) + " " + f.getAdjustedWidth(9000));
        assertEquals(800, f.getHeightFromWidth(500));

        f.setOrientation(PageInfoFactory.ORIENTATION_LANDSCAPE);
        // Landscape swaps the sides and clamps the height to the same 400..2400.
        assertEquals("1280x800", f.getPageWidth(1024000) + "x" + f.getPageHeight(1024000));
        assertEquals("400 2400", f.getAdjustedHeight(10) + " " + f.getAdjustedHeight(9000));
        assertEquals(800, f.getWidthFromHeight(500));
        assertEquals("1280 x 800", f.getDimensions(1));
        assertEquals("4.1 megapixels", f.getPix(2));
    }

    @Test
    public void customEntryIsSnappedThenGivesWidthAndHeightByOrientation() {
        View popup = View.inflate(RuntimeEnvironment.getApplication(), R.layout.export_resolution, null);
        ResolutionView rv = popup.findViewById(R.id.resolution_view);
        rv.setPageOrientation(PageInfoFactory.ORIENTATION_LANDSCAPE);
        rv.setDestination(ExportParams.DES_EMAIL);
        popup.findViewById(R.id.custom_button).performClick();
        EditText width = (EditText) popup.findViewById(R.id.custom_page_width);
        EditText height = (EditText) popup.findViewById(R.id.custom_page_height);
        width.setText("100");
        height.setText("100");
        ExportParams params = new ExportParams();
        // The first call snaps 100 x 100 up to the landscape minimum 640 x 400 and returns false;
        // once the values are valid the second call returns true.
        assertFalse(rv.getExportParams(params));
        assertEquals("640x400", width.getText() + "x" + height.getText());

        assertTrue(rv.getExportParams(params));
        assertEquals(ExportParams.DES_EMAIL, params.getDestination());
        assertEquals("640x400", params.getWidth() + "x" + params.getHeight());
        // Switching to portrait swaps width and height.
        params.setOrientation(ExportParams.ORENTATION_PORTRAIT);
        assertEquals("400x640", params.getWidth() + "x" + params.getHeight());
    }
}
