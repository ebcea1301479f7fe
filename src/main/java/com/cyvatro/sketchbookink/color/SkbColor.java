/*
 * Mutable wrapper around a packed ARGB int, with 0..255 channel getters via
 * android.graphics.Color. Sharing one instance shares its edits, and list lookups match by
 * identity, not by value.
 */
package com.cyvatro.sketchbookink.color;

import android.graphics.Color;

public class SkbColor {

    private int mColor;

    public SkbColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int R(){
        return Color.red(mColor);
    }

    public int G(){
        return Color.green(mColor);
    }

    public int B(){
        return Color.blue(mColor);
    }

    public int A(){
        return Color.alpha(mColor);
    }

}
