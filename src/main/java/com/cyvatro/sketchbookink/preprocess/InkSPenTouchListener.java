/*
 * Declares an empty class with no fields or methods.
 */
package com.cyvatro.sketchbookink.preprocess;

public class InkSPenTouchListener {
}
