/*
 * Animates a view sideways by rewriting the left margin of its RelativeLayout parameters on each
 * frame and requesting a new layout. The view must already carry RelativeLayout.LayoutParams, or
 * the constructor's cast fails.
 */
package com.cyvatro.sketchbookink.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class SlideAnimation extends Animation {

	View mView; 
	
	int mOriginalPosX;
	int mDeltaX;
	
	public SlideAnimation(View view, int deltaX)
	{		
		mView 		= view;
		mDeltaX		= deltaX;
				
		RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		mOriginalPosX  = lparams.leftMargin;
	}
	
	protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The margin runs from 0 to mDeltaX rather than from the starting margin; with deltaX -200
        // at time 0.5 it becomes -100.
        int pos = (int) (mDeltaX * interpolatedTime);

        RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) mView.getLayoutParams();				
		lparams.leftMargin = pos;		

	    mView.requestLayout();
    }
	
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

	@Override
    public boolean willChangeBounds() {
        return true;
    }
}
