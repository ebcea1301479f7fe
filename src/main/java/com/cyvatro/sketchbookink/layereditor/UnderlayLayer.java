/*
 * Represents the fixed underlay entry in the layer list: it wraps the delegate's underlay object,
 * reports index -1, and builds its preview from the delegate's underlay thumbnail or, without an
 * underlay, from the app icon scaled to the requested size.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink_gen.R;

public class UnderlayLayer extends Layer {	
	
	private Bitmap mPreviewBitmap = null;
	
	public UnderlayLayer(Context context) {
		super(context, null);
		// super receives null, so the object is assigned afterwards from the delegate.
		mLayerObj = LayerEditorDelegate.getUnderlayObj();
	}
	
	@Override
	public void updateIndex() {
		mIndex = -1;
	}
	
	@Override
	public void setIndex(int index) {
		// Underlay layer should always be the bottom layer, index = -1
		assert(false);
	}
	
	public Bitmap getPreview(int w, int h) {
		updatePreview(w,h);
		return mPreviewBitmap;
	}
	
	public void updatePreview(int w, int h) {
		if(LayerEditorDelegate.hasUnderlay()) {
			if(mPreviewBitmap != null) {
				mPreviewBitmap.recycle();
				mPreviewBitmap = null;
			}
			mPreviewBitmap = LayerEditorDelegate.getUnderlayThumbnail();
		} else {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) MainActivity.InkMainActivity().getBaseContext().getResources().getDrawable(R.drawable.sketchbook_ink_icon);
			mPreviewBitmap = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), w, h, false);
		}
	}
}
