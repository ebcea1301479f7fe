/*
 * Builds one labelled slider row from left to right: a title letter, a ColorSlider and a text box
 * showing the slider's progress. Any progress change, whether from the user or from code, updates
 * the value text and reports the slider's color to the registered listener as an in-progress
 * change; lifting a touch reports it as final. The owner swaps or clears that listener with
 * setOnColorChangeListener.
 */
package com.cyvatro.sketchbookink.widget.coloreditor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class CustomColorSlider extends ViewGroup {
	/**
	 * Title and value each take 20% of the width, and the slider gets the rest.
	 */
	private static final float TITLE_WEIGHT = 0.2f;
	private static final float VALUE_WEIGHT = 0.2f;

	private OnColorChangeListener mOnColorChangeListener = null;

	private TextView mTitle = null;
	private TextView mValue = null;
	private ColorSlider mSlider = null;

	public CustomColorSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated instances default to the hue type.
		initialize(ColorSlider.ColorSliderType.kHSL_H);
	}

	public CustomColorSlider(Context context, ColorSlider.ColorSliderType type) {
		super(context);
		initialize(type);
	}
	
	private void initialize(ColorSlider.ColorSliderType type) {
		mTitle = new TextView(getContext());
		mTitle.setTextColor(Color.WHITE);
		mTitle.setGravity(Gravity.CENTER);

		mValue = new TextView(getContext());
		mValue.setTextColor(Color.WHITE);
		mValue.setGravity(Gravity.CENTER);

		mSlider = new ColorSlider(this.getContext(), type);

		mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Notification that the progress level has changed. Clients can use
			// the fromUser parameter to distinguish user-initiated changes from
			// those that occurred programmatically.

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is ignored, so code-driven progress changes also reach the listener
				// unless it has been cleared.
				setValue(progress);
				if (mOnColorChangeListener != null) {
					mOnColorChangeListener.onColorChanging(mSlider.getColor());
				}
			}
			
			// Notification that the user has started a touch gesture. Clients
			// may want to use this to disable
			// advancing the seekbar.

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Notification that the user has finished a touch gesture. Clients
			// may want to use this to re-enable
			// advancing the seekbar.

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The final color is reported once per touch gesture, when the finger lifts.
				if (mOnColorChangeListener != null) {
					mOnColorChangeListener.onColorChanged(mSlider.getColor());
				}
			}
		});

		addView(mTitle);
		addView(mSlider);
		addView(mValue);
		
		switch (type) {
		case kRGB_R:
			mTitle.setText("R");
			break;		
		case kRGB_G:
			mTitle.setText("G");
			break;
		case kRGB_B:
			mTitle.setText("B");
			break;
		case kHSL_H:
			mTitle.setText("H");
			break;
		case kHSL_S:
			mTitle.setText("S");
			break;
		case kHSL_L:
			mTitle.setText("B");
			break;
		default:
			break;
		}
	}

	/**
	 * Measure the three parts of the ViewGroup: One title text
	 * One seeker bar One value text box
	 * 
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);

		// For a width of 480 the title and value get 96 each and the slider 288, all as exact
		// widths.
		int titleWidth = (int) (width * TITLE_WEIGHT);
		int valueWidth = (int) (width * VALUE_WEIGHT);
		int sliderWidth = width - titleWidth - valueWidth;

		int titlewspec = MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY);
		int sliderspec = MeasureSpec.makeMeasureSpec(sliderWidth, MeasureSpec.EXACTLY);
		int textvaluespec = MeasureSpec.makeMeasureSpec(valueWidth, MeasureSpec.EXACTLY);

		// measure
		mTitle.measure(titlewspec, heightMeasureSpec);
		// The parent's height spec passes through unchanged; the row height is the tallest of the
		// three children.
		mSlider.measure(sliderspec, heightMeasureSpec);
		mValue.measure(textvaluespec, heightMeasureSpec);

		int finalw = mTitle.getMeasuredWidth() + mSlider.getMeasuredWidth() + mValue.getMeasuredWidth();
		int finalh = mSlider.getMeasuredHeight();
		int h = mTitle.getMeasuredHeight();
		if (finalh < h) {
			finalh = h;
		}
		h = mValue.getMeasuredHeight();
		if (finalh < h) {
			finalh = h;
		}

		setMeasuredDimension(finalw, finalh);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		int titleLeft = 0;
		int sliderLeft = (int) (titleLeft + width * TITLE_WEIGHT);
		// Boundaries are recomputed from the laid-out width with the same truncation as onMeasure,
		// and the value box takes everything from valueLeft to the right edge.
		int valueLeft = width - (int) (width * VALUE_WEIGHT);

		// layout the three parts in the center

		// title
		int titleh = mTitle.getMeasuredHeight();
		// Each child is centered vertically; a child taller than the row gets a negative top and
		// overhangs equally above and below.
		int titletop = (height - titleh) / 2;

		// value
		int valueh = mValue.getMeasuredHeight();
		int valuetop = (height - valueh) / 2;

		// slider
		int sliderh = mSlider.getMeasuredHeight();
		int slidertop = (height - sliderh) / 2;

		// layout the three parts
		mTitle.layout(titleLeft, titletop, sliderLeft, titletop + titleh);
		mSlider.layout(sliderLeft, slidertop, valueLeft, slidertop + sliderh);
		mValue.layout(valueLeft, valuetop, width, valuetop + valueh);
	}

	private void setValue(int progress) {
		String text = Integer.toString(progress);
		mValue.setText(text);
	}

	public void setProgress(int progress) {
		// The label is also set directly, so it stays in step even when no progress callback
		// fires.
		mSlider.setProgress(progress);
		setValue(progress);
	}
	
	public int getProgress() {
		return mSlider.getProgress();
	}
	
	public void replaceColor(int color) {
		mSlider.replaceColor(color);
	}
	
	public void setColor(int color) {
		// The label shows whatever progress the slider holds after taking the color.
		mSlider.setColor(color);
		int progress = mSlider.getProgress();
		setValue(progress);
	}
	
	public int getColor() {
		return mSlider.getColor();
	}

	/**
	 * Passing null silences both callbacks; the panel does this while it updates sliders in code.
	 */
	public void setOnColorChangeListener(OnColorChangeListener listener) {
		mOnColorChangeListener = listener;
	}
}
