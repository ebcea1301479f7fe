/*
 * Tests the layer editor through the views LayerEditor builds, reaching rows and controls by child
 * index, and checks the outcome through LayerEditorDelegate's engine view. The list shows rows top
 * of the stack first, with the underlay and the background as its last two rows, while the engine
 * numbers layers bottom first, so the helpers convert between the two. open() starts the main
 * activity once per test and taps the layer button, and the other helpers read rows, send touches,
 * press Enter and simulate drags. The last test imports an image as the underlay through a
 * content-picker result.
 */
package com.cyvatro.sketchbookink;

import static com.cyvatro.sketchbookink.layereditor.LayerEditorDelegate.getLayer;
import static com.cyvatro.sketchbookink.layereditor.LayerEditorDelegate.getOpacity;
import static com.cyvatro.sketchbookink.layereditor.LayerEditorDelegate.getVisibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.StringBuilderPrinter;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvatro.sketchbookink.layereditor.Layer;
import com.cyvatro.sketchbookink.layereditor.LayerEditor;
import com.cyvatro.sketchbookink.layereditor.LayerEditorDelegate;
import com.cyvatro.sketchbookink.widget.NotificationPuck;
import com.cyvatro.sketchbookink.widget.coloreditor.ColorIndicator;
import com.cyvatro.sketchbookink.widget.coloreditor.ColorWheelPanel;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.DynamicDispatch;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;

/** The layer editor and the underlay import, driven through the views LayerEditor builds. */
@RunWith(RobolectricTestRunner.class)
public class LayersTest {

    // Children of a layer row, of the underlay row, and of the control panel, in the order added.
    private static final int VISIBLE = 2, NAME = 3, NAME_COVER = 4, OPACITY = 5, HANDLE = 6, NAME_EDIT = 8;
    /**
     * The underlay row shares VISIBLE and NAME with the layer rows.
     */
    private static final int U_IMPORT = 5, U_OPACITY = 6;
    private static final int SLIDER = 0, LESS = 1, MORE = 2, ADD = 3, DELETE = 4, CLEAR = 5;

    /**
     * Set on the first open(); JUnit makes a new instance for each test, so each test starts the
     * app once.
     */
    private MainActivity main;

    private ViewGroup open() {
        if (main == null) {
            main = AppHost.startToMain();
        }
        // Calling open() again after the editor has closed reopens it on the same activity.
        touch(main.findViewById(R.id.layer), 5, 5);
        return list();
    }

    private static ViewGroup list() {
        // The scroll view's only child holds the rows, for example "Layer 1", "Underlay",
        // "Background" at the start.
        return (ViewGroup) LayerEditor.getLayerEditor().getScrollLayerList().getChildAt(0);
    }

    private static View child(int row, int i) {
        return ((ViewGroup) list().getChildAt(row)).getChildAt(i);
    }

    private static String text(int row, int i) {
        return ((TextView) child(row, i)).getText().toString();
    }

    private static View control(int i) {
        // The control panel is the second child of the scroll list's parent.
        ViewGroup view = (ViewGroup) LayerEditor.getLayerEditor().getScrollLayerList().getParent();
        return ((ViewGroup) view.getChildAt(1)).getChildAt(i);
    }

    /** The engine's layer names, bottom first. */
    private static String layers() {
        String s = "";
        for (int i = 0; i < LayerEditorDelegate.numOfLayers(); i++) {
            // Bottom layer first, joined by commas, for example "Layer 1,Layer 3,Layer 2".
            s += (i == 0 ? "" : ",") + LayerEditorDelegate.getName(getLayer(i));
        }
        return s;
    }

    private static String current() {
        return LayerEditorDelegate.getName(LayerEditorDelegate.getCurrentLayer());
    }

    private static void send(View v, long t, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * A down and an up 20 ms apart at (x, y), then 400 ms passes before the caller checks
     * anything.
     */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        send(v, t, MotionEvent.ACTION_DOWN, x, y);
        send(v, t + 20, MotionEvent.ACTION_UP, x, y);
        AppHost.pass(400);
    }

    private static void tap(View v) {
        touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** Presses the soft keyboard's Enter key as an input method does for the field's editor info. */
    private static void pressEnter(EditText field) {
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills in info; without the no-enter-action flag, the action bits
        // of imeOptions decide what Enter does.
        InputConnection ic = field.onCreateInputConnection(info);
        if ((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            ic.commitText("\n", 1);
        } else {
            ic.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
        }
        AppHost.idle();
    }

    /** Presses row `from`'s handle, then drags it to y in the list and drops it as the system would. */
    private static void drag(int from, float y) {
        View handle = child(from, HANDLE);
        send(handle, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, handle.getWidth() / 2f, handle.getHeight() / 2f);
        // Row index to engine index: the rows include the underlay and the background, so with
        // three layers (five rows) row 0 maps to engine index 5 - 3 - 0 = 2, the top layer.
        Object layer = getLayer(list().getChildCount() - 3 - from);
        // Started, location and drop all carry x = 100 and the same y, with the dragged layer as
        // the local state.
        for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP }) {
            list().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(100).setY(y).setLocalState(layer).build());
        }
        AppHost.idle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth first, with a view of the wanted type returned before its children are searched;
        // null if nothing matches.
        for (int i = 0; !type.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(v) ? type.cast(v) : null;
    }

