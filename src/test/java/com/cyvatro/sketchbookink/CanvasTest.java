/*
 * Drives the drawing screen under Robolectric with synthetic finger, stylus and hover events on
 * the canvas view, then checks results through the current layer's thumbnail, toolbar icons,
 * dialogs and engine properties. send builds each event and drag, lift, stroke and twoFingerDrag
 * compose it into gestures; paintAcross reduces the thumbnail to one number for the assertions.
 */
package com.cyvatro.sketchbookink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cyvatro.sketchbookink.brush.Brush;
import com.cyvatro.sketchbookink.brush.BrushManager;
import com.cyvatro.sketchbookink.layereditor.LayerEditorDelegate;
import com.cyvatro.sketchbookink.widget.Palette;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.DynamicDispatch;
import com.evrinex.ak.Property;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CanvasTest {
    private static final int FINGER = MotionEvent.TOOL_TYPE_FINGER, STYLUS = MotionEvent.TOOL_TYPE_STYLUS;

    private MainActivity main;
    private View canvas;
    /**
     * Shared clock for send: each event adds 10 ms first, so the first one is at 1010 while every
     * down time stays 1000.
     */
    private long time = 1000;

    @Before
    public void start() throws Exception {
        // startToMain clears the app's static singletons and walks the first-run splash and
        // tutorial, so each test begins on a fresh drawing screen.
        main = AppHost.startToMain();
        canvas = main.findViewById(R.id.glSurface);
    }

    @Test
    public void fingerAndStylusStrokesLandOnTheCurrentLayer() {
        stroke(FINGER, 4);
        // Any value from 0 up means at least one thumbnail pixel has alpha above zero.
        assertTrue(paintAcross() >= 0);
        assertTrue((Boolean) DynamicDispatch.callFunction("hasCurrentDocumentBeenModified"));
        assertTrue(main.findViewById(R.id.undo).isEnabled());

        tap(main.findViewById(R.id.undo));
        // Undoing the only stroke leaves the layer blank; a delta of 0 demands exactly -1.
        assertEquals(-1, paintAcross(), 0);
        stroke(STYLUS, 4);
        assertTrue(paintAcross() >= 0);
    }

    @Test
    public void undoAndRedoButtonsFollowTheDocument() {
        View undo = main.findViewById(R.id.undo), redo = main.findViewById(R.id.redo);
        assertFalse(undo.isEnabled());
        stroke(STYLUS, 4);
        // Icons are checked by the resource id each drawable was created from, which the enabled
        // and disabled states swap.
        assertIcon(R.drawable.toolbar_undo, undo);
        assertIcon(R.drawable.toolbar_redo_disabled, redo);

        tap(undo);
        assertEquals(-1, paintAcross(), 0);
        assertIcon(R.drawable.toolbar_undo_disabled, undo);
        assertIcon(R.drawable.toolbar_redo, redo);
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        tap(redo);
        assertTrue(paintAcross() >= 0);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void fitToViewBringsBackACanvasMovedWithTwoFingers() {
        // Moving the canvas 120 px rightwards with two fingers shifts what lies under the view
        // centre, so the stroke lands in the leftmost 30% of the layer.
        twoFingerDrag(120);
        stroke(STYLUS, 4);
        assertTrue(paintAcross() < 0.3f);

        tap(main.findViewById(R.id.undo));
        tap(main.findViewById(R.id.fit));
        stroke(STYLUS, 4);
        // After fit, a stroke from 20 px left to 20 px right of the view centre averages out near
        // the layer's middle, 0.5 within 0.1.
        assertEquals(0.5f, paintAcross(), 0.1f);
    }

    @Test
    public void penOnlyModeAfterHoverIgnoresFingersAndWarnsUntilToldNotTo() {
        View pen = main.findViewById(R.id.secondary_brush_palette);
        // The pen palette sits off-screen to the left until a stylus hovers.
        assertTrue(pen.getLeft() < 0);
        hover();
        assertTrue(pen.getLeft() >= 0);

        stroke(FINGER, 4);
        // In pen-only mode the finger paints nothing and a warning dialog appears instead.
        assertEquals(-1, paintAcross(), 0);
        AlertDialog warning = AppHost.latestDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.dialog_stylus_penmode_warning), shadowOf(warning).getMessage());
        ((CheckBox) warning.findViewById(R.id.dontshowchk)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(warning.isShowing());

        // Counting shown dialogs around the next finger stroke proves the ticked box stopped the
        // warning.
        int shown = ShadowDialog.getShownDialogs().size();
        stroke(FINGER, 4);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(-1, paintAcross(), 0);
        stroke(STYLUS, 4);
        assertTrue(paintAcross() >= 0);
    }

    @Test
    public void pressureBrushWarnsOfFingerStrokes() {
        hover();
        tapBrush(R.id.secondary_brush_palette, "Pressure");
        assertEquals("Pressure", currentTool());
        stroke(FINGER, 4);
        // A finger stroke with this brush raises the stylus warning, a different message from the
        // pen-mode one.
        assertEquals(main.getString(R.string.dialog_stylus_warning), shadowOf(AppHost.latestDialog()).getMessage());
    }

    @Test
    public void drawingOnAHiddenLayerOffersToShowItOrOpenTheLayerEditor() {
        Object layer = LayerEditorDelegate.getCurrentLayer();
        // Hiding the current layer turns a stroke into a dialog: the positive button shows the
        // layer, the negative one opens the layer editor.
        LayerEditorDelegate.setVisibility(layer, false);
        stroke(STYLUS, 4);
        assertEquals(-1, paintAcross(), 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(LayerEditorDelegate.getVisibility(layer));

        LayerEditorDelegate.setVisibility(layer, false);
        stroke(STYLUS, 4);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.editor_layout).getVisibility());
    }

    @Test
    public void palettesShowTheBrushesAndATapActivatesOne() {
        Palette standard = (Palette) main.findViewById(R.id.brush_palette);
        // Children follow the standard brush list by index, and only the first, the active brush,
        // shows its _press icon.
        for (int i = 0; i < standard.getChildCount(); i++) {
            Brush brush = BrushManager.instance().getStandardBrushes().get(i);
            assertEquals(brush, standard.getChildAt(i).getTag());
            assertIcon(drawable(brush.getIconName() + (i == 0 ? "_press" : "")), standard.getChildAt(i));
        }
        Palette pen = (Palette) main.findViewById(R.id.secondary_brush_palette);
        assertIcon(R.drawable.brush_spen, pen.getChildAt(0));

        // Offered more room, the colour palette keeps its own width and 70% of the screen height.
        View colors = main.findViewById(R.id.color_paletteView);
        int large = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        colors.measure(large, large);
        assertEquals(main.getResources().getDimension(R.dimen.palette_width), colors.getMeasuredWidth(), 1);
        assertEquals((int) (main.getWindowManager().getDefaultDisplay().getHeight() * 0.7), colors.getMeasuredHeight());

        SeekBar slider = (SeekBar) main.findViewById(R.id.brush_size);
        // The right size button is pressed while the first brush is active; each brush keeps its
        // own size, so Taper shows 20 and Velocity later 22.
        sizeButton(2).performClick();
        tapBrush(R.id.brush_palette, "Taper");
        assertEquals("Taper", currentTool());
        assertIcon(R.drawable.brush_tap_press, standard.getChildAt(3));
        // Selecting Taper moves the pressed icon from the first child to the fourth.
        assertIcon(R.drawable.brush_velocity_33, standard.getChildAt(0));
        assertEquals(20, slider.getProgress());
        tapBrush(R.id.secondary_brush_palette, "Pressure");
        assertIcon(R.drawable.brush_spen_press, pen.getChildAt(0));
        assertIcon(R.drawable.brush_tap, standard.getChildAt(3));
        tapBrush(R.id.brush_palette, "Velocity");
        assertEquals(22, slider.getProgress());
    }

    @Test
    public void sizeSliderAndButtonsSetTheBrushSizeWithinItsRange() {
        SeekBar slider = (SeekBar) main.findViewById(R.id.brush_size);
        // The slider runs 0..100 at two steps per size unit: progress 60 means size 30.
        slider.setProgress(60);
        assertEquals(30, size(), 0);
        // Each button moves the size by 1, and the slider by 2, in its direction.
        sizeButton(2).performClick();
        assertEquals(31, size(), 0);
        assertEquals(62, slider.getProgress());
        sizeButton(0).performClick();
        assertEquals(30, size(), 0);

        // Sixty presses from 30 would pass either end; size stays clamped to 0..50 and the slider
        // to 0..100.
        for (int i = 0; i < 60; i++) sizeButton(0).performClick();
        assertEquals(0, size(), 0);
        assertEquals(0, slider.getProgress());
        for (int i = 0; i < 60; i++) sizeButton(2).performClick();
        assertEquals(50, size(), 0);
        assertEquals(100, slider.getProgress());
    }

    @Test
    public void penModeWarningNeedsOneFingerMovingTwiceAndEndsWithPenOnlyOff() {
        hover();
        int shown = ShadowDialog.getShownDialogs().size();
        // One finger with a single move, then a two-finger drag, are not enough for the warning.
        stroke(FINGER, 1);
        twoFingerDrag(40);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // A one-finger drag of 30 moves raises it before the finger lifts, and lifting adds no
        // second dialog.
        drag(FINGER, 30);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        lift(FINGER);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // The negative button turns pen-only mode off, so later finger strokes paint without
        // warnings.
        press(DialogInterface.BUTTON_NEGATIVE);
        stroke(FINGER, 4);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(paintAcross() >= 0);
    }

    private void send(int action, int tool, float... xy) {
        // Coordinates come in x, y pairs, one pointer per pair with ids 0 upwards and full
        // pressure.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = tool;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
        }
        int source = tool == STYLUS ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN;
        MotionEvent e = MotionEvent.obtain(1000, time += 10, action, n, pp, pc, 0, 0, 1, 1, 0, 0, source, 0);
        // Hover events are generic motion events, not touch events, so they need the other
        // dispatch path.
        if (action == MotionEvent.ACTION_HOVER_MOVE) {
            canvas.dispatchGenericMotionEvent(e);
        } else {
            canvas.dispatchTouchEvent(e);
        }
    }

    private void stroke(int tool, int moves) {
        drag(tool, moves);
        lift(tool);
    }

    /** One pointer put down and moved 40 px rightwards through the canvas centre in the given number of moves. */
    private void drag(int tool, int moves) {
        // Starts 20 px left of centre; with 4 moves the steps are 10 px and the last reaches
        // centre + 20, where lift lifts.
        float x = canvas.getWidth() / 2f - 20, y = canvas.getHeight() / 2f;
        send(MotionEvent.ACTION_DOWN, tool, x, y);
        for (int i = 1; i <= moves; i++) send(MotionEvent.ACTION_MOVE, tool, x + 40f * i / moves, y);
        AppHost.idle();
    }

    private void lift(int tool) {
        send(MotionEvent.ACTION_UP, tool, canvas.getWidth() / 2f + 20, canvas.getHeight() / 2f);
        AppHost.idle();
    }

    private void twoFingerDrag(float dx) {
        // Pointer index 1 shifted into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        send(MotionEvent.ACTION_DOWN, FINGER, 100, 200);
        send(MotionEvent.ACTION_POINTER_DOWN | second, FINGER, 100, 200, 100, 300);
        for (int i = 1; i <= 4; i++) send(MotionEvent.ACTION_MOVE, FINGER, 100 + dx * i / 4, 200, 100 + dx * i / 4, 300);
        send(MotionEvent.ACTION_POINTER_UP | second, FINGER, 100 + dx, 200, 100 + dx, 300);
        send(MotionEvent.ACTION_UP, FINGER, 100 + dx, 200);
        AppHost.idle();
    }

    /** A stylus hovering over the canvas; the pen palette slides in. */
    private void hover() {
        send(MotionEvent.ACTION_HOVER_MOVE, STYLUS, 100, 100);
        // A second of looper time lets the work the hover set off, such as sliding in the pen
        // palette, run.
        AppHost.pass(1000);
    }

    private static void tap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        AppHost.idle();
    }

    private static void press(int button) {
        AppHost.latestDialog().getButton(button).performClick();
        AppHost.idle();
    }

    private void tapBrush(int paletteId, String name) {
        Palette palette = (Palette) main.findViewById(paletteId);
        for (int i = 0; i < palette.getChildCount(); i++) {
            if (((Brush) palette.getChildAt(i).getTag()).getName().equals(name)) {
                tap(palette.getChildAt(i));
                AppHost.pass(200);
                return;
            }
        }
        throw new AssertionError(name + " not in palette");
    }

    /** Where the current layer's paint lies across it, 0..1 from the left; -1 when blank. */
    private static float paintAcross() {
        // Example: opaque pixels at x 10 and 30 in a 100 px wide thumbnail give (10 + 30) / 2 /
        // 100 = 0.2; colour is ignored, only alpha counts.
        Bitmap b = LayerEditorDelegate.getThumbnail(LayerEditorDelegate.getCurrentLayer());
        long sum = 0, n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.alpha(b.getPixel(x, y)) > 0) {
                    sum += x;
                    n++;
                }
            }
        }
        return n == 0 ? -1 : (float) sum / n / b.getWidth();
    }

    private int drawable(String name) {
        // Resolves a drawable name to its resource id, 0 when no such drawable exists.
        return main.getResources().getIdentifier("drawable/" + name, null, main.getPackageName());
    }

    private static void assertIcon(int id, View v) {
        assertEquals(id, shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
    }

    /** The button left (0) or right (2) of the size slider. */
    private View sizeButton(int index) {
        return ((android.view.ViewGroup) main.findViewById(R.id.brush_size).getParent()).getChildAt(index);
    }

    private static String currentTool() {
        // The active tool's name comes from session properties, the size from the current
        // properties.
        return Property.getSessionProperties().get("ak.tools.currentTool").stringValue();
    }

    private static double size() {
        return ((Property) Property.getCurrentProperties().get("size")).doubleValue();
    }
}
