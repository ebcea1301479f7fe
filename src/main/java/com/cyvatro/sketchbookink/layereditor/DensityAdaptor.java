/*
 * Turns dp into whole pixels using the system density until init supplies the activity's.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Converts dp sizes to pixels with the display density.
 */
public class DensityAdaptor {

	private static float mDensity = Resources.getSystem().getDisplayMetrics().density;

	public static void init(Activity activity)
	{
		mDensity = activity.getResources().getDisplayMetrics().density;
	}

	public static int getDensityIndependentValue(int dp)
	{
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
		return (int) (dp * mDensity + 0.5f);
	}
}
