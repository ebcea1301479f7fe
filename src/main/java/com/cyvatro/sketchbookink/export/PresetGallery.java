package com.cyvatro.sketchbookink.export;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * We override the Gallery widget so that we can impose the speed limit.
 *
 */
public class PresetGallery extends Gallery {

	public PresetGallery(Context context) {
		super(context);
	}

	public PresetGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PresetGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Limiting only the horizontal velocity keeps one fling from skipping past many presets. The
	 * vertical velocity is passed on unchanged.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// Clamp the horizontal fling velocity to +/-1000
		if (velocityX > 1000.0f) {
			velocityX = 1000.0f;
		} else if (velocityX < -1000.0f) {
			velocityX = -1000.0f;
		}
		
		// Call the parent method with the speed adjusted
		return	super.onFling(e1, e2, velocityX, velocityY);
	}
	
}