    @Test
    public void editorOpensFromToolbarListsTheRowsAndClosesOutsideOrOnResume() {
        ViewGroup list = open();
        View editor = main.findViewById(R.id.editor_layout);
        assertEquals(View.VISIBLE, editor.getVisibility());
        // A new document lists one layer, the underlay and the background.
        assertEquals(3, list.getChildCount());
        assertEquals("Layer 1,Underlay,Background", text(0, NAME) + "," + text(1, NAME) + "," + text(2, NAME));

        // A click outside the editor closes it, and so does a pause followed by a resume.
        main.findViewById(R.id.main_open).performClick();
        assertEquals(View.GONE, editor.getVisibility());

        open();
        Instrumentation system = ActivityThread.currentActivityThread().getInstrumentation();
        system.callActivityOnPause(main);
        system.callActivityOnResume(main);
        assertEquals(View.GONE, editor.getVisibility());
    }

    @Test
    public void addPutsTheNewLayerAboveTheCurrentOneUntilTheLimit() throws Exception {
        open();
        // The new layer goes above the current one and becomes current.
        control(ADD).performClick();
        assertEquals("Layer 1,Layer 2", layers());
        assertEquals("Layer 2", current());

        // Row 1 is "Layer 1"; the new layer is named from a counter, "Layer 3", and is placed
        // above "Layer 1" rather than on top of the stack.
        tap(list().getChildAt(1));
        assertEquals("Layer 1", current());
        control(ADD).performClick();
        assertEquals("Layer 1,Layer 3,Layer 2", layers());
        assertEquals("Layer 3", text(1, NAME));

        for (int i = 0; i < 3; i++) {
            assertTrue(control(ADD).isEnabled());
            control(ADD).performClick();
        }
        // Three more adds give six layers; with the underlay and background rows the list must
        // equal MaxLayerCount, and Add is then disabled.
        assertEquals(LayerEditor.MaxLayerCount, list().getChildCount());
        assertEquals(6, LayerEditorDelegate.numOfLayers());
        assertFalse(control(ADD).isEnabled());

        // The "new layer" notice goes away once the adds are done.
        View notice = find(main.getWindow().getDecorView(), NotificationPuck.class);
        // Each round passes 100 ms on the looper and sleeps 20 ms of real time, for at most 200
        // rounds.
        for (int i = 0; i < 200 && notice.getVisibility() == View.VISIBLE; i++) {
            AppHost.pass(100);
            Thread.sleep(20);
        }
        assertEquals(View.INVISIBLE, notice.getVisibility());
    }

    @Test
    public void aDeleteRightAfterAnAddShowsItsNoticeOnceTheAddOneFades() throws Exception {
        open();
        // The delete notice waits behind the add notice, and the notice finally closes showing the
        // delete text.
        control(ADD).performClick();
        control(DELETE).performClick();
        View notice = find(main.getWindow().getDecorView(), NotificationPuck.class);
        AppHost.passUntil(200, () -> notice.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, notice.getVisibility());
        assertEquals(main.getString(R.string.notification_deleteLayer),
                ((TextView) notice.findViewById(R.id.notification_text)).getText().toString());
    }

    @Test
    public void deleteSelectsTheLayerBelowAndKeepsTheLast() {
        open();
        control(ADD).performClick();
        control(ADD).performClick();
        // Rows are Layer 3, Layer 2, Layer 1; tapping row 1 makes Layer 2 current before the
        // delete.
        tap(list().getChildAt(1));
        control(DELETE).performClick();
        assertEquals("Layer 1,Layer 3", layers());
        assertEquals("Layer 1", current());

        // The bottom layer has none below it: the one above becomes current.
        control(DELETE).performClick();
        assertEquals("Layer 3", layers());
        assertEquals("Layer 3", current());
        // Delete is disabled once a single layer is left.
        assertFalse(control(DELETE).isEnabled());
    }

