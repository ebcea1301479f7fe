/*
 * Shared export constants: destination codes, background colors for active and inactive states,
 * orientation codes, preset limits per destination, a default aspect ratio and size bounds.
 */
package com.cyvatro.sketchbookink.export;

public class Const {

    public static final int DESTINATION_EMAIL = 1;
    public static final int DESTINATION_DROPBOX = 2;
    public static final int DESTINATION_PICTURES = 3;

    public static final int BACKGROUND_ACTIVE = 0xffc3c3c3;
    public static final int BACKGROUND_INACTIVE = 0xff808080;

    public static final int ORIENTATION_PORTRAIT = 1;
    /**
     * Evaluates to 2.
     */
    public static final int ORIENTATION_LANDSCAPE = ORIENTATION_PORTRAIT + 1;

    public static final int MAX_PRESETS_EMAIL = 4;
    public static final int MAX_PRESETS_DROPBOX = 5;
    public static final int MAX_PRESETS_PICTURES = 5;

    public static final double DEFAULT_ASPECT_RATIO = 1.6;

    /**
     * These products are 9,216,000, 102,400,000, 102,400,000 and 256,000; all fit in an int.
     */
    public static final int MAX_IMAGE_EMAIL = 9216 * 1000;
    public static final int MAX_IMAGE_DROPBOX = 102400 * 1000;
    public static final int MAX_IMAGE_PICTURES = 102400 * 1000;
    public static final int MIN_IMAGE_SIZE = 256 * 1000;

    public static final int MIN_LONG_SIZE = 640;
    public static final int MIN_SHORT_SIZE = 400;
}
