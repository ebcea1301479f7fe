/*
 * Shows the sketches held by GalleryData as a grid of thumbnails, four columns by three rows in
 * landscape and three by four in portrait. onLayout records the grid's size, and ImageAdapter
 * divides it by those counts to size each cell and its thumbnail, drawing each bitmap from
 * GalleryData with a transparent border and a highlight on the selected index.
 * notifyDataSetChanged is the refresh entry point: it syncs the host activity's edit, duplicate
 * and delete buttons with the selection, redraws the cells and scrolls to the selected one.
 */
package com.cyvatro.sketchbookink.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;

import com.cyvatro.sketchbookink.layereditor.DensityAdaptor;
import com.cyvatro.sketchbookink_gen.R;

public class GalleryGrid extends GridView {

    static final String TAG = "GalleryGrid";
    
    /**
     * Set from the last layout pass and used to size every cell, so they are 0 until the first
     * layout.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private int mColumns = 3;
    private int mRows = 4;
    private ImageAdapter mAdapter = null;
    private Context mContext = null;
    
    public void notifyDataSetChanged() {
    	// Apply the new state of the buttons based on new selections
    	setButtonsState();
    	
    	if (mAdapter != null) {
    		mAdapter.notifyDataSetChanged();
    		// When selection change, try to check if the current selection
    		// is still visible, if not, try to scroll to it
    		int sel = GalleryData.instance().getSelection();
    		// Scrolls only when a selection is set, that is, an index of 0 or above.
    		if (sel >= 0) {
    			smoothScrollToPosition(sel);
    		}
    	}
    	
    }
    public Context getHostContext() {
    	return mContext;
    }
    /**
     * All three buttons are enabled only while GalleryData has an in-range selection. The context
     * is cast to Activity, so the grid must be hosted directly by an Activity; any button not
     * found in its layout is skipped.
     */
    public void setButtonsState() {
    	boolean enable = GalleryData.instance().isSelected();
    	
    	// update the gallery button state
    	ImageButton editButton = null,
    			duplicateButton = null,
    			deleteButton = null;
    	Activity host = (Activity)this.getContext();
    	if (host != null) {
    		editButton = (ImageButton)host.findViewById(R.id.gallery_edit_button);
    		duplicateButton = (ImageButton)host.findViewById(R.id.gallery_duplicate_button);
    		deleteButton = (ImageButton)host.findViewById(R.id.gallery_delete_button);
    	}
    	
        if (editButton != null) {
		    editButton.setClickable(enable);
		    editButton.setEnabled(enable);
        }
        if (duplicateButton != null) {
        	duplicateButton.setClickable(enable);
        	duplicateButton.setEnabled(enable);
        }
        if (deleteButton != null) {
        	deleteButton.setClickable(enable);
        	deleteButton.setEnabled(enable);
        }
    }     
    public GalleryGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }
    
    private void init(Context context) {
    	// Pick the grid dimensions from the orientation
    	int orientation = getResources().getConfiguration().orientation;
        // Same orientation rule as onLayout, applied here so that the column count is set before
        // the adapter is attached.
        if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
        	mRows = 3;
    		mColumns = 4;
        } else {
        	mRows = 4;
    		mColumns = 3;
        }    	
        
        setNumColumns(mColumns);
        setHorizontalSpacing(0); // We will add margin ourself
        setVerticalSpacing(0); // We will add margin ourself
        setGravity(Gravity.CENTER);
        setScrollingCacheEnabled(true);        
        mAdapter = new ImageAdapter(context);
        setAdapter(mAdapter);
        
        setButtonsState();
    }
    @Override    
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	// Pick the grid dimensions from the orientation
    	int orientation = getResources().getConfiguration().orientation;
        if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
        	mRows = 3;
    		mColumns = 4;
        } else {
        	mRows = 4;
    		mColumns = 3;
        }    
    	// The size is stored before the super call, so cells laid out during that call are sized
    	// from the current bounds.
    	mWidth = r - l;
    	mHeight = b - t;
    	 
    	setNumColumns(mColumns);
    	super.onLayout(changed, l, t, r, b);
    }    
    public class ImageAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;

    	public ImageAdapter(Context c) {
    		GalleryGrid.this.mContext = c;
    		mInflater = LayoutInflater.from(c);
    	}

    	public int getCount() {
    		return GalleryData.instance().getSize(); // 0 if empty
    	}

    	public Object getItem(int position) {
    		return null;
    	}

    	public long getItemId(int position) {
    		return position;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		FrameLayout layout = null;
    		
    		// Each cell gets an equal share of the grid: a 1200 by 1600 portrait grid gives 1200/3
    		// = 400 by 1600/4 = 400 pixels.
    		int pw = GalleryGrid.this.mWidth / GalleryGrid.this.mColumns;
    		int ph = GalleryGrid.this.mHeight / GalleryGrid.this.mRows;
    		
    		if (convertView == null) {
    			layout = (FrameLayout) mInflater.inflate(R.layout.gallery_grid_cell, null);
    		} else {
    			layout = (FrameLayout) convertView;
    			// The GridView has maintained the current layout view, use it.
    			final GalleryGridCell thumbnail = (GalleryGridCell) layout.findViewById(R.id.sketch_preview);
    			// A recycled cell whose thumbnail was last bound to position 0 is not reused; a
    			// fresh cell is inflated instead.
    			if (thumbnail.getPosition() == 0) {
    				layout = (FrameLayout) mInflater.inflate(R.layout.gallery_grid_cell, null);
    			}
    		}
    		
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(pw, ph);
            layout.setLayoutParams(params);
            
			final GalleryGridCell thumbnail = (GalleryGridCell) layout.findViewById(R.id.sketch_preview);
			
		    Bitmap bitmap = GalleryData.instance().getBitmap(position);
		    
		    thumbnail.setPosition(position);
			int bitmapW = bitmap.getWidth();
			int bitmapH = bitmap.getHeight();
			
			int borderMargin = DensityAdaptor.getDensityIndependentValue(7);
			// The thumbnail is redrawn into a new bitmap of the same size, scaled into a rectangle
			// inset by borderMargin on every side so that a transparent frame remains. A 200 by
			// 320 bitmap with a margin of 7 is drawn into 7..193 by 7..313.
			Bitmap thumbnailBitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(thumbnailBitmap);
			Rect src = new Rect(0, 0, bitmapW, bitmapH);
			Rect dst = new Rect(borderMargin, borderMargin,
					bitmapW - borderMargin, bitmapH - borderMargin);
			canvas.drawBitmap(bitmap, src, dst, null);
			
			Drawable thmbBitmapDrawable = new BitmapDrawable(getResources(), thumbnailBitmap);
			
		    thumbnail.setBackgroundDrawable(thmbBitmapDrawable);
			// The selected position shows the selected border image on top of the thumbnail. Every
			// other cell clears its image, so a recycled cell loses an old highlight.
			if (GalleryData.instance().getSelection() == position) {
				thumbnail.setImageResource(R.drawable.gallery_preview_border_selected);
				int left = -1, top = -1, bottom = -1, right = -1;
				thumbnail.setPadding(left, top, right, bottom);
			} else {
				thumbnail.setImageDrawable(null);
			}
			
	    	if (thumbnail.getLayoutParams() != null) {
	    		bitmapW = bitmap.getWidth();
				bitmapH = bitmap.getHeight();
				
				int th, tw;
				
				// Thumbnail support maximum size, needs to centered as well
				if (pw < ph) {
					if (bitmapW < bitmapH) {
						th = (int)(ph/1.3f);
						tw = (int)(bitmapW*(ph/(double)bitmapH)/1.3f);
					} else {
						tw = (int)(pw/1.3f);
						th = (int)(bitmapH*(pw/(double)bitmapW)/1.3f);
					}
				} else {
					if (bitmapW > bitmapH) {
						tw = (int)(pw/1.3f);
						th = (int)(bitmapH*(pw/(double)bitmapW)/1.3f);
					} else {
						th = (int)(ph/1.3f);
						tw = (int)(bitmapW*(ph/(double)bitmapH)/1.3f);
					}
				}							
				thumbnail.getLayoutParams().width = tw;
				thumbnail.getLayoutParams().height = th;
				thumbnail.requestLayout();
	    	}
    		
    		return layout;
    	}
    }
}
