/*
 * Supplies one image view per brush for a palette list. Each view keeps its brush in its tag, and
 * a touch-down on it activates that brush through BrushManager. The icon is looked up by resource
 * name, with a "_press" variant when the brush is the current one.
 */
package com.cyvatro.sketchbookink.brush;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.cyvatro.sketchbookink.util.OnBtnGestureListener;
import com.cyvatro.sketchbookink.widget.Palette;
import com.cyvatro.sketchbookink_gen.R;

import java.util.List;

public class BrushPaletteAdapter extends ArrayAdapter<Brush> {

	private ViewGroup.LayoutParams mPaletteLayoutParams;
	private Palette mPalette;
	
	public BrushPaletteAdapter(Context context, List<Brush> objects, ViewGroup.LayoutParams layoutParams, Palette palette) {
		super(context, 0, objects);
		
		mPaletteLayoutParams = layoutParams;
		mPalette = palette;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView view;
		
		// Only newly inflated views get the touch listener; recycled views keep theirs and just
		// receive a new tag, which is why the listener reads the brush from the tag instead of
		// capturing it.
		if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            
            view = (ImageView) inflater.inflate(R.layout.palette_item, null);
            view.setOnTouchListener(new OnBtnGestureListener(false, mPalette) {
				
				@Override
				public boolean onBtnDown(View v) {
					Brush brush = (Brush) v.getTag();
					BrushManager.instance().activateBrush(brush);
					
					return true;
				}
			});
           
            view.setLayoutParams(mPaletteLayoutParams);
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setAdjustViewBounds(false);            
        }
        else {
        	view = (ImageView) convertView;
        }
		
		Brush brush = getItem(position);
		view.setTag(brush);
		Context context = getContext();
		// For icon name "brush_tap" the lookup name is "drawable/brush_tap", or
		// "drawable/brush_tap_press" when this brush is current.
		String icon_name = "drawable/"+brush.getIconName();				
		if(brush == BrushManager.instance().getCurrentBrush())
			icon_name += "_press";
		int iconId = context.getResources().getIdentifier(icon_name, null, context.getPackageName());
		view.setImageResource(iconId);		             
		
		return view;
	}


}
