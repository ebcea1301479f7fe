/*
 * Stacks two brush palettes in one panel: a standard palette and a secondary palette with its own
 * background image. The secondary palette either sits on top, with the standard palette
 * overlapping it from below, or is shifted left out of view while the standard palette fills the
 * panel. Whether it shows is read from shared preferences at construction, and showSBrushPalette
 * turns it on, optionally with an animation. During that animation, onLayout turns the left
 * margins and heights written by the animations into child positions frame by frame.
 */
package com.cyvatro.sketchbookink.brush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.animation.DropDownAnimation;
import com.cyvatro.sketchbookink.animation.SlideAnimation;
import com.cyvatro.sketchbookink.widget.Palette;
import com.cyvatro.sketchbookink_gen.R;

public class BrushPaletteView extends ViewGroup {

	private Palette mSPenPalette = null;
	private Palette mStandardPalette = null;
	private ImageView mSPenPaletteBkground = null;
	
	/**
	 * Written only while the secondary palette is hidden; it holds the inner height given to the
	 * standard palette.
	 */
	private int mStandardPaletteH = -1;
	/**
	 * Target height for the drop-down animation, recomputed on every layout: the inner height less
	 * the secondary palette's height plus the overlap.
	 */
	private int mStandardPaletteHeightWithSPenPalette = 0;
	/**
	 * Horizontal shift applied to the secondary palette and its background: 0 when shown,
	 * otherwise minus the panel width less 2.
	 */
	private int mSPenHideOffset = 0;
	
	private boolean mShowSPenPalette = false;
	/**
	 * True while the reveal animation runs; measuring then skips the children, and layout derives
	 * positions from the animated margins.
	 */
	private boolean mInAnimation     = false;
	/**
	 * Set by the first layout, so an animated reveal only starts once the offsets and target
	 * height have been computed.
	 */
	private boolean mPaletteHasSetup = false;
	
	public BrushPaletteView(Context context) {
		super(context);
		initialize(context);
	}

	public BrushPaletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public BrushPaletteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
		
	/**
	 * Children are added as standard palette, background, then secondary palette, so the secondary
	 * palette draws over its background and both draw over the standard palette where they
	 * overlap.
	 */
	protected void initialize(Context context) {
		setBackgroundResource(R.drawable.palette_left); 
		
		mStandardPalette = new Palette(getContext());
		mStandardPalette.setId(R.id.brush_palette);
		
		addView(mStandardPalette);
		
		mSPenPaletteBkground = new ImageView(getContext());
		mSPenPaletteBkground.setScaleType(ImageView.ScaleType.FIT_XY);
		mSPenPaletteBkground.setImageResource(R.drawable.brush_spen_palette);		
		
		addView(mSPenPaletteBkground);				
		
		mSPenPalette = new Palette(getContext());		
		mSPenPalette.setId(R.id.secondary_brush_palette);
		
		addView(mSPenPalette);
		
		SharedPreferences sharedPrefs = getContext().getSharedPreferences("com.cyvatro.sketchbookink", Context.MODE_PRIVATE);
		mShowSPenPalette = sharedPrefs.getBoolean("com.cyvatro.sketchbookink.showSPenPalette", false);
	}
		
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Height is the smallest of the offered size, palette_height and 70% of the screen; with
		// an offer of 900, a dimension of 800 and a 1000-pixel screen it is 700.
		int desth = MeasureSpec.getSize(heightMeasureSpec);
		int screenHeight = MainActivity.InkMainActivity().getWindowManager().getDefaultDisplay().getHeight();
		int maxHeight = (int)(screenHeight * 0.7);
		
		int desiredw = (int) getContext().getResources().getDimension(R.dimen.palette_width);
		int desiredh = (int) getContext().getResources().getDimension(R.dimen.palette_height);		
		desiredh = desth < desiredh ? desth : desiredh;
		desiredh = maxHeight < desiredh ? maxHeight : desiredh;
				
		setMeasuredDimension(desiredw, desiredh);
		
