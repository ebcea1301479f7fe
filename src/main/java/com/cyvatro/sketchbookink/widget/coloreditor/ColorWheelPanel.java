/*
 * Hosts a square color wheel above three rows of sliders that show either the red/green/blue
 * channels or the hue/saturation/brightness channels, with four small corner buttons around the
 * wheel. All six sliders exist at once: the format button toggles which three are visible, and
 * both sets share the same row positions. Edits from the wheel or a slider pass through the inner
 * listener classes, which sync the other controls, store the color in mColor and forward it to an
 * external OnColorChangeListener as an in-progress or a final change. Callers push colors in with
 * setInitColor, updateColor or show.
 */
package com.cyvatro.sketchbookink.widget.coloreditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyvatro.sketchbookink_gen.R;

public class ColorWheelPanel extends ViewGroup {

	private int mMinWidth; // the minimum width that can be handle
	private int mMinHeight; // the minimum height that can be handle
	
	private ImageView mSwitch  = null; // switch the color selector panel
	private ImageView mColorPick = null; // color picker

	private ImageButton mColorFormat = null; // change the color formart

	private ColorWheel mColorWheel = null; // color wheel
	private ColorIndicator mColorIndicator = null; // color indicator
	private CustomColorSlider mColorR = null; // red color slider
	private CustomColorSlider mColorG = null; // green color slider
	private CustomColorSlider mColorB = null; // blue color slider
	
	private CustomColorSlider mColorH = null; // hue slider
	private CustomColorSlider mColorS = null; // saturation slider
	private CustomColorSlider mColorL = null; // luminance slider

	private ColorWheelListener mWheelListener = null; // listen to the event from wheel
	private ColorSliderListener mSliderListener = null; // listen to the event from slider
	private OnColorChangeListener mColorChangeListener = null; // notify the external caller color changing

	/**
	 * Padding is this fraction of the shorter side; the wheel may take at most mWheelRatio of the
	 * height, and each corner button is mCornerRatio of the wheel width.
	 */
	private static final float mPaddingRatio = 0.01f; // ratio of the padding
	private static final float mWheelRatio = 0.6f; // ratio of the wheel
	private static final float mCornerRatio = 0.14f ; // ratio of the corner part
	private static final float WHEEL_SLIDER_SPACE = 3.0f; // space between wheel and slider in paddings
	
	/**
	 * Starts in RGB mode; only the format button's click handler flips it.
	 */
	private boolean mCurrentColorFormatIsRGB = true;
	/**
	 * Both flags are read only in onLayout, so a change takes effect on the next layout pass; a
	 * control whose flag is false is not given bounds there.
	 */
	private boolean mColorPickerEnabled = true;
	private boolean mSwitchPanelEnabled = false;

	/**
	 * Last color set or reported; updateColor compares against it to skip redundant refreshes.
	 */
	private int mColor = Color.BLACK; // current color

	//Public interface methods
	//========================================================================================================

	public ColorWheelPanel(Context context, int color) {
		super(context);
		initialise(color);
	}

