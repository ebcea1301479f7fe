/*
 * Reports colors while an edit is underway and once it is final.
 */
package com.cyvatro.sketchbookink.widget.coloreditor;

public interface OnColorChangeListener {
	public void onColorChanging(int color);
	public void onColorChanged(int color);
}
