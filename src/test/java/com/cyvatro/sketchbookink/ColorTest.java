/*
 * Robolectric tests that drive the palette, the colour puck, the colour editor popup and the
 * canvas picker with synthetic touches and clicks, then compare the session properties "ak.color"
 * and "ak.colorPalette.N" with what the views show. The press, tap and drag helpers build
 * MotionEvents and let AppHost advance time so that timers for long press and double tap can fire.
 * The swatch, editor, slider and indicator helpers locate views inside the palette and the latest
 * popup. assertShows checks a panel's RGB and HSL sliders against one colour. Each test that uses
 * main or palette must call startMain before any helper that reads them.
 */
package com.cyvatro.sketchbookink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cyvatro.sketchbookink.util.ColorUtil;
import com.cyvatro.sketchbookink.widget.IndicatorPopup;
import com.cyvatro.sketchbookink.widget.Palette;
import com.cyvatro.sketchbookink.widget.coloreditor.ColorIndicator;
import com.cyvatro.sketchbookink.widget.coloreditor.ColorWheelPanel;
import com.cyvatro.sketchbookink.widget.coloreditor.CustomColorSlider;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.Property;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Colours through the real views: palette, colour puck, colour editor, the engine's picker. */
@RunWith(RobolectricTestRunner.class)
public class ColorTest {

    // ColorWheelPanel children: wheel, indicator, switch, format, picker, R, G, B, H, S, L.
    private static final int WHEEL = 0, INDICATOR = 1, FORMAT = 3, PICKER = 4, RED = 5, HUE = 8;

    /**
     * Set only by startMain; puckColor, popup and every palette helper read it.
     */
    private MainActivity main;
    private Palette palette;

    /**
     * Must run first in a test because it fills both fields; the last test skips it and builds
     * panels on the application context.
     */
    private void startMain() throws Exception {
        main = AppHost.startToMain();
        palette = (Palette) main.findViewById(R.id.color_palette);
    }

    /**
     * Reads the model, not a view, so each assertion can compare what a view draws with the stored
     * colour.
     */
    private static int prop(String name) {
        return Property.getSessionProperties().get(name).colorValue();
    }

