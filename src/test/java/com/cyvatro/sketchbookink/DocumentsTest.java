/*
 * Robolectric tests of saving, opening, duplicating, reverting and deleting sketches through the
 * toolbar's canvas menu, the gallery activity and the activity lifecycle. They check the engine
 * through DynamicDispatch calls, the files in the canvases folder, and an ink count taken from the
 * current layer's thumbnail. draw() puts one stroke on glSurface, and ink() counts the pixels that
 * differ from the thumbnail's top left pixel, so a blank layer gives 0. openGallery, back and
 * leave hand control to GalleryMain and return its result to main, passing time so that the load
 * or save can finish. Every test sets main through AppHost.startToMain before any helper runs.
 */
package com.cyvatro.sketchbookink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvatro.sketchbookink.gallery.GalleryData;
import com.cyvatro.sketchbookink.gallery.GalleryMain;
import com.cyvatro.sketchbookink.layereditor.DensityAdaptor;
import com.cyvatro.sketchbookink.layereditor.LayerEditorDelegate;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.DynamicDispatch;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * Set at the start of each test; draw, canvasMenu and openGallery read it.
     */
    MainActivity main;

    /**
     * Sends a down at the start, one move at the midpoint and an up at the end, 20 ms apart; equal
     * start and end points make it a tap.
     */
    static void touch(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
        AppHost.idle();
    }

    void draw() {
        // A diagonal stroke on the canvas, large enough to leave ink on the layer thumbnail.
        touch(main.findViewById(R.id.glSurface), 60, 80, 250, 380);
    }

    static Object call(String name) {
        // Calls an engine function by name; callers cast the result to String, Boolean or Double.
        return DynamicDispatch.callFunction(name);
    }

    /** Opens the toolbar's canvas menu and returns its item with the given text. */
    View canvasMenu(String text) {
        // A tap at (5, 5) on the gallery toolbar button opens the canvas menu, then the item is
        // looked up in the newest popup.
        touch(main.findViewById(R.id.gallery), 5, 5, 5, 5);
        return popupItem(text);
    }

    static View popupItem(String text) {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return find(p.getContentView(), text);
    }

    static View find(View v, String text) {
        // Depth-first search for the first TextView whose text equals the given text exactly;
        // returns null when none matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Pixels unlike the top left one: the strokes on a thumbnail. */
    static int marks(Bitmap b) {
        // Each pixel that differs from (0, 0) counts, so a uniform background gives 0 and more
        // strokes give a larger count.
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) != b.getPixel(0, 0)) n++;
        return n;
    }

    /** The current layer's strokes, from the layer thumbnail the app reads. */
    static int ink() {
        return marks(LayerEditorDelegate.getThumbnail(call("currentLayer")));
    }

    static File[] sketches() {
        // listFiles gives null when the folder is missing or is not a directory, and that case
        // becomes an empty array; tests with one sketch read index 0.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Autodesk/SketchBookInk/Canvases").listFiles();
        return files == null ? new File[0] : files;
    }

    GalleryMain openGallery() {
        // After the click, 500 ms passes so the save can finish, then the started GalleryMain is
        // followed from main.
        canvasMenu("Gallery").performClick();
        AppHost.pass(500);
        return AppHost.follow(main);
    }

    void back(GalleryMain gallery) {
        find(gallery.getWindow().getDecorView(), "Back").performClick();
        leave(gallery);
    }

    void leave(GalleryMain gallery) {
        // Hands the gallery's result back to main, then 800 ms passes so main can load whatever
        // was chosen.
        AppHost.returnResult(main, gallery);
        AppHost.pass(800);
    }

    @Test
    public void galleryMenuSavesAndTheGalleryReopensTheSketch() {
        main = AppHost.startToMain();
        draw();
        // Kept so the reopened sketch can be compared stroke for stroke.
        int drawn = ink();
        assertTrue(drawn > 0);
        GalleryMain gallery = openGallery();
        // Opening the gallery saved the drawing, and the single file is now the current document.
        assertEquals(sketches()[0].getAbsolutePath(), call("getCurrentDocumentFilename"));
        assertEquals(0, GalleryData.instance().getSelection());   // the current one
        assertTrue(gallery.findViewById(R.id.gallery_edit_button).isEnabled());
        Bitmap thumb = GalleryData.instance().getBitmap(0);
        // The thumbnail is 320 density-independent pixels high, and its width is the height
        // divided by 1.6 (320 gives 200).
        assertEquals(DensityAdaptor.getDensityIndependentValue(320), thumb.getHeight());
        assertEquals((int) (thumb.getHeight() / 1.6), thumb.getWidth());
        assertTrue(marks(thumb) > 0);
        LruCache<?, ?> cache = ReflectionHelpers.getField(GalleryData.instance(), "mBmpCache");
        // Only one bitmap is loaded, so the cache size equals that bitmap's byte count.
        assertEquals(thumb.getByteCount(), cache.size());   // the cache's limit counts bytes

        // Adding a portrait canvas leaves a blank canvas with an empty filename.
        gallery.findViewById(R.id.gallery_add_button).performClick();
        popupItem("Portrait canvas").performClick();
        leave(gallery);
        assertEquals(0, ink());
        assertEquals("", call("getCurrentDocumentFilename"));

        gallery = openGallery();
        assertFalse(GalleryData.instance().isSelected());
        assertFalse(gallery.findViewById(R.id.gallery_edit_button).isEnabled());
        // The first cell's preview; the first tap selects it and the second tap on the selected
        // cell opens it.
        View cell = ((ViewGroup) gallery.findViewById(R.id.gallery_grid)).getChildAt(0).findViewById(R.id.sketch_preview);
        touch(cell, 5, 5, 5, 5);
        assertTrue(gallery.findViewById(R.id.gallery_edit_button).isEnabled());
        touch(cell, 5, 5, 5, 5);
        AppHost.pass(800);
        // Opening the cell finishes the gallery; leave() then loads the sketch into main,
        // unmodified.
        assertTrue(gallery.isFinishing());
        leave(gallery);
        assertEquals(drawn, ink());
        assertFalse((Boolean) call("hasCurrentDocumentBeenModified"));
        assertEquals(sketches()[0].getAbsolutePath(), call("getCurrentDocumentFilename"));
    }

    void newCanvas(String aspect) {
        // The menu item opens a second popup that offers the aspects.
        canvasMenu("New canvas").performClick();
        popupItem(aspect).performClick();
        AppHost.pass(500);
    }

    @Test
    public void newCanvasSavesTheDrawingAndOpensTheChosenAspect() {
        main = AppHost.startToMain();
        draw();
        newCanvas("Landscape canvas");
        // The drawn canvas was saved as the only file before the new one opened.
        assertEquals(1, sketches().length);
        // A landscape canvas has ratio 0.625, which is 1 / 1.6; portrait is 1.6.
        assertEquals(0.625, (Double) call("getCanvasAspectRatio"), 0);
        assertEquals(0, ink());
        assertEquals("", call("getCurrentDocumentFilename"));
        newCanvas("Portrait canvas");   // an untouched canvas is not saved
        assertEquals(1, sketches().length);
        assertEquals(1.6, (Double) call("getCanvasAspectRatio"), 0);
    }

    @Test
    public void duplicateKeepsWorkingOnANewCopy() {
        main = AppHost.startToMain();
        draw();
        // Disabled while the drawing has never been saved.
        assertFalse(canvasMenu("Duplicate canvas").isEnabled());
        // Going through the gallery saves and names the sketch, and Back keeps it open.
        back(openGallery());   // with the saved sketch selected
        String first = (String) call("getCurrentDocumentFilename");
        View duplicate = canvasMenu("Duplicate canvas");
        assertTrue(duplicate.isEnabled());
        duplicate.performClick();
        AppHost.pass(500);
        // Duplicating writes a second file and switches to the copy, keeping the strokes.
        assertEquals(2, sketches().length);
        assertNotEquals(first, call("getCurrentDocumentFilename"));
        assertTrue(ink() > 0);
    }

    @Test
    public void revertReloadsTheSavedVersionOrABlankCanvas() {
        main = AppHost.startToMain();
        draw();
        int saved = ink();
        back(openGallery());
        // Just saved and unchanged, so there is nothing to revert.
        assertFalse(canvasMenu("Revert canvas").isEnabled());
        // The opposite diagonal adds ink beyond the saved count.
        touch(main.findViewById(R.id.glSurface), 250, 60, 60, 400);
        assertTrue(ink() > saved);
        revert();
        assertEquals(saved, ink());
        assertFalse((Boolean) call("hasCurrentDocumentBeenModified"));

        newCanvas("Landscape canvas");
        draw();
        revert();   // never saved: a blank canvas of the same aspect
        assertEquals(0, ink());
        assertEquals(0.625, (Double) call("getCanvasAspectRatio"), 0);
        // The never-saved landscape canvas was not written; only the first sketch exists.
        assertEquals(1, sketches().length);
    }

    void revert() {
        View item = canvasMenu("Revert canvas");
        assertTrue(item.isEnabled());
        item.performClick();
        // Revert asks for confirmation; the dialog's positive button carries it out.
        AppHost.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void pauseSavesOnlyAModifiedDocumentUnderItsName() {
        main = AppHost.startToMain();
        // Instrumentation calls onPause and onResume on the activity directly.
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(main);
        // An untouched canvas is not written on pause.
        assertEquals(0, sketches().length);
        host.callActivityOnResume(main);
        draw();
        host.callActivityOnPause(main);
        // Pausing with strokes writes one file and clears the modified flag.
        assertEquals(1, sketches().length);
        assertFalse((Boolean) call("hasCurrentDocumentBeenModified"));
        host.callActivityOnResume(main);
        assertTrue(ink() > 0);
        String name = (String) call("getCurrentDocumentFilename");
        long size = new File(name).length();
        touch(main.findViewById(R.id.glSurface), 250, 60, 60, 400);
        host.callActivityOnPause(main);
        assertEquals(1, sketches().length);
        // A later pause rewrites the same file in place: the count stays 1 and the size grows with
        // the extra stroke.
        assertTrue(new File(name).length() > size);
    }

    static void tapCell(GalleryMain gallery, int index) {
        // Idle first so the grid has laid out its children before one is taken by index.
        AppHost.idle();
        ViewGroup grid = gallery.findViewById(R.id.gallery_grid);
        touch(grid.getChildAt(index).findViewById(R.id.sketch_preview), 5, 5, 5, 5);
    }

    @Test
    public void galleryListsNewestFirstCopiesDeletesAndGoesBack() throws Exception {
        main = AppHost.startToMain();
        // The first drawing is saved when the first landscape canvas opens, the second drawing
        // when the last one opens, and that last canvas stays untouched.
        draw();
        newCanvas("Landscape canvas");
        draw();
        newCanvas("Landscape canvas");
        GalleryMain gallery = openGallery();   // the new canvas is untouched, so unsaved
        assertFalse(gallery.findViewById(R.id.gallery_delete_button).isEnabled());
        GalleryData data = GalleryData.instance();
        assertEquals(2, data.getSize());
        // Index 0 has the larger name; names carry a 13-digit number, and the newer sketch sorts
        // first.
        assertTrue(data.getSketch(0).getName().compareTo(data.getSketch(1).getName()) > 0);
        Bitmap landscape = data.getBitmap(0);
        // Entry 0 is the landscape sketch: its height is 0.625 of its width.
        assertEquals((int) (landscape.getWidth() * 0.625), landscape.getHeight());
        back(gallery);   // nothing selected: a new canvas of the screen's aspect
        assertEquals(1.6, (Double) call("getCanvasAspectRatio"), 0);

        gallery = openGallery();
        // Selects the older, portrait sketch and duplicates it; the copy goes to index 0, becomes
        // the selection and matches the source byte for byte.
        tapCell(gallery, 1);
        assertTrue(gallery.findViewById(R.id.gallery_duplicate_button).isEnabled());
        byte[] original = Files.readAllBytes(data.getSketch(1).toPath());
        gallery.findViewById(R.id.gallery_duplicate_button).performClick();
        assertEquals(3, data.getSize());
        assertEquals(0, data.getSelection());
        assertArrayEquals(original, Files.readAllBytes(data.getSketch(0).toPath()));

        // Deletes the last entry through a confirmation popup; the file goes and the selection
        // moves to the entry before it.
        tapCell(gallery, 2);
        File deleted = data.getSketch(2);
        gallery.findViewById(R.id.gallery_delete_button).performClick();
        popupItem("Delete sketch").performClick();
        assertFalse(deleted.exists());
        assertEquals(2, data.getSize());
        assertEquals(1, data.getSelection());
        back(gallery);
        // Back with a selection returns RESULT_CANCELED, and main keeps its unnamed blank canvas.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
        assertEquals("", call("getCurrentDocumentFilename"));

        gallery = openGallery();   // a double tap on a cell not selected opens it once
        assertFalse(data.isSelected());
        int dialogs = ShadowDialog.getShownDialogs().size();
        View cell = ((ViewGroup) gallery.findViewById(R.id.gallery_grid)).getChildAt(0).findViewById(R.id.sketch_preview);
        long t = SystemClock.uptimeMillis();
        // Four events 60 ms apart alternate down and up, making two taps; only one more dialog may
        // appear.
        for (int i = 0; i < 4; i++) {
            cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
        }
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        AppHost.pass(800);
        leave(gallery);
        // After the double tap, main holds the first listed sketch.
        assertEquals(data.getSketch(0).getAbsolutePath(), call("getCurrentDocumentFilename"));
    }

    @Test
    public void unnamedCanvasSavingAndDeleteSelection() throws Exception {
        main = AppHost.startToMain();
        main.saveDocument(true, false);   // untouched but never saved: written
        main.saveDocument(true, false);   // untouched and named: not written again
        assertEquals(1, sketches().length);
        File first = new File((String) call("getCurrentDocumentFilename"));
        // An unnamed canvas is saved as INK followed by 13 digits and .ksink.
        assertTrue(first.getName().matches("INK\\d{13}\\.ksink"));

        for (int i = 1; i <= 2; i++) {
            File f = new File(first.getParent(), "INK" + i + ".ksink");
            Files.copy(first.toPath(), f.toPath());
            // The copies get last-modified times of 1 s and 2 s, so they list after the current
            // sketch, INK2 before INK1.
            f.setLastModified(i * 1000L);
        }
        GalleryData data = GalleryData.instance();
        // init(true) rescans the folder; selection 0 is the current document.
        data.init(true);
        assertEquals(0, data.getSelection());
        assertEquals("INK2.ksink", data.getSketch(1).getName());
        // An index past the end returns -1 and deletes nothing.
        assertEquals(-1, data.deleteSketch(3));
        assertEquals(1, data.deleteSketch(1));   // the next one moves up
        assertEquals("INK1.ksink", data.getSketch(1).getName());
        assertEquals(0, data.deleteSketch(1));   // the last: the one before it
        // Deleting the only entry left returns 0.
        assertEquals(0, data.deleteSketch(0));
        data.setSelection(0);
        // On an empty gallery setSelection(0) leaves nothing selected.
        assertFalse(data.isSelected());
        assertEquals(0, sketches().length);

        File folder = first.getParentFile();   // there but not listable: an empty gallery
        // A plain file in place of the folder makes listFiles return null.
        assertTrue(folder.delete() && folder.createNewFile());
        data.init(true);
        assertEquals(0, data.getSize());
    }
}
