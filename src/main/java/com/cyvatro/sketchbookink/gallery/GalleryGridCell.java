/*
 * Acts as the thumbnail view of one gallery cell and remembers which list position it shows.
 * Hovering scales it to 1.3 times around its centre over 300 ms and holds it there until the
 * pointer leaves. Touches go through a GestureDetector: a tap selects an unselected sketch and
 * refreshes the gallery, a tap on the selected sketch opens it, and a double tap selects and opens
 * it in one step through the hosting GalleryMain.
 */
package com.cyvatro.sketchbookink.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class GalleryGridCell extends ImageView {
	
    private static String TAG = "GalleryGridCell";
    private Context mContext = null;
    /**
     * Stays -1 until the adapter binds the cell to a list position.
     */
    private int mPosition = -1;
    private ScaleAnimation mZoomIn = null, mZoomOut = null;
    private GestureDetector mGestureDetector;
    /**
     * Set when a double tap has opened the sketch, so the onDown of that same second touch does
     * not open it again.
     */
    private boolean mOpenedByDoubleTap = false;

    public GalleryGridCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    	init();
	}
    public void setPosition(int pos) {
        mPosition = pos;   
    }   
    public int getPosition() {
        return mPosition;
    }
    private void init() {    	
    	mZoomIn = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
    			Animation.RELATIVE_TO_SELF, 0.5f,  /* pivotXType */
    			Animation.RELATIVE_TO_SELF, 0.5f); /* pivotYType */
    	mZoomIn.setFillAfter(true);
    	mZoomIn.setInterpolator(new DecelerateInterpolator(1f));
    	mZoomIn.setDuration(300);
    	
    	mZoomOut = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f,
    			Animation.RELATIVE_TO_SELF, 0.5f,  /* pivotXType */
    			Animation.RELATIVE_TO_SELF, 0.5f); /* pivotYType */
    	mZoomOut.setFillBefore(true);
    	mZoomOut.setDuration(10);
    	
    	setOnHoverListener(new OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
					GalleryGridCell.this.clearAnimation();
					GalleryGridCell.this.startAnimation(mZoomIn);
				} else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
					GalleryGridCell.this.clearAnimation();
				}
				return true;
			}
        });
    	
    	mGestureDetector = new GestureDetector(getContext(), mGestureListener);
    	setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned as the touch result. Since onDown always
                // returns true, the later events of each gesture keep arriving here.
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }
    
    private GestureDetector.OnGestureListener mGestureListener = 
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					
					// The current selected canvas is still the same?
					// Assumes the host activity is GalleryMain. Any other host throws
					// ClassCastException.
					GalleryMain gm = (GalleryMain) getContext();
					// If new selection
					if (GalleryData.instance().getSelection() != mPosition) {
						// just update the selection status
						GalleryData.instance().setSelection(mPosition);
						gm.notifyGallery();
					} else if (!mOpenedByDoubleTap) {
						// open the currently selected sketch
						gm.onEditSketch(null);
					}
					// Cleared on every down, so the flag suppresses only the one onDown that
					// follows a double tap.
					mOpenedByDoubleTap = false;
					
					return true;
				}
				
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// On the second touch of a double tap, the detector calls this before onDown,
					// so the flag is already set when onDown finds the position selected. Tapping
					// twice on an unselected cell therefore selects it on the first down, opens it
					// here, and the second onDown only clears the flag.
					mOpenedByDoubleTap = true;
					GalleryData.instance().setSelection(mPosition);
					GalleryMain gm = (GalleryMain) getContext();
					gm.onEditSketch(null);
					return true;
				}
			};
			
}
