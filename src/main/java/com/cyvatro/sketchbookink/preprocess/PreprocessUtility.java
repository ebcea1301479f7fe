/*
 * Provides a static debug switch, IsInkDebug, that always returns false.
 */
package com.cyvatro.sketchbookink.preprocess;

public class PreprocessUtility {
	
	static public boolean IsInkDebug() {
		return false;
	}
}