		getLayoutParams().width = desiredw;
		getLayoutParams().height = desiredh;
		
		int spenPaletteHeight = (int) getContext().getResources().getDimension(R.dimen.palette_spen_session_height);
		int spenOverlapHeight = (int) getContext().getResources().getDimension(R.dimen.palette_spen_session_overlap_height);
		
		// While animating, children keep their last measured sizes so the animations can drive
		// their geometry.
		if (!mInAnimation) {
			if (mShowSPenPalette) {			
					mSPenPalette.measure(widthMeasureSpec, spenPaletteHeight);
					mSPenPaletteBkground.measure(desiredw, spenPaletteHeight);
					RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(desiredw,spenPaletteHeight);				
					mSPenPaletteBkground.setLayoutParams(lParam); 
										
					// When shown, the standard palette is measured shorter by the secondary
					// palette's height less the overlap, matching where onLayout places it.
					mStandardPalette.measure(widthMeasureSpec, heightMeasureSpec - spenPaletteHeight + spenOverlapHeight);
			}
			else {
				mSPenPalette.measure(widthMeasureSpec, spenPaletteHeight);
				mSPenPaletteBkground.measure(desiredw, spenPaletteHeight);
				RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(desiredw,spenPaletteHeight);				
				mSPenPaletteBkground.setLayoutParams(lParam); 
				mStandardPalette.measure(widthMeasureSpec, heightMeasureSpec);
			}
		}		
	} 

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		int desiredw = r-l;
		int desiredh = b-t;
		// Children are positioned relative to this view's own origin.
		l = 0;
		t = 0;
		
		int spenPaletteHeight = (int) getContext().getResources().getDimension(R.dimen.palette_spen_session_height);
		int spenOverlapHeight = (int) getContext().getResources().getDimension(R.dimen.palette_spen_session_overlap_height);
		
		// With a 120-pixel-wide panel the hidden offset is -118; mShowSPenPalette stays false
		// until the reveal ends, so during the animation this keeps its hidden value.
		mSPenHideOffset = mShowSPenPalette ? 0 : (-1)*(desiredw-2);
						
		// SlideAnimation moves the margin from 0 to mSPenHideOffset, so subtracting it from the
		// offset slides the background from -118 to 0; halfway, the margin is -59 and the left
		// edge is -59.
		if(mInAnimation) {
			RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) mSPenPaletteBkground.getLayoutParams();
			
			int offsetX = lparams.leftMargin;
			
			int spenLeft = l + mSPenHideOffset - offsetX;
			int spenRight = l + desiredw-2 + mSPenHideOffset - offsetX;
			
			lparams.leftMargin = 0;
			
			// The background reaches the top padding plus the secondary palette's height, covering
			// the padding above that palette.
			mSPenPaletteBkground.layout(spenLeft, t, spenRight, t + (int) getContext().getResources().getDimension(R.dimen.palette_padding_top) + spenPaletteHeight);			
		}
		else mSPenPaletteBkground.layout(l + mSPenHideOffset, t, l + desiredw-2 + mSPenHideOffset, t + (int) getContext().getResources().getDimension(R.dimen.palette_padding_top) + spenPaletteHeight);
		
		//must remove padding.
		desiredw -= (int) getContext().getResources().getDimension(R.dimen.palette_padding_left);
		desiredw -= (int) getContext().getResources().getDimension(R.dimen.palette_padding_right);
		
		desiredh -= (int) getContext().getResources().getDimension(R.dimen.palette_padding_top);
		desiredh -= (int) getContext().getResources().getDimension(R.dimen.palette_padding_bottom);
		
		l += (int) getContext().getResources().getDimension(R.dimen.palette_padding_right);
		t += (int) getContext().getResources().getDimension(R.dimen.palette_padding_top);
		r = l + desiredw;
		b = t + desiredh;
		
		// With an inner top of 0, bottom of 600, a 150 secondary height and a 20 overlap, this
		// target height is 470.
		mStandardPaletteHeightWithSPenPalette = (b - (t + spenPaletteHeight - spenOverlapHeight));
		
		if (mInAnimation) {
			RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) mSPenPalette.getLayoutParams();			
			
			int spenLeft = l + mSPenHideOffset - lparams.leftMargin;
			int spenRight = r + mSPenHideOffset - lparams.leftMargin;
			
			lparams.leftMargin = 0;
			 
			mSPenPalette.layout(spenLeft, t, spenRight, t + spenPaletteHeight);
			
			// The standard palette stays bottom-aligned at its layout-params height, so a change
			// to that height moves only its top edge.
			int hh = mStandardPalette.getLayoutParams().height;
									
			mStandardPalette.layout(l, b - hh , r, b);
		} else {		
			if (mShowSPenPalette) {
				mSPenPalette.layout(l, t, r, t + spenPaletteHeight);			
						
				mStandardPalette.layout(l, t + spenPaletteHeight - spenOverlapHeight, r, b);
			}
			else {
				int spenLeft = l + mSPenHideOffset;
				int spenRight = r + mSPenHideOffset;
				mSPenPalette.layout(spenLeft, t, spenRight, t + spenPaletteHeight);
				
				// The full inner height goes into the layout params so the standard palette starts
				// at full height before any drop-down.
				mStandardPaletteH = b - t;
				mStandardPalette.getLayoutParams().height = mStandardPaletteH;
				mStandardPalette.layout(l, t, r, b);
			}
		}
				
		mPaletteHasSetup = true;
	}
	
	/**
	 * Both palettes must already have BrushPaletteAdapter adapters set, or the casts or calls
	 * fail.
	 */
	public void updateBrush()
	{
		BrushPaletteAdapter bpa_standard = (BrushPaletteAdapter)mStandardPalette.getAdapter();
		bpa_standard.notifyDataSetChanged();
		
		BrushPaletteAdapter bpa_secondary = (BrushPaletteAdapter)mSPenPalette.getAdapter();		
		bpa_secondary.notifyDataSetChanged();		
	}
	
	public void updateBrushPaletteView()
	{
		requestLayout();
		updateBrush();
	}
	
	/**
	 * Does nothing if the secondary palette already shows, unless forced. Without animation, or
	 * before the first layout, it only sets the flag and refreshes the adapters.
	 */
	public void showSBrushPalette(boolean animate, boolean force) { 			
		if (!mShowSPenPalette || force) {
			if (animate && mPaletteHasSetup) {
				final AnimationSet animateSet = new AnimationSet(true);
				
				// The drop-down lasts 500 ms and the slides 750 ms, so the standard palette
				// reaches its target height before the slides finish.
				DropDownAnimation dropDownAnimate = new DropDownAnimation(mStandardPalette, mStandardPaletteHeightWithSPenPalette);
				dropDownAnimate.setDuration(500);
				animateSet.addAnimation(dropDownAnimate);
			
				// The background and the palette get the same delta and duration, so they move
				// together.
				SlideAnimation bkgdSlideAnimate = new SlideAnimation(mSPenPaletteBkground, mSPenHideOffset);
				bkgdSlideAnimate.setDuration(750);
				animateSet.addAnimation(bkgdSlideAnimate);			
																		
				SlideAnimation slideAnimate = new SlideAnimation(mSPenPalette, mSPenHideOffset);
				slideAnimate.setDuration(750);
				animateSet.addAnimation(slideAnimate);			
				
				animateSet.setInterpolator(new DecelerateInterpolator());
				
				animateSet.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						mInAnimation = true;				
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The layout requested here runs after this handler returns, by which time
						// the flag is true and the children take the shown arrangement.
						updateBrushPaletteView();
						mInAnimation = false;
						mShowSPenPalette = true;						
					}
				});
				
				startAnimation(animateSet);					
			} else 
			{
				mShowSPenPalette = true;
				updateBrush();
			}
		}								
	}
	
}
