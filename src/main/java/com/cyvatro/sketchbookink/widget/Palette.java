/*
 * List view used for palette items. It drops dividers, selection highlight, scroll bar and cache
 * colour so items draw straight on the background, and it is fixed to one item's width. A scroll
 * listener keeps an idle flag so callers can ask isScrolling.
 */
package com.cyvatro.sketchbookink.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvatro.sketchbookink_gen.R;

public class Palette extends ListView {
	
    /**
     * True in the idle state and before any scrolling; every non-idle state, including fling,
     * clears it.
     */
    private boolean mScrollIsIdle = true;
    
    public Palette( Context context ) {
        super(context);
        init(context);
    }
    
    public Palette( Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init( Context context ) {
        setCacheColorHint(Color.TRANSPARENT);
        setDividerHeight(0);
        setDivider(null);
        setSelector(android.R.color.transparent);
        setVerticalScrollBarEnabled(false);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch( scrollState ) {
                case SCROLL_STATE_IDLE:
                {
                    mScrollIsIdle = true;
                }
                    break;
                default:
                {
                    mScrollIsIdle = false;
                }
                    break;
                }
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
    
    /**
     * Pixel sizes from the palette item dimensions, for adapters to give each row the same fixed
     * size.
     */
    public AbsListView.LayoutParams getItemLayoutParams() {
        int w = getResources().getDimensionPixelSize(R.dimen.palette_item_width);
        int h = getResources().getDimensionPixelSize(R.dimen.palette_item_height);
        AbsListView.LayoutParams lParam = new AbsListView.LayoutParams( w,h );        
    	return lParam;
    }

    @SuppressWarnings("unused")
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int destw;
        int desth;
        
        destw = (int)getContext().getResources().getDimension(R.dimen.palette_item_width);
        
        // Height is the offered height less top and bottom padding: 800 offered with 20 and 30
        // padding gives 750.
        desth = MeasureSpec.getSize( heightMeasureSpec );
        desth -= (int)getContext().getResources().getDimension(R.dimen.palette_padding_top);
        desth -= (int)getContext().getResources().getDimension(R.dimen.palette_padding_bottom);
        
        setMeasuredDimension( destw, desth );
        
        // Every measure pass also replaces the view's layout params with RelativeLayout ones of
        // the measured size. super is not called, so rows are not measured here.
        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
                destw, 
                desth
        );        
        setLayoutParams(lParam);
        return;
    }

    public boolean isScrolling() {
        return !mScrollIsIdle;
    }
}