    @Test
    public void dragByTheHandleMovesTheLayer() {
        open();
        control(ADD).performClick();
        control(ADD).performClick();
        AppHost.pass(100);
        // The pass lets the rows lay out so h is a real row height; rows 0 to 2 are layers and row
        // 3 is the underlay.
        int h = list().getChildAt(0).getHeight();

        // Dropped where it was picked up (the handle is mid-row): nothing moves.
        drag(0, h * 0.5f);
        assertEquals("Layer 1,Layer 2,Layer 3", layers());
        // Dropped with the finger on the middle row: it takes that place.
        drag(0, h * 1.5f);
        // Layer 3 moved from the top to the middle, so the rows, top first, now read Layer 2,
        // Layer 3, Layer 1, and row 0 is Layer 2 for the next drag.
        assertEquals("Layer 1,Layer 3,Layer 2", layers());
        assertEquals("Layer 2,Layer 3,Layer 1", text(0, NAME) + "," + text(1, NAME) + "," + text(2, NAME));
        // Dropped over the underlay row: it stops above the underlay, at the bottom.
        drag(0, h * 3.5f);
        assertEquals("Layer 2,Layer 1,Layer 3", layers());
    }

    @Test
    public void movesNearTheEdgeKeepOneAutoScrollGoing() {
        open();
        ScrollView scroll = LayerEditor.getLayerEditor().getScrollLayerList();
        // Starts a drag of the bottom layer, then sends four moves 10 px above the list's bottom
        // edge.
        list().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(getLayer(0)).build());
        for (int i = 0; i < 4; i++) {
            list().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(100).setY(scroll.getHeight() - 10).build());
        }
        // Four moves near the bottom edge, and one auto-scroll step is queued, not four.
        StringBuilder queue = new StringBuilder();
        // Dumps the main looper's queue and counts the entries from LayerListPanel's anonymous
        // runnable; the drag is then ended.
        Looper.getMainLooper().dump(new StringBuilderPrinter(queue), "");
        assertEquals(1, Arrays.stream(queue.toString().split("\n")).filter(m -> m.contains("LayerListPanel$1")).count());
        list().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
    }

    @Test
    public void doubleTapRenamesTheCurrentLayerAndEnterDoneOrNextCommits() {
        open();
        EditText edit = (EditText) child(0, NAME_EDIT);
        for (int n = 0; n < 3; n++) {
            View cover = child(0, NAME_COVER);
            long t = SystemClock.uptimeMillis();
            // d % 100 == 0 picks down at 0 and 100 and up at 20 and 120: two taps 100 ms apart on
            // the name cover.
            for (long d : new long[] { 0, 20, 100, 120 }) {
                send(cover, t + d, d % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5);
            }
            AppHost.pass(400);
            assertEquals(View.VISIBLE, edit.getVisibility());
            assertTrue(edit.hasFocus());
            if (n == 0) {
                // There is one layer, so layers() shows its name: "Sky" after Enter, still "Sky"
                // after an empty Done, and "Sea" after Next.
                edit.setText("Sky");
                pressEnter(edit);
            } else if (n == 1) {
                // An empty name keeps the old one.
                edit.setText("");
                edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            } else {
                // Next comes with no key event; it moves the focus on, and leaving commits too.
                edit.setText("Sea");
                edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            }
            assertEquals(n < 2 ? "Sky" : "Sea", layers());
            assertEquals(n < 2 ? "Sky" : "Sea", text(0, NAME));
            assertEquals(View.GONE, edit.getVisibility());
        }
    }

    @Test
    public void visibilityTogglesTheLayerAndTheBackground() {
        open();
        // Row 0 is the layer and row 2 the background; a second click turns the layer back on.
        child(0, VISIBLE).performClick();
        assertFalse(getVisibility(getLayer(0)));
        child(2, VISIBLE).performClick();
        assertFalse(getVisibility(LayerEditorDelegate.getBackgroundObj()));
        child(0, VISIBLE).performClick();
        assertTrue(getVisibility(getLayer(0)));
    }

    @Test
    public void opacityFollowsTheSliderAndTheStepButtons() {
        open();
        View slider = control(SLIDER);
        // Touching 40% of the way along a track inset 10 px at each end sets opacity 0.4, shown as
        // "40%".
        touch(slider, 10 + 0.4f * (slider.getWidth() - 20), slider.getHeight() / 2f);
        assertEquals(0.4, getOpacity(getLayer(0)), 1e-6);
        assertEquals("40%", text(0, OPACITY));
        // Each step button moves one percent: 40 becomes 39, then 41 after two steps up, which is
        // 0.41 in the engine.
        control(LESS).performClick();
        assertEquals("39%", text(0, OPACITY));
        control(MORE).performClick();
        control(MORE).performClick();
        assertEquals(0.41, getOpacity(getLayer(0)), 1e-6);

        // Percent to the engine's fraction and back gives the same percent at every step.
        Layer layer = LayerEditor.getLayerEditor().getLayerList().getCurrentLayer();
        // Setting each percent from 0 to 100 and reading it back must give the same whole number.
        for (int p = 0; p <= 100; p++) {
            layer.setOpacity(p);
            assertEquals(p, layer.getOpacity());
        }
    }

    @Test
    public void clearEmptiesTheCurrentLayerAndMakesItOpaque() {
        main = AppHost.startToMain();
        View canvas = main.findViewById(R.id.glSurface);
        long t = SystemClock.uptimeMillis();
        // A stroke on the canvas so that layer 0's thumbnail differs from an empty one.
        send(canvas, t, MotionEvent.ACTION_DOWN, 100, 300);
        send(canvas, t + 20, MotionEvent.ACTION_MOVE, 200, 350);
        send(canvas, t + 40, MotionEvent.ACTION_UP, 220, 360);
        Object layer = getLayer(0);
        Bitmap before = LayerEditorDelegate.getThumbnail(layer);

        open();
        // The opacity is lowered first so that the 1.0 after Clear shows Clear resets it.
        control(LESS).performClick();
        control(CLEAR).performClick();
        Bitmap after = LayerEditorDelegate.getThumbnail(layer);
        assertFalse(before.sameAs(after));
        // A new ARGB_8888 bitmap starts fully transparent, so equality means the layer is empty.
        assertTrue(after.sameAs(Bitmap.createBitmap(after.getWidth(), after.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(1.0, getOpacity(layer), 1e-6);
    }

    @Test
    public void backgroundRowSetsTheColourAndOpensThePicker() {
        open();
        // Tapping the background row opens a popup holding a ColorWheelPanel; a tap in the wheel's
        // centre picks a colour other than white.
        tap(list().getChildAt(2));
        ColorWheelPanel panel = find(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), ColorWheelPanel.class);
        tap(panel.getChildAt(0));
        int colour = LayerEditorDelegate.getBackgroundColor();
        assertNotEquals(0xFFFFFFFF, colour);
        // The indicator's new colour, the engine's background colour and the row swatch must all
        // agree.
        assertEquals(((ColorIndicator) panel.getChildAt(1)).getNewColor(), colour);
        assertEquals(colour, ((ColorDrawable) child(2, 0).getBackground()).getColor());

        // Packing: R, G, B, A fractions to ARGB, truncating; and back again.
        assertEquals(0xFFFF7F00, LayerEditorDelegate.ColorObjectToInt(new Vector<Double>(Arrays.asList(1.0, 0.5, 0.0, 1.0))));
        // 1.0, 0.5, 0.0 and 1.0 pack to FF, 7F (127.5 truncated), 00 and alpha FF, giving
        // 0xFFFF7F00; an int to object and back returns the same int.
        assertEquals(0x80FF4020, LayerEditorDelegate.ColorObjectToInt(LayerEditorDelegate.ColorIntToObj(0x80FF4020)));

        // The panel's fifth child opens the full colour picker and closes the layer editor.
        panel.getChildAt(4).performClick();
        assertEquals(Boolean.TRUE, DynamicDispatch.callFunction("colorPickerIsVisible"));
        assertEquals(View.GONE, main.findViewById(R.id.editor_layout).getVisibility());
    }

    @Test
    public void importedImageBecomesTheUnderlayWithOpacityVisibilityAndClear() throws Exception {
        open();
        // Import closes the editor and, after the pass, starts a chooser for a result whose
        // wrapped intent asks for content.
        child(1, U_IMPORT).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.editor_layout).getVisibility());
        AppHost.pass(600);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) asked.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File image = File.createTempFile("underlay", ".png");
        // A 3000 by 1500 image gives an aspect ratio of 1500 / 3000 = 0.5.
        Bitmap b = Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        image.delete();
        assertTrue(LayerEditorDelegate.hasUnderlay());
        assertEquals(0.5, LayerEditorDelegate.getUnderlayAspectRatio(), 1e-3);

        open();
        // The underlay row's visibility button is enabled once an underlay exists.
        assertTrue(child(1, VISIBLE).isEnabled());
        // Tapping the underlay row makes it current, so the step, visibility and Clear controls
        // act on the underlay: 0.99, "99%", hidden, then removed.
        tap(list().getChildAt(1));
        control(LESS).performClick();
        Object underlay = LayerEditorDelegate.getUnderlayObj();
        assertEquals(0.99, getOpacity(underlay), 1e-6);
        assertEquals("99%", text(1, U_OPACITY));
        child(1, VISIBLE).performClick();
        assertFalse(getVisibility(underlay));
        control(CLEAR).performClick();
        assertFalse(LayerEditorDelegate.hasUnderlay());
    }
}
