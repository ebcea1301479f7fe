package com.cyvatro.sketchbookink.preprocess;

/**
 * Placeholder Flurry keys, one for development builds and one for release builds.
 */
public class FlurryKey {

    public FlurryKey(){}
    /*	IMPORTANT NOTE:	You must add your Flurry API key here in order to use Flurry	*/

    public final static String FLURRY_KEY_DEV       = "YOUR_FLURRY_KEY_DEV";
    public final static String FLURRY_KEY_RELEASE   = "YOUR_FLURRY_KEY_RELEASE";
}
