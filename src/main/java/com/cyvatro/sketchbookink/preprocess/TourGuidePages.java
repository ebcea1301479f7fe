/*
 * Lists the drawable resources for the help slides, one array per orientation with matching order
 * and length. HelpActivity picks one array by display shape and shows one slide per entry.
 */
package com.cyvatro.sketchbookink.preprocess;

public class TourGuidePages {
    static public final Integer[] mLandscape = {
        R.drawable.instructions_2_landscape,
            R.drawable.instructions_3_landscape,
            R.drawable.instructions_4_landscape,
            R.drawable.instructions_5_landscape,
            R.drawable.instructions_6_landscape,
        };

    static public final Integer[] mPortrait = {
        R.drawable.instructions_2_portrait,
            R.drawable.instructions_3_portrait,
            R.drawable.instructions_4_portrait,
            R.drawable.instructions_5_portrait,
            R.drawable.instructions_6_portrait,
        };

}
