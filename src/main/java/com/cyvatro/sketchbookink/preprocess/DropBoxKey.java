/*
 * Holds the Dropbox app key and secret as public string constants.
 */
package com.cyvatro.sketchbookink.preprocess;

public class DropBoxKey {
    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
}