	public ColorWheelPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated instances start from black, the field's initial value.
		initialise(mColor);
	}
	
	public void enableColorPickerView (boolean enable) {
		mColorPickerEnabled = enable;
	}
	
	public void enableColorSelectorPanel (boolean enable) {
		mSwitchPanelEnabled = enable;
	}

	//initialise
	//========================================================================================================
	private boolean isHSBMode() {
		return !mCurrentColorFormatIsRGB;
	}
	
	private void initialise(int color) {
		mColorWheel = new ColorWheel(getContext());
		addView(mColorWheel);
		mColorIndicator = new ColorIndicator(getContext());
		addView(mColorIndicator);
		mSwitch = new ImageView(this.getContext());
		addView(mSwitch);
		
		mColorFormat = new ImageButton(this.getContext());
		mColorFormat.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mColorFormat.setPadding(2, 2, 2, 2);
		mColorFormat.setBackgroundColor(Color.TRANSPARENT);
		mColorFormat.setImageResource(R.drawable.color_rgb);		
		addView(mColorFormat);
		mColorFormat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggling swaps the icon to the mode just entered and reloads only the newly
				// visible slider set from the indicator's new color, because the hidden set is not
				// kept in step while hidden.
				mCurrentColorFormatIsRGB = !mCurrentColorFormatIsRGB;
				if (isHSBMode()) {
					mColorFormat.setImageResource(R.drawable.color_hsb);
				}
				else {
					mColorFormat.setImageResource(R.drawable.color_rgb);
				}
				updateSliderLayout();
			}
		});
		
		mColorPick = new ImageView(this.getContext());
		mColorPick.setImageResource(R.drawable.color_picker);
		addView(mColorPick);

		mColorR = new CustomColorSlider(getContext(), ColorSlider.ColorSliderType.kRGB_R);
		addView(mColorR);
		mColorG = new CustomColorSlider(getContext(), ColorSlider.ColorSliderType.kRGB_G);
		addView(mColorG);
		mColorB = new CustomColorSlider(getContext(), ColorSlider.ColorSliderType.kRGB_B);
		addView(mColorB);
		
		mWheelListener = new ColorWheelListener();
		this.mColorWheel.setOnColorChangeListener(mWheelListener);

		mSliderListener = new ColorSliderListener();
		mColorR.setOnColorChangeListener(mSliderListener);
		mColorG.setOnColorChangeListener(mSliderListener);
		mColorB.setOnColorChangeListener(mSliderListener);
		
		mColorH = new CustomColorSlider(getContext(), ColorSlider.ColorSliderType.kHSL_H);
		addView(mColorH);
		mColorS = new CustomColorSlider(getContext(), ColorSlider.ColorSliderType.kHSL_S);
		addView(mColorS);
		mColorL = new CustomColorSlider(getContext(), ColorSlider.ColorSliderType.kHSL_L);
		addView(mColorL);
		
		mColorH.setOnColorChangeListener(mSliderListener);
		mColorS.setOnColorChangeListener(mSliderListener);
		mColorL.setOnColorChangeListener(mSliderListener);
		
		// Minimum size comes from resources; onMeasure falls back to it when the computed size is
		// too small.
		Resources resources = getContext().getResources();
		mMinWidth = resources.getDimensionPixelSize(R.dimen.color_editor_width);
		mMinHeight = resources.getDimensionPixelSize(R.dimen.color_editor_height);
	
		// Must run after all six sliders exist, because setColor pushes the color into every one
		// of them; updateSliderLayout then shows the set for the default RGB mode.
		setInitColor(color);
		updateSliderLayout();
	}
	
	//Public interface methods
	//========================================================================================================

	public void setOnSwitchPanelListener(OnClickListener listener) {
		mSwitch.setOnClickListener(listener);
	}
	
	public void setOnColorPickerListener(OnClickListener listener) {
		mColorPick.setOnClickListener(listener);
	}

	public void setOnColorChangeListener(OnColorChangeListener listener) {
		mColorChangeListener = listener;
	}

	public void recycle () {
		// Children are detached from the group, but the fields keep their references.
		mColorWheel.recycle(); 
		mColorIndicator.recycle();
		removeAllViews();
	}

	/**
	 * Refreshes every control, both slider sets included, without notifying the external listener.
	 */
	private void setColor(int color) {
		mColor = color;
		this.mColorIndicator.setNewColor(color);
		this.mColorWheel.setColor(color);
		updateRGBSlider(color);
		updateHSBSlider(color);
	}

	public void updateColor(int color) {
		// Skips work when the color equals mColor, for example when the panel is reopened with the
		// color it last reported.
		if (mColor != color)
			setColor(color);
	}
	
	/**
	 * The indicator receives the color through its setColor here and through setNewColor inside
	 * setColor.
	 */
	public void setInitColor(int color) {
		this.mColorIndicator.setColor(color);
		setColor(color);
	}
	
	public void show(int visibility, int color) {
		setVisibility(visibility);
		// The color is applied only when showing; hiding leaves the controls untouched.
		if(visibility == View.VISIBLE) {
			updateColor(color);
		}
	}
	
	//Update methods
	//========================================================================================================
	private void updateSliderLayout() {
		// Hidden sliders use INVISIBLE rather than GONE, so they are still measured and laid out
		// in the same rows as the visible set.
		if (isHSBMode()) {
			mColorR.setVisibility(View.INVISIBLE);
			mColorG.setVisibility(View.INVISIBLE);
			mColorB.setVisibility(View.INVISIBLE);
			
			mColorH.setVisibility(View.VISIBLE);
			mColorS.setVisibility(View.VISIBLE);
			mColorL.setVisibility(View.VISIBLE);
			
			int color = mColorIndicator.getNewColor();
			updateHSBSlider(color);
		}
		else {
			mColorR.setVisibility(View.VISIBLE);
			mColorG.setVisibility(View.VISIBLE);
			mColorB.setVisibility(View.VISIBLE);
			
			mColorH.setVisibility(View.INVISIBLE);
			mColorS.setVisibility(View.INVISIBLE);
			mColorL.setVisibility(View.INVISIBLE);
			int color = mColorIndicator.getNewColor();
			updateRGBSlider(color);
		}
	}

	/**
	 * update the sliders with RGB color value
	 * @param color
	 */
	private void updateRGBSlider(int color) {
		// With the listeners detached, any progress callback raised by setColor finds no listener,
		// so code-driven updates do not re-enter colorChanging or notify the external listener;
		// the listeners are restored afterwards.
		mColorR.setOnColorChangeListener(null);		
		mColorG.setOnColorChangeListener(null);		
		mColorB.setOnColorChangeListener(null);

		mColorR.setColor(color);
		mColorG.setColor(color);
		mColorB.setColor(color);

		mColorR.setOnColorChangeListener(mSliderListener);
		mColorG.setOnColorChangeListener(mSliderListener);
		mColorB.setOnColorChangeListener(mSliderListener);
	}

	/**
	 * update the sliders with HSL color value
	 * @param color
	 */
	private void updateHSBSlider(int color) {
		mColorH.setOnColorChangeListener(null);		
		mColorS.setOnColorChangeListener(null);		
		mColorL.setOnColorChangeListener(null);

		mColorH.setColor(color);
		mColorS.setColor(color);
		mColorL.setColor(color);

		mColorH.setOnColorChangeListener(mSliderListener);
		mColorS.setOnColorChangeListener(mSliderListener);
		mColorL.setOnColorChangeListener(mSliderListener);
	}
	
	//measure layout methods
	//========================================================================================================

	/**
	 * get padding  
	 * 
	 */
	private int getPadding(int w, int h) {
		// One percent of the shorter side, truncated: 500x800 gives 5, and any side under 100
		// pixels gives 0.
		return (int)((w > h ? h : w) * mPaddingRatio);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wheel gets the panel's own specs unchanged; its measured size drives the desired
		// width and height below.
		mColorWheel.measure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		int dpadding = getPadding(w, h);
	
		int sliderw = w - dpadding*2;
		int wMode = MeasureSpec.getMode(widthMeasureSpec);

		int sliderwspec = MeasureSpec.makeMeasureSpec(sliderw, wMode);

		// Sliders get the panel width minus two paddings in the parent's mode and an unspecified
		// height, so each reports its natural row height.
		int sliderhspec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mColorR.measure(sliderwspec, sliderhspec);
		mColorG.measure(sliderwspec, sliderhspec);
		mColorB.measure(sliderwspec, sliderhspec);

		mColorH.measure(sliderwspec, sliderhspec);
		mColorS.measure(sliderwspec, sliderhspec);
		mColorL.measure(sliderwspec, sliderhspec);

		w = resolveSize(mColorWheel.getMeasuredWidth() + dpadding*2, widthMeasureSpec);
		// Desired height is the wheel plus three slider rows plus five paddings; resolveSize then
		// fits each value to its spec.
		h = resolveSize( (int)(mColorWheel.getMeasuredHeight() + mColorR.getMeasuredHeight()*3 + 5.0f*dpadding), heightMeasureSpec);


		// If either dimension is below its minimum, both are replaced, so a wide but short result
		// also takes mMinWidth.
		if (w < mMinWidth || h < mMinHeight) {
			w = mMinWidth;
			h = mMinHeight;
		}

		setMeasuredDimension(w, h);
	}

	/*
	 * Layout the six color sliders and the color wheel
	 * 
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		int dpadding = getPadding(w, h);
		
		// constraint the wheel to a square, and see the maximize dimension
		int dwheelwidth = w - dpadding*2; // available the color wheel width
		// The wheel is square, limited by the width less two paddings and by 60% of the height.
		// For 500x800: padding 5, width limit 490, height limit 480, so the wheel is 480 square at
		// left 10, top 10.
		int maxwheelsize = (int)(h*mWheelRatio); 
		if (dwheelwidth > maxwheelsize) {
			dwheelwidth = maxwheelsize;
		}
		int dwheelheight = dwheelwidth;
		// Size initialization runs only when the wheel reports it is not already set up for this
		// size.
		if (!mColorWheel.sizeinitialized(dwheelwidth, dwheelheight))
			mColorWheel.initializeSize(dwheelwidth, dwheelheight);

		int wheelL = (w - dwheelwidth) / 2;
		int wheelT = dpadding*2; // begin from the top
		int wheelR = (w + dwheelwidth) / 2;
		int wheelB = wheelT + dwheelheight;

		mColorWheel.layout(wheelL, wheelT, wheelR, wheelB);

		// Corner buttons are 14% of the wheel width, which is 67 for a 480 wheel; the top pair
		// sits at y 5 on the wheel's left and right edges.
		int dwidth = (int)(dwheelwidth*mCornerRatio);
		int dheight = dwidth;
		// when the size of the color wheel is the maximum
		// the indicator size is calculated
		int top = dpadding;
		int left = wheelL;
		if (mSwitchPanelEnabled)
			mSwitch.layout(left, top, left+dwidth, top+dheight);
		
		left = wheelR - dwidth;
		
		mColorIndicator.layout(left, top, left+dwidth, top+dheight);
		
		// color format and color picker
		
		top = dpadding + dwheelheight - dheight;
		// With the example sizes the format and picker buttons get top 418 (5 + 480 - 67), inside
		// the lower corners of the wheel's square bounds.
		left = wheelL;
		mColorFormat.layout(left, top, left+dwidth, top+dheight);
		if (mColorPickerEnabled) {
			left = wheelR - dwidth; 
			mColorPick.layout(left,  top, left + dwidth, top + dheight);
		}

		// Sliders start below the wheel height plus three paddings: in the example top is 495,
		// leaving 800 - 495 - 5 = 300, so each of the three rows is 100 high.
		top = (int)(dwheelheight + WHEEL_SLIDER_SPACE*dpadding); 

		int parth = h - top - dpadding ;

		int sliderh = parth / 3; // the three parts
		
		// Each row gets an equal third of the remaining height.
		int realsliderh = sliderh;
		int horizontalPadding = dpadding*2;	
		// Sliders are inset by two paddings on each side, giving 480 wide from x 10 for a 500-wide
		// panel.
		int sliderw = w - horizontalPadding*2;
		
		left = horizontalPadding; // the x
		
		// Each RGB slider shares its row with the HSB slider of the same index; only one of each
		// pair is visible.
		mColorR.layout(left , top, left + sliderw, top + realsliderh);
		mColorH.layout(left , top, left + sliderw, top + realsliderh);
		top += sliderh; // from the top to next line
		mColorG.layout(left, top, left + sliderw, top + realsliderh);
		mColorS.layout(left, top, left + sliderw, top + realsliderh);
		top += sliderh; // from the top to next line
		mColorB.layout(left, top, left + sliderw, top + realsliderh);
		mColorL.layout(left, top, left + sliderw, top + realsliderh);
	}

	//inner
	//========================================================================================================
	private void updateSliderColor(int color) {
		// Only the visible set is updated; the hidden set is reloaded when the format toggles.
		if (isHSBMode()) {
			mColorH.replaceColor(color);
			mColorS.replaceColor(color);
			mColorL.replaceColor(color);
		}
		else {
			mColorR.replaceColor(color);
			mColorG.replaceColor(color);
			mColorB.replaceColor(color);
		}
	}

	/**
	 * Final color: it is stored and forwarded, and the indicator is left as colorChanging last set
	 * it.
	 */
	private void colorChanged(int color) {
		mColor = color;
		if (mColorChangeListener != null) {
			mColorChangeListener.onColorChanged(color);
		}
	}

	/**
	 * In-progress color: updateSliderLayout reads the indicator's new color when the format is
	 * toggled, so this keeps the hidden set's source current.
	 */
	private void colorChanging(int color) {
		mColorIndicator.setNewColor(color);
		mColor = color;
		if (mColorChangeListener != null) {
			mColorChangeListener.onColorChanging(color);
		}
	}

	/**
	 * Wheel edits refresh the visible sliders with their listeners detached, then record and
	 * forward the color.
	 */
	class ColorWheelListener implements OnColorChangeListener {

		@Override
		public void onColorChanging(int color) {
			if (isHSBMode()) {
				updateHSBSlider(color);
			}
			else {
				updateRGBSlider(color);
			}
			colorChanging(color);
		}

		@Override
		public void onColorChanged(int color) {
			colorChanged(color);
		}
	}

	/**
	 * Slider edits push the color to the visible sliders and to the wheel, then record and forward
	 * it; the wheel is set directly rather than through setColor, so the sliders are not reset
	 * mid-drag.
	 */
	class ColorSliderListener implements OnColorChangeListener {
		@Override
		public void onColorChanging(int color) {
			updateSliderColor(color);
			ColorWheelPanel.this.mColorWheel.setColor(color);
			colorChanging(color);
		}

		@Override
		public void onColorChanged(int color) {
			colorChanged(color);
		}
	}
}
