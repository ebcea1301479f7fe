/*
 * Round-trips RGB colours through ColorUtil's HSL conversion: a sampled grid must land in range
 * and come back unchanged, greys must have no hue or saturation, and the six pure hues must sit 60
 * degrees apart with hue wrapping by 360.
 */
package com.cyvatro.sketchbookink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ColorUtil's HSL in the editor's units: hue 0..360, saturation and lightness 0..100. */
public class ColorUtilTest {

    private static float[] hsl(int c) {
        float[] hsl = new float[3];
        ColorUtil.RGBToHSL(ColorUtil.red(c), ColorUtil.green(c), ColorUtil.blue(c), hsl);
        return hsl;
    }

    @Test
    public void coloursComeBackFromHslInRange() {
        // Step 3 gives 86 values per channel, 0 to 255 inclusive, so 636,056 colours are checked.
        for (int r = 0; r < 256; r += 3) {
            for (int g = 0; g < 256; g += 3) {
                for (int b = 0; b < 256; b += 3) {
                    int c = ColorUtil.rgb(r, g, b);
                    float[] hsl = hsl(c);
                    assertTrue(hsl[0] >= 0 && hsl[0] < 360);
                    assertTrue(hsl[1] >= 0 && hsl[1] <= 100 && hsl[2] >= 0 && hsl[2] <= 100);
                    assertEquals(Integer.toHexString(c), c, ColorUtil.HSLToColor(hsl));
                }
            }
        }
    }

    @Test
    public void greysWhiteAndPureHuesAndHueWrap() {
        for (int v = 0; v < 256; v++) {
            float[] grey = hsl(ColorUtil.rgb(v, v, v));
            assertEquals(0, grey[0], 0);
            assertEquals(0, grey[1], 0);
            // Lightness is v as a percentage of 255, so v = 51 gives 51 / 2.55 = 20.
            assertEquals(v / 2.55f, grey[2], 0.001f);
        }
        int[] pure = {0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff};
        for (int i = 0; i < pure.length; i++) {
            float[] hsl = hsl(pure[i]);
            assertEquals(60 * i, hsl[0], 0.001f);
            assertEquals(100, hsl[1], 0.001f);
            assertEquals(50, hsl[2], 0.001f);
            // Hue offsets of plus and minus 360, and hue 360 itself below, must wrap back to the
            // same colour.
            assertEquals(pure[i], ColorUtil.HSLToColor(new float[] {60 * i + 360, 100, 50}));
            assertEquals(pure[i], ColorUtil.HSLToColor(new float[] {60 * i - 360, 100, 50}));
        }
        assertEquals(0xffff0000, ColorUtil.HSLToColor(new float[] {360, 100, 50}));
    }
}
