/*
 * Turns touches into two abstract callbacks, each given the view from the latest onTouch:
 * onSingleClick once the detector confirms a lone tap, and onPress for either a long press or a
 * double tap.
 */
package com.cyvatro.sketchbookink.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnPressGestureListener implements View.OnTouchListener{
	private final GestureDetector mGdt = new GestureDetector(new GestureListener());
	private View  mView;
	 
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		mView = view;
		return mGdt.onTouchEvent( event);
	}

	public abstract void onPress(View v);
	public abstract void onSingleClick(View v);
	
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * Fires only after the double-tap timeout passes with no second tap, so a quick second tap
		 * yields onPress instead of a click.
		 */
		@Override public boolean onSingleTapConfirmed(MotionEvent e){
			onSingleClick(mView);
			return true;
		}
		
		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		    return true; // continue handling other touch-related functions, like drag
		}

		@Override public void onLongPress(MotionEvent e) {
			onPress(mView);
		}

		@Override public boolean onDoubleTap(MotionEvent e) {
			onPress(mView);
			return false;
		}
	}
}
