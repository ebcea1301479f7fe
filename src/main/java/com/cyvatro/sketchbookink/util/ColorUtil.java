package com.cyvatro.sketchbookink.util;

/**
 * Colour channel helpers and HSL conversions; hue is in degrees (0..360), saturation and
 * lightness in percent (0..100), as the colour editor uses them.
 */
public class ColorUtil {

	public static int red(int color) {
		// The shift keeps the sign, so the mask drops alpha: 0xff336699 gives 0x33.
		return (color >> 16) & 0xff;
	}

	public static int green(int color) {
		return (color >> 8) & 0xff;
	}

	public static int blue(int color) {
		return color & 0xff;
	}

	/**
	 * An opaque colour from 0..255 channels.
	 */
	public static int rgb(int r, int g, int b) {
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}

	/**
	 * Fills hsl with the hue, saturation and lightness of the 0..255 channels; greys get hue 0.
	 */
	public static void RGBToHSL(int r, int g, int b, float[] hsl) {
		float rf = r / 255.f;
		float gf = g / 255.f;
		float bf = b / 255.f;
		float max = Math.max(rf, Math.max(gf, bf));
		float min = Math.min(rf, Math.min(gf, bf));
		float delta = max - min;
		float l = (max + min) / 2.f;
		float h = 0.f;
		float s = 0.f;
		if (delta > 0) {
			// delta > 0 puts l strictly between 0 and 1, so this divisor is always positive.
			s = delta / (1.f - Math.abs(2.f * l - 1.f));
			// The sector follows the largest channel. A red maximum can give a negative hue: (255,
			// 0, 128) comes to about -30, lifted to 330 below.
			if (max == rf)
				h = ((gf - bf) / delta) % 6.f;
			else if (max == gf)
				h = (bf - rf) / delta + 2.f;
			else
				h = (rf - gf) / delta + 4.f;
			h *= 60.f;
			if (h < 0)
				h += 360.f;
		}
		hsl[0] = h;
		hsl[1] = Math.min(s, 1.f) * 100.f;
		hsl[2] = l * 100.f;
	}

	/**
	 * The opaque colour of hsl; hue wraps at 360.
	 */
	public static int HSLToColor(float[] hsl) {
		// This double modulo maps any hue, negatives included, into 0..360: -30 becomes 330.
		float h = ((hsl[0] % 360.f) + 360.f) % 360.f;
		float s = hsl[1] / 100.f;
		float l = hsl[2] / 100.f;
		// c is the chroma, x the middle component, and m the amount added to every channel to
		// reach lightness l.
		float c = (1.f - Math.abs(2.f * l - 1.f)) * s;
		float x = c * (1.f - Math.abs((h / 60.f) % 2.f - 1.f));
		float m = l - c / 2.f;
		float rf, gf, bf;
		if (h < 60) {
			rf = c; gf = x; bf = 0;
		} else if (h < 120) {
			rf = x; gf = c; bf = 0;
		} else if (h < 180) {
			rf = 0; gf = c; bf = x;
		} else if (h < 240) {
			rf = 0; gf = x; bf = c;
		} else if (h < 300) {
			rf = x; gf = 0; bf = c;
		} else {
			rf = c; gf = 0; bf = x;
		}
		return rgb(channel(rf + m), channel(gf + m), channel(bf + m));
	}

	private static int channel(float value) {
		// Rounds, then clamps to 0..255 should float error leave a value just outside 0..1.
		return Math.max(0, Math.min(255, Math.round(value * 255.f)));
	}
}
