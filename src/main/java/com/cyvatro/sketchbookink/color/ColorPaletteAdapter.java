/*
 * Shows the palette's SkbColor list as colored image tiles and turns touches into active-color
 * changes. getView builds each new tile with a gesture listener and reuses recycled views,
 * resetting the tag at each bind so handlers read the color currently shown. A tap activates a
 * copy of the color, while a long press or double tap activates the palette entry itself and opens
 * the color editor for its index.
 */
package com.cyvatro.sketchbookink.color;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.util.OnBtnGestureListener;
import com.cyvatro.sketchbookink.widget.Palette;
import com.cyvatro.sketchbookink_gen.R;

import java.util.List;

public class ColorPaletteAdapter extends ArrayAdapter<SkbColor> {

    private ViewGroup.LayoutParams mPaletteLayoutParams = null;
    private Palette mPalette = null;

    public ColorPaletteAdapter(Context context, List<SkbColor> objects, ViewGroup.LayoutParams lp, Palette palette) {
        // Resource id 0 is never inflated, because getView builds its own ImageViews.
        super(context, 0, objects);
        mPaletteLayoutParams = lp;
        mPalette = palette;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv;
        if(convertView == null) {
            iv = new ImageView(getContext());
            iv.setOnTouchListener(new OnBtnGestureListener(false, mPalette) {
                @Override
                public boolean onBtnDown(View v) {
                    //color is stored as tag of v
                    SkbColor color = (SkbColor)v.getTag();
                    // A copy is activated, so later in-place edits leave the palette entry alone,
                    // and its identity lookup gives -1, so no palette property is written.
                    ColorManager.instance().setActiveColor(new SkbColor(color.getColor()));
                    return true;
                }
                @Override
                public void onBtnLongPress(View v) {
                    //color is stored as tag of v
                    SkbColor color = (SkbColor)v.getTag();
                    
                    // Activating the palette object itself links the active color to this slot, so
                    // editor changes made through setActiveColor(int) write into it.
                    ColorManager.instance().setActiveColor(color);
                    
                    MainActivity activity = MainActivity.InkMainActivity();
                    Palette colorPalette = (Palette)activity.findViewById(R.id.color_palette);
                    ColorPaletteAdapter colorAdapter = (ColorPaletteAdapter)colorPalette.getAdapter();
                    // The identity match on the tagged palette object gives the slot index passed
                    // to the editor.
                    int cPaletteIndex = colorAdapter.getPosition(color);
                    
                    MainActivity.InkMainActivity().getColorPuck().openColorEditor(v, cPaletteIndex); 
                }
 
                @Override
                public boolean onBtnDoubleTap(View v){
                    SkbColor color = (SkbColor)v.getTag();
                    
                    ColorManager.instance().setActiveColor(color);
                    MainActivity activity = MainActivity.InkMainActivity();
                    Palette colorPalette = (Palette)activity.findViewById(R.id.color_palette);
                    ColorPaletteAdapter colorAdapter = (ColorPaletteAdapter)colorPalette.getAdapter();
                    int cPaletteIndex = colorAdapter.getPosition(color);
                    
                    MainActivity.InkMainActivity().getColorPuck().openColorEditor(v, cPaletteIndex);
                    return true;
                }
            });
            
            iv.setLayoutParams(mPaletteLayoutParams);
            iv.setAdjustViewBounds(false);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setPadding(-1, 0, 0, 0);
        }else{
            iv = (ImageView)convertView;
        }
        SkbColor color = getItem(position);
        // Recycled views keep their old tag, so it is reset on every bind.
        iv.setTag(color);
        // The color is the background, and the shadow drawable is laid over it as the image.
        iv.setBackgroundDrawable(new ColorDrawable(color.getColor()));
        iv.setImageResource(R.drawable.palette_color_shadow);
        return iv;
    }
}
