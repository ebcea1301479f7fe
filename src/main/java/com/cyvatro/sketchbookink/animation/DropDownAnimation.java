/*
 * Animates a view's height by rewriting its layout height each frame and requesting layout, so
 * parents re-measure as it grows or shrinks.
 */
package com.cyvatro.sketchbookink.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from its current height toward mTargetHeight.
 */
public class DropDownAnimation extends Animation {

	View mView;

	int mOriginalHeight;
	int mTargetHeight;

	public DropDownAnimation(View view, int targetHeight)
	{
		mView 			= view;
		mTargetHeight	= targetHeight;
		mOriginalHeight	= view.getLayoutParams().height;
	}

	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear between the two heights: from 0 toward 200 at interpolated time 0.25 gives 50.
		mView.getLayoutParams().height = (int) (mOriginalHeight + (mTargetHeight - mOriginalHeight) * interpolatedTime);
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
