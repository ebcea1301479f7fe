/*
 * Turns raw touches on a button into onBtnDown, onBtnLongPress and onBtnDoubleTap callbacks, which
 * subclasses override; the defaults do nothing and return false. onTouch stores the touched view
 * in mView and feeds the event to a GestureDetector whose inner listener decides when a down
 * selects the button and sets it pressed. With filterDblTap set, downs closer together than 700 ms
 * are dropped; without it, a given Palette delays selection by 100 ms through a Handler and drops
 * it if the palette is scrolling by then. A double tap that onBtnDoubleTap handles causes the
 * following down to be swallowed.
 */
package com.cyvatro.sketchbookink.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyvatro.sketchbookink.widget.Palette;

public abstract class OnBtnGestureListener implements View.OnTouchListener {
	/**
	 * One detector serves every view this listener is attached to; mView always holds the view
	 * from the latest onTouch.
	 */
	private final GestureDetector mGdt = new GestureDetector(new GestureListener());
	private View  mView;
	private boolean mFilterDoubleTap = false;
    private Palette mPalette = null;
    /**
     * The view this button's delayed select will press.
     */
    private View mRequestSelectView = null;
	
    public OnBtnGestureListener(boolean filterDblTap){
        mFilterDoubleTap = filterDblTap;
        mPalette = null;
    }
    
    public OnBtnGestureListener(boolean filterDblTap, Palette palette){
        mFilterDoubleTap = filterDblTap;
        mPalette = palette;
    }
 
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		mView = view;
		return mGdt.onTouchEvent( event);
	}

	public boolean onBtnDown(View v)       { return false; }
	public void    onBtnLongPress(View v)  { return; }
	public boolean onBtnDoubleTap(View v)  { return false; }

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Starts at construction time, so a first down within 700 ms of creating the listener is
		 * also dropped.
		 */
		long mLastBtnDownTime = System.currentTimeMillis();
		private final long mMinInterval = 700;  //unit: millisecond
		private boolean mDoubleTapped = false;
		
		@Override public boolean onDown(MotionEvent e) {
			boolean bHandled = false;
			// The detector calls onDoubleTap just before onDown for the same down; a handled double
			// tap keeps that down from selecting the button again.
			if( mDoubleTapped ){
				mDoubleTapped = false;
				return true;
			}
			if( mFilterDoubleTap ){
				long currTime = System.currentTimeMillis();
				long diff = currTime - mLastBtnDownTime;
				// The timestamp is refreshed even when a down is skipped, so steady taps are all
				// dropped: downs at 0, 500 and 1000 ms each differ by 500 and none selects.
				if( currTime - mLastBtnDownTime  < mMinInterval){  //ignore this btndown
					Log.d("Btn onDown ", "diff " + diff + "<skip>");
					mLastBtnDownTime = currTime;
				}
				else{
					mLastBtnDownTime = currTime;
					Log.d("Btn onDown ", "diff " + diff + "<PASSED>");
					mView.setPressed(true);
					bHandled = onBtnDown(mView);
				}
			}
			else{
				if(null != mPalette){
                    mRequestSelectView = mView;
                    // The view is saved in mRequestSelectView because mView can change before the
                    // message is handled 100 ms later.
                    mSelectBtnHandler.sendEmptyMessageDelayed(0, 100);  //wait 100ms
                    bHandled = true;
                }
                else{
                    mView.setPressed(true);
                    bHandled = onBtnDown(mView);
                }
			}
			return bHandled;
		}

		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		    return true; // continue handling other touch-related functions, like drag
		}

		@Override public void onLongPress(MotionEvent e) {
			onBtnLongPress( mView);
		}

		@Override public boolean onDoubleTap(MotionEvent e) {
			mDoubleTapped = onBtnDoubleTap( mView);
			return mDoubleTapped;
		}
	}
    
	/**
	 * Created with no Looper argument, so it runs on the thread that constructed the listener.
	 */
	private final Handler mSelectBtnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(null != mPalette){
                // If the palette began scrolling during the 100 ms wait, the button is not
                // selected.
                if(!mPalette.isScrolling()){
                    mRequestSelectView.setPressed(true);
                    onBtnDown(mRequestSelectView);
                }
            }
            else{
                mRequestSelectView.setPressed(true);
                onBtnDown(mRequestSelectView);
            }
        }
    };
}
