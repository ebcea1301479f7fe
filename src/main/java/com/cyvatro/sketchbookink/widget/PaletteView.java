package com.cyvatro.sketchbookink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewGroup;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink_gen.R;

public class PaletteView extends ViewGroup {

    private Palette mPalette = null;

    public PaletteView(Context context) {
        super(context);
        initialize(context);
    }
    
    public PaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }
    
    public PaletteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }
    
    /**
     * The view id chooses the background and the inner palette's id, so the id must already be set
     * by the time this runs.
     */
    protected void initialize( Context context ) {
        int id = getId();
        if (id == R.id.color_paletteView) {
            setBackgroundResource(R.drawable.palette_right);
            mPalette = new Palette(getContext());
            mPalette.setId(R.id.color_palette);
            addView(mPalette);
        }
        else {
            setBackgroundResource(R.drawable.palette_left);
            mPalette = new Palette(getContext());
            mPalette.setId(R.id.brush_palette);
            addView(mPalette);            
        }
    }
    
    @SuppressWarnings("unused")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desth = MeasureSpec.getSize( heightMeasureSpec );
        Display displayAttrs = MainActivity.InkMainActivity().getWindowManager().getDefaultDisplay();
        int screenHeight = displayAttrs.getHeight();
        // The height is capped at 70% of the screen, e.g. 1280 px gives 896.
        int maxHeight = (int)(screenHeight*0.7);
        
        int destw = (int)getContext().getResources().getDimension(R.dimen.palette_width);
        int desiredh = (int)getContext().getResources().getDimension(R.dimen.palette_height);
        
        // The final height is the smallest of the offered height, the resource height and the
        // screen cap.
        if( desiredh < desth ) {
            desth = desiredh;
        }
        if( maxHeight < desth ) {
            desth = maxHeight;
        }
        
        setMeasuredDimension( destw, desth );
        // Writes the chosen size back into the layout params, so the parent sees a fixed size on
        // later passes.
        getLayoutParams().width = destw;
        getLayoutParams().height = desth;
        
        mPalette.measure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int desiredw = r-l;
        int desiredh = b-t;
        // The inner palette gets the view's size minus padding on all four sides.
        desiredw -= (int)getContext().getResources().getDimension(R.dimen.palette_padding_left);
        desiredw -= (int)getContext().getResources().getDimension(R.dimen.palette_padding_right);
        desiredh -= (int)getContext().getResources().getDimension(R.dimen.palette_padding_top);
        desiredh -= (int)getContext().getResources().getDimension(R.dimen.palette_padding_bottom);

        int il;
        int it;
        
        int id = getId();
        // The colour palette is inset by the left padding, the other by the right padding.
        if (id == R.id.color_paletteView) {
            il = (int)getContext().getResources().getDimension(R.dimen.palette_padding_left);
        }
        else {
            il = (int)getContext().getResources().getDimension(R.dimen.palette_padding_right);
        }
        
        it = (int)getContext().getResources().getDimension(R.dimen.palette_padding_top);
        mPalette.layout( il, it, il+desiredw, it+desiredh );
    }
    
    public Palette getPalette() {
        return mPalette;
    }
}
