/*
 * A SeekBar whose track and thumb are rebuilt as bitmaps at the view's size whenever layout gives
 * it a new size. onLayout passes its bounds to createBitmap. createBitmap draws a background track
 * and an active track from left, middle and right pieces, wraps the active one in a ClipDrawable
 * layered over the background, and scales the handle image to the track height.
 */
package com.cyvatro.sketchbookink.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;

import com.cyvatro.sketchbookink.layereditor.DensityAdaptor;
import com.cyvatro.sketchbookink_gen.R;

public class InkSlider extends SeekBar {
    /**
     * Size of the last built bitmaps. The -1 start values force a build on the first layout.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    public InkSlider(Context context) {
		super(context);
	}
	public InkSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public InkSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	private void createBitmap(int width, int height) {
	    // onLayout runs on every layout pass, so the bitmaps are rebuilt only when the size
	    // changes.
	    if(width == mWidth && height == mHeight) {
	        return;
	    }
	    mWidth = width;
	    mHeight = height;
	    
	    Bitmap tmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.slider_background_left);
        Bitmap tmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.slider_background_middle);
        Bitmap tmp3 = BitmapFactory.decodeResource(getResources(), R.drawable.slider_background_right);
        
        Bitmap seekBarBackground = Bitmap.createBitmap(width, height, tmp1.getConfig());
        Canvas canvas1 = new Canvas(seekBarBackground);
        // Centres the pieces vertically in the view, then moves them down by one
        // density-independent unit.
        int startY = (height - tmp1.getHeight()) / 2 + DensityAdaptor.getDensityIndependentValue(1);
        canvas1.drawBitmap(tmp1, 0, startY, null);
        // The middle piece is stretched to fill the space between the caps, and its height is
        // unchanged. Example: a width of 300 with 12-pixel caps gives a 276-pixel middle.
        tmp2 = Bitmap.createScaledBitmap(tmp2, width - tmp3.getWidth() - tmp1.getWidth(), tmp2.getHeight(), true);
        canvas1.drawBitmap(tmp2, tmp1.getWidth(), startY, null);
        canvas1.drawBitmap(tmp3, width - tmp3.getWidth(), startY, null);
        BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), seekBarBackground);
        
        // Taken from the scaled middle piece, which keeps its decoded height.
        int seekBarHeight = tmp2.getHeight();
        
        
        
        tmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.slider_active_left);
        tmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.slider_active_middle);
        tmp3 = BitmapFactory.decodeResource(getResources(), R.drawable.slider_active_right);
        seekBarBackground = Bitmap.createBitmap(width, height, tmp1.getConfig());
        Canvas canvas2 = new Canvas(seekBarBackground);
        startY = (height - tmp1.getHeight()) / 2 + DensityAdaptor.getDensityIndependentValue(1);
        canvas2.drawBitmap(tmp1, 0, startY, null);
        tmp2 = Bitmap.createScaledBitmap(tmp2, width - tmp3.getWidth() - tmp1.getWidth(), tmp2.getHeight(), true);
        canvas2.drawBitmap(tmp2, tmp1.getWidth(), startY, null);
        canvas2.drawBitmap(tmp3, width - tmp3.getWidth(), startY, null);
        BitmapDrawable activeDrawable = new BitmapDrawable(getResources(), seekBarBackground);
        
        tmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.slider_handle); 
        // the handle is scaled relative to the bar height
        final float scale = seekBarHeight * 1.545f / (float)tmp1.getHeight();
        final int handleWidth = (int)(tmp1.getWidth() * scale);
        final int handleHeight = (int)(tmp1.getHeight() * scale);
        tmp1 = Bitmap.createScaledBitmap(tmp1, handleWidth, handleHeight, true);
        BitmapDrawable thumbDrawable = new BitmapDrawable(getResources(), tmp1);
        // The clip shows a left-aligned share of the active track, set by its level, with the full
        // background track beneath it in the layer.
        ClipDrawable activeClip = new ClipDrawable(activeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
	    
        Drawable[] progDrawables = {backgroundDrawable, activeClip};
        LayerDrawable progressdrawable = new LayerDrawable(progDrawables);
        setProgressDrawable(progressdrawable);
        setThumb(thumbDrawable);
        setThumbOffset(DensityAdaptor.getDensityIndependentValue(3));
        
        // reset the progress so the new drawables are redrawn at the current position
        int progress = getProgress();
        // setProgress with an unchanged value does nothing, so going through 0 makes the bar
        // redraw with the new drawables.
        setProgress(0);
        setProgress(progress);
        }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Width and height are taken from the bounds after super.onLayout has run.
        int width = right - left;
        int height = bottom - top;
        createBitmap(width, height);
    }
}