    /**
     * Down and up share the down time t, and holdMs passes between them, so 800 ms reads as a long
     * press and 50 ms as a tap; afterMs lets delayed work that follows the up run, such as a wait
     * for a second tap.
     */
    private static void press(View v, float x, float y, long holdMs, long afterMs) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppHost.pass(holdMs);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.pass(afterMs);
    }

    private static void tap(View v) {
        // Hits the view's centre, holds 50 ms, then waits 400 ms so a single tap is settled before
        // the next check.
        press(v, v.getWidth() / 2f, v.getHeight() / 2f, 50, 400);
    }

    /**
     * The x values come first, then the y values; timestamps are 20 ms apart without real time
     * passing, so only positions matter, and idle() runs the queued work after the up.
     */
    private static void drag(View v, float fromX, float toX, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
        AppHost.idle();
    }

    /** The swatch that shows palette entry n (the list rebinds its views). */
    private View swatch(int n) {
        // Children are rebound, so a child's position need not match n; a child matches only when
        // its tag is the very adapter item object (==), and an entry that is not on screen fails.
        Object entry = palette.getAdapter().getItem(n);
        for (int i = 0; i < palette.getChildCount(); i++) {
            if (palette.getChildAt(i).getTag() == entry) return palette.getChildAt(i);
        }
        throw new AssertionError("swatch " + n + " not shown");
    }

    private int swatchColor(int n) {
        // Relies on the swatch background being a ColorDrawable holding the entry's colour.
        return ((ColorDrawable) swatch(n).getBackground()).getColor();
    }

    private static int indicator(ColorWheelPanel editor) {
        // The indicator's new colour is the one the editor proposes.
        return ((ColorIndicator) editor.getChildAt(INDICATOR)).getNewColor();
    }

    private int puckColor() {
        // Samples a single pixel at the horizontal centre and 41% of the height, which the tests
        // compare with ak.color.
        Bitmap b = ((BitmapDrawable) main.getColorPuck().getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, (int) (b.getHeight() * 0.41f));
    }

    private PopupWindow popup() {
        // The most recently shown popup window in the application; editor() treats it as the
        // colour editor.
        return shadowOf(main.getApplication()).getLatestPopupWindow();
    }

    private ColorWheelPanel editor() {
        // Fails here if the popup was dismissed, before reaching into stale content.
        assertTrue(popup().isShowing());
        View frame = popup().getContentView().findViewById(R.id.indicator_popup_content);
        // The panel is the first child of the indicator_popup_content frame.
        return (ColorWheelPanel) ((ViewGroup) frame).getChildAt(0);
    }

    private static int slider(ColorWheelPanel editor, int index) {
        // index is a child position from the constants above, e.g. RED + 1 for green.
        return ((CustomColorSlider) editor.getChildAt(index)).getProgress();
    }

    private static float[] hsl(int c) {
        float[] hsl = new float[3];
        // Fills hue in degrees and saturation and lightness as percentages, as the asserts use
        // them (lightness 25 for a quarter).
        ColorUtil.RGBToHSL(ColorUtil.red(c), ColorUtil.green(c), ColorUtil.blue(c), hsl);
        return hsl;
    }

    private static void assertShows(ColorWheelPanel editor, int c, boolean hslToo) {
        String what = Integer.toHexString(c);
        float[] hsl = hsl(c);
        for (int i = 0; i < 3; i++) {
            // Shifting by 16 - 8i picks red, green, then blue for i = 0, 1, 2, matching sliders
            // RED to RED + 2; for 0xff808080 each reads 0x80 = 128.
            assertEquals(what, (c >> (16 - 8 * i)) & 0xff, slider(editor, RED + i));
            // Hue may read one more: its track ends at 359.
            if (hslToo) assertEquals(what, Math.round(hsl[i]), slider(editor, HUE + i), i == 0 ? 1 : 0);
        }
    }

    /** Touches the wheel's ring at its right (hue 0) or its top (hue 47). */
    private static void touchRing(ColorWheelPanel editor, boolean top) {
        View wheel = editor.getChildAt(WHEEL);
        // The 8 px inset from the edge keeps the touch on the ring; no time is left afterwards, so
        // callers check right away.
        press(wheel, top ? wheel.getWidth() / 2f : wheel.getWidth() - 8, top ? 8 : wheel.getHeight() / 2f, 50, 0);
    }

    @Test
    public void paletteTapSelectsAndLongPressOrDoubleTapEditsTheSlot() throws Exception {
        startMain();
        // There are 12 entries, but only entries 0 to 6 are compared, and swatch() requires each
        // of them to be on screen.
        assertEquals(12, palette.getAdapter().getCount());
        for (int i = 0; i < 7; i++) assertEquals(prop("ak.colorPalette." + i), swatchColor(i));

        // A plain tap makes entry 4 the active colour, and the puck repaints to match.
        tap(swatch(4));
        assertEquals(prop("ak.colorPalette.4"), prop("ak.color"));
        assertEquals(prop("ak.color"), puckColor());

        // Slot 5 opens its editor with a long press (800 ms hold); slot 6 opens it with two 50 ms
        // taps 100 ms apart.
        for (int slot = 5; slot <= 6; slot++) {
            int before = prop("ak.colorPalette." + slot);
            View v = swatch(slot);
            if (slot == 5) {
                press(v, 5, 5, 800, 400);
            } else {
                press(v, 5, 5, 50, 100);
                press(v, 5, 5, 50, 400);
            }
            // Opening a slot's editor makes that slot's colour the active one.
            assertEquals(before, prop("ak.color"));
            // A touch at the ring's right edge edits the active colour and the slot together.
            touchRing(editor(), false);
            int edited = prop("ak.color");
            assertNotEquals(before, edited);
            assertEquals(edited, prop("ak.colorPalette." + slot));
            assertEquals(edited, puckColor());
            // Dismiss, then idle, so the palette redraws before its swatch is read.
            popup().dismiss();
            AppHost.idle();
            assertEquals(edited, swatchColor(slot));
        }
    }

    @Test
    public void puckDragsWithinTheScreenAndItsEditorAndPickerSetTheActiveColor() throws Exception {
        startMain();
        View puck = main.getColorPuck();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) puck.getLayoutParams();
        int w = puck.getWidth(), h = puck.getHeight();
        Point screen = new Point();
        main.getWindowManager().getDefaultDisplay().getSize(screen);
        // Dragging far past the top left clamps the margins: the puck may hang half off the left
        // edge (w = 100 gives leftMargin -50), and its top stops half a puck above the main menu's
        // bottom.
        drag(puck, w / 2f, -5000, h / 2f, -5000);
        assertEquals(-w / 2, lp.leftMargin);
        assertEquals(main.findViewById(R.id.main_menu).getBottom() - h / 2, lp.topMargin);
        // Past the bottom right the clamp puts the puck's centre on the screen edge.
        drag(puck, w / 2f, 5000, h / 2f, 5000);
        assertEquals(screen.x - w / 2, lp.leftMargin);
        assertEquals(screen.y - h / 2, lp.topMargin);

        // The puck's editor sets the active colour only; palette entry 0 stays as it was.
        int black = prop("ak.colorPalette.0");
        List<Property.ModType> mods = new ArrayList<>();
        // Records the ModType of each change notification on ak.color; the assert below expects
        // exactly one.
        Property.getSessionProperties().get("ak.color").setNotification((p, mod) -> mods.add(mod));
        tap(puck);
        // The editor's window takes the size of its callout.
        assertEquals(popup().getContentView().getWidth(), popup().getWidth());
        assertEquals(popup().getContentView().getHeight(), popup().getHeight());
        // The top of the ring gives hue 47 at full saturation and half lightness.
        touchRing(editor(), true);
        int picked = prop("ak.color");
        // Set with no ModType, the change reaches the colour's listeners as one atomic change.
        assertEquals("[ModAtomic]", mods.toString());
        assertEquals(ColorUtil.HSLToColor(new float[] {47, 100, 50}), picked);
        assertEquals(picked, puckColor());
        assertEquals(black, prop("ak.colorPalette.0"));

        // Its picker picks for ak.color: the canvas is white where it is tapped.
        editor().getChildAt(PICKER).performClick();
        // Arming the picker closes the popup, so the next tap reaches the canvas.
        assertFalse(popup().isShowing());
        View canvas = main.findViewById(R.id.glSurface);
        tap(canvas);
        assertEquals(0xffffffff, prop("ak.color"));
        assertEquals(0xffffffff, puckColor());

        // From a swatch's editor it picks for that palette entry and the active colour.
        press(swatch(4), 5, 5, 800, 400);
        editor().getChildAt(PICKER).performClick();
        // Opening entry 4's editor took that entry's colour as active, so ak.color is no longer
        // the white just picked.
        assertNotEquals(0xffffffff, prop("ak.color"));
        tap(canvas);
        assertEquals(0xffffffff, prop("ak.colorPalette.4"));
        assertEquals(0xffffffff, prop("ak.color"));
        assertEquals(0xffffffff, swatchColor(4));
        assertEquals(0xffffffff, puckColor());
    }

    @Test
    public void editorKeepsWheelSlidersAndIndicatorInStepInBothModes() throws Exception {
        startMain();
        // Entry 4 is made active before the puck's editor opens, so the editor starts from a known
        // colour.
        tap(swatch(4));
        tap(main.getColorPuck());
        ColorWheelPanel editor = editor();
        assertShows(editor, prop("ak.color"), true);

        // A ring touch updates the RGB sliders and the indicator in the same step.
        touchRing(editor, true);
        int c = prop("ak.color");
        assertEquals(ColorUtil.red(c), slider(editor, RED));
        assertEquals(c, indicator(editor));

        // FORMAT toggles between RGB and HSL mode; in HSL mode the hue row becomes visible.
        editor.getChildAt(FORMAT).performClick();
        assertEquals(View.VISIBLE, editor.getChildAt(HUE).getVisibility());
        assertShows(editor, c, true);

        // Lightness to a quarter in HSL mode; RGB mode then shows the same colour. (The dragged
        // slider's own number follows the SeekBar's padded track, so it is not compared.)
        View lightness = ((ViewGroup) editor.getChildAt(HUE + 2)).getChildAt(1);
        float y = lightness.getHeight() / 2f;
        // Dragging from half to a quarter of the width sets lightness to about 25, within 0.5, and
        // keeps the hue within 1 degree.
        drag(lightness, lightness.getWidth() / 2f, lightness.getWidth() / 4f, y, y);
        int darker = prop("ak.color");
        assertEquals(25, hsl(darker)[2], 0.5);
        assertEquals(hsl(c)[0], hsl(darker)[0], 1);
        assertEquals(darker, indicator(editor));
        assertEquals(darker, puckColor());
        // Toggling back to RGB mode; only the RGB sliders are compared with the darker colour.
        editor.getChildAt(FORMAT).performClick();
        assertEquals(View.VISIBLE, editor.getChildAt(RED).getVisibility());
        assertShows(editor, darker, false);
    }

    @Test
    public void popupTakesNewContentWhileDismissedForItsNextShow() throws Exception {
        startMain();
        View first = new View(main), second = new View(main);
        // Shows, dismisses, swaps the content while dismissed, then shows again; the frame's first
        // child must be the second view.
        IndicatorPopup indicator = new IndicatorPopup(main, IndicatorPopup.INDICATORPOPUP_VERTICAL, first);
        indicator.show(main.getColorPuck(), true);
        indicator.dismiss();
        indicator.showNewContent(second, true);
        indicator.show(main.getColorPuck(), true);
        assertTrue(indicator.isShowing());
        assertEquals(second, ((ViewGroup) popup().getContentView().findViewById(R.id.indicator_popup_content)).getChildAt(0));
    }

    @Test
    public void slidersShowGreysWhiteAndPureHuesAndKeepWhatAColourLeavesOpen() {
        // Black, mid grey, white, and the three primaries and three secondaries; each is checked
        // in both RGB and HSL, with hue allowed to differ by 1.
        int[] colors = {0xff000000, 0xff808080, 0xffffffff, 0xffff0000, 0xffffff00, 0xff00ff00,
                0xff00ffff, 0xff0000ff, 0xffff00ff};
        for (int c : colors) {
            assertShows(new ColorWheelPanel(RuntimeEnvironment.getApplication(), c), c, true);
        }
        // A nearly grey green can't be placed on its faint hue track: the hue slider stays put.
        ColorWheelPanel editor = new ColorWheelPanel(RuntimeEnvironment.getApplication(), 0xff00ff00);
        // Saturation 5 leaves the hue slider at the 120 it took from the pure green the panel was
        // built with.
        editor.updateColor(ColorUtil.HSLToColor(new float[] {120, 5, 50}));
        assertEquals(120, slider(editor, HUE));
    }
}
