/*
 * A SeekBar that edits one channel of a color: red, green or blue, or HSL hue, saturation or
 * lightness. Its track is painted as a gradient across that channel's range. m_colors holds the
 * gradient stops, and updateColorRange rewrites their colors from m_color whenever the color
 * changes. setColor turns a color into a slider position through colorPosition and sets the
 * progress. Touches go the other way: x becomes a position, the position becomes a color through
 * getColorAtPosition, and that color is passed to setColor. updateBackground rebuilds the track
 * shader using the width taken in onLayout.
 */
package com.cyvatro.sketchbookink.widget.coloreditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.cyvatro.sketchbookink.util.ColorUtil;
import com.cyvatro.sketchbookink_gen.R;

import java.util.ArrayList;

public class ColorSlider extends SeekBar {
	/**
	 * The type picks the slider maximum in resetMax and the channel read by colorPosition,
	 * updateColorRange and interpolateColor.
	 */
	public enum ColorSliderType{
		kRGB_R,kRGB_G,kRGB_B,kHSL_H,kHSL_S,kHSL_L
	}
	 
	/**
	 * One gradient stop: a normalized position from 0 to 1 and the packed color at that position.
	 */
	private class ColorInfo{
		double m_position;
		int 	 m_color;
	}
	
	private ColorSliderType m_componentType = ColorSliderType.kRGB_R;
	private int m_color = 0;
	/**
	 * Stops ordered by position. setColorRange creates exactly two, at 0 and 1, and the other
	 * methods read the first and last.
	 */
	private ArrayList<ColorInfo> m_colors;
	
	private final double eStart = 0.0;
	private final double eEnd   = 1.0;
	/**
	 * Hue is measured in degrees. This value also serves as the hue slider's maximum and as the
	 * scale factor in interpolateColor.
	 */
	private final float  kHueMaxValue = 360;
	/**
	 * Set on a down event and cleared on an up event. Move events are ignored while it is false.
	 */
	private boolean m_isPressed = false;
	/**
	 * The view width from the last onLayout, used as the gradient's end x. It stays 0 until the
	 * first layout.
	 */
	private int mSliderWidth = 0;
	/**
	 * Always a ShapeDrawable, because updateBackground casts it back to one to reach its paint.
	 */
	private Drawable mBackground;
	
	public ColorSlider(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initialize(m_componentType);
	}
	
	public ColorSlider(Context context, ColorSliderType type) {
		super(context);
		initialize(type);
	}
	
	/**
	 * Unlike setColor, the progress is left alone, so the thumb stays where it is. Only the stops
	 * and the track gradient follow the new color.
	 */
	public void replaceColor(int color){
		if (m_color != color ){
			m_color = color;
			updateColorRange();
			updateBackground();
			invalidate();
		}
	}
	
	/**
	 * Does nothing when the color is unchanged. Color.BLACK has a non-zero alpha, so it differs
	 * from the initial 0 and the call made in initialize runs fully.
	 */
	public void setColor(int color){
		if (color != m_color ){
			m_color = color;
			updateColorRange();
			double curPos = colorPosition(m_color);
			double startPos = 0;
			double endPos = 0;
			if( m_colors.size()>1 ){
				startPos = m_colors.get(0).m_position;
				endPos = m_colors.get(m_colors.size() - 1).m_position;
			}
			// Equal end positions, or fewer than two stops, would divide by zero, so the progress
			// is set to 0.
			if (Double.compare(startPos, endPos) ==0 ){
				this.setProgress(0);
			}else{
				// Example: on a red slider with maximum 255 and stops at red 0 and 255, red 128
				// gives position 128/255, about 0.502, and the progress becomes round(0.502 * 255)
				// = 128.
				this.setProgress( (int)Math.round((curPos - startPos) / (endPos - startPos) * this.getMax()));
			}
			updateBackground();
			invalidate();
		}
	}
	
	public int getColor(){
		return m_color;
	}
	
	public ColorSliderType colorSliderType(){
		return m_componentType;
	}
	
	private void setColorSliderType(ColorSliderType type){
		m_componentType = type;
		resetMax();
	}
	
	/**
	 * Matches the maximum to the channel's own scale, so the progress equals the channel value
	 * when the stops span the full range.
	 */
	private void resetMax(){
		switch (m_componentType) {
		case kHSL_H:
			setMax((int)kHueMaxValue);
			break;
		case kHSL_S:
		case kHSL_L:
			setMax(100);
			break;
		case kRGB_R:
		case kRGB_G:
		case kRGB_B:
			setMax(255);
			break;
		default:
			assert false;
			break;
		}
	}
	
	// Maps a color to its normalized position (0 to 1) along the slider.
	private double colorPosition(int color){
		// Walks consecutive stop pairs and takes the first pair whose channel values bracket the
		// color's value, in either direction. It then interpolates linearly between the two stops'
		// positions. Example: green stops 0 at 0 and 255 at 1, with green 51, give 51/255 = 0.2.
		switch (m_componentType) {
		case kRGB_R:
		{
			// do linear interpolation between 2 color
			int r = Color.red(color);
			int r1 = 0;
			int r2 = 0;
			double p1 = 0.0;
			double p2 = 0.0;
			boolean bFound = false;
			for (int i = 0; i < m_colors.size() - 1; i++)
			{
				r1 = Color.red(m_colors.get(i).m_color);
				r2 = Color.red(m_colors.get(i + 1).m_color);
				
				// in forward link or a backward link
				if ( (r >= r1 && r <= r2 ) || (r >= r2 && r <= r1) )
				{
					p1 = m_colors.get(i).m_position;
					p2 = m_colors.get(i + 1).m_position;
					bFound = true;
					break;
				}
			}
			if (bFound)
			{
				// if meet vertical line, return its position
				if (r1 == r2) return p1;
				double pos = (r - r1) / (double)(r2 - r1) * (p2 - p1) + p1;
				return pos;
			}
			break;
		}
		case kRGB_G:
		{
			int g = Color.green(color);
			int g1 = 0;
			int g2 = 0;
			double p1 = 0.0;
			double p2 = 0.0;
			boolean bFound = false;
			for (int i = 0; i < m_colors.size() - 1; i++)
			{
				g1 = Color.green(m_colors.get(i).m_color);
				g2 = Color.green(m_colors.get(i + 1).m_color);
				
				// in forward link or a backward link
				if ( (g >= g1 && g <= g2 ) || (g >= g2 && g <= g1) )
				{
					p1 = m_colors.get(i).m_position;
					p2 = m_colors.get(i + 1).m_position;
					bFound = true;
					break;
				}
			}
			if (bFound)
			{
				// if meet vertical line, return its position
				if (g1 == g2) return p1;
				double pos = (g - g1) / (double)(g2 - g1) * (p2 - p1) + p1;
				return pos;
			}
			break;
		}
		case kRGB_B:
		{
			int b = Color.blue(color);
			int b1 = 0;
			int b2 = 0;
			double p1 = 0.0;
			double p2 = 0.0;
			boolean bFound = false;
			for (int i = 0; i < m_colors.size() - 1; i++)
			{
				b1 = Color.blue(m_colors.get(i).m_color);
				b2 = Color.blue(m_colors.get(i + 1).m_color);
				
				// in forward link or a backward link
				if ( (b >= b1 && b <= b2 ) || (b >= b2 && b <= b1) )
				{
					p1 = m_colors.get(i).m_position;
					p2 = m_colors.get(i + 1).m_position;
					bFound = true;
					break;
				}
			}
			if (bFound)
			{
				// if meet vertical line, return its position
				if (b1 == b2) return p1;
				double pos = (b - b1) / (double)(b2 - b1) * (p2 - p1) + p1;
				return pos;
			}
			break;
		}
		case kHSL_H:
		{
			// compute color H
			float[] hsl = new float[]{0,0,0};
			ColorUtil.RGBToHSL(Color.red(color), Color.green(color), Color.blue(color), hsl);
			// Hue 0 and hue 360 map straight to the two ends without searching the stops.
			if (Float.compare(hsl[0], 0) == 0)
				return 0;
			if (Float.compare(hsl[0], kHueMaxValue) == 0)
				return 1;

			for (int i = 0; i < m_colors.size() - 1; i++)
			{
				float[] hsl1 = new float[]{0,0,0};
				int startColor = m_colors.get(i).m_color;
				ColorUtil.RGBToHSL(Color.red(startColor), Color.green(startColor), Color.blue(startColor), hsl1);
				// A negative start hue is raised to 0 before the bracket test.
				if ( hsl1[0] < 0 )
					hsl1[0] = 0;
				float[] hsl2 = new float[]{0,0,0};
				int endColor = m_colors.get(i + 1).m_color;
				ColorUtil.RGBToHSL(Color.red(endColor), Color.green(endColor), Color.blue(endColor), hsl2);
				// in forward link or a backward link
				if ( (hsl[0] >= hsl1[0] && hsl[0] <= hsl2[0]) || ( hsl[0] >= hsl2[0]&& hsl[0] <= hsl1[0] ) )
				{
					double p1 = m_colors.get(i).m_position;
					double p2 = m_colors.get(i + 1).m_position;
					// A pair with equal hues is skipped rather than returned. With only two stops
					// the loop then ends, and the fallback below is used.
					if (Float.compare(hsl1[0], hsl2[0]) == 0)
					{
						continue;
					}
					else
					{
						double pos = p1 + (hsl[0] - hsl1[0]) / (hsl2[0] - hsl1[0]) * (p2 - p1);
						return pos;
					}
				}
			}	
			break;
		}
		case kHSL_S:
		{
			// compute S color
			float[] hsl = new float[]{0,0,0};
			ColorUtil.RGBToHSL(Color.red(color), Color.green(color), Color.blue(color), hsl);
			// Full saturation, 100, maps straight to the end of the slider.
			if (Float.compare(hsl[1], 100) == 0)
				return 1;
			for (int i = 0; i < m_colors.size() - 1; i++)
			{
				float[] hsl1 = new float[]{0,0,0};
				int startColor = m_colors.get(i).m_color;
				ColorUtil.RGBToHSL(Color.red(startColor), Color.green(startColor), Color.blue(startColor), hsl1);
				float[] hsl2 = new float[]{0,0,0};
				int endColor = m_colors.get(i + 1).m_color;
				ColorUtil.RGBToHSL(Color.red(endColor), Color.green(endColor), Color.blue(endColor), hsl2);
				// in forward link or a backward link
				if ( (hsl[1] >= hsl1[1] && hsl[1] <= hsl2[1]) || ( hsl[1] >= hsl2[1]&& hsl[1] <= hsl1[1] ) )
				{
					double p1 = m_colors.get(i).m_position;
					double p2 = m_colors.get(i + 1).m_position;
					if (Float.compare(hsl1[1], hsl2[1]) == 0)
					{
						continue;
					}
					else
					{
						double pos = p1 + (hsl[1] - hsl1[1]) / (hsl2[1] - hsl1[1]) * (p2 - p1);
						return pos;
					}
				}
			}	
			break;
		}
		case kHSL_L:
		{
			// compute L color
			float[] hsl = new float[]{0,0,0};
			ColorUtil.RGBToHSL(Color.red(color), Color.green(color), Color.blue(color), hsl);
			for (int i = 0; i < m_colors.size() - 1; i++)
			{
				float[] hsl1 = new float[]{0,0,0};
				int startColor = m_colors.get(i).m_color;
				ColorUtil.RGBToHSL(Color.red(startColor), Color.green(startColor), Color.blue(startColor), hsl1);
				float[] hsl2 = new float[]{0,0,0};
				int endColor = m_colors.get(i + 1).m_color;
				ColorUtil.RGBToHSL(Color.red(endColor), Color.green(endColor), Color.blue(endColor), hsl2);

				// in forward link or a backward link
				if ( (hsl[2] >= hsl1[2] && hsl[2] <= hsl2[2]) || ( hsl[2] >= hsl2[2]&& hsl[2] <= hsl1[2] ) )
				{
					double p1 = m_colors.get(i).m_position;
					double p2 = m_colors.get(i + 1).m_position;
					if (Float.compare(hsl1[2], hsl2[2]) == 0)
					{
						continue;
					}
					else
					{
						double pos = p1 + (hsl[2] - hsl1[2]) / (hsl2[2] - hsl1[2]) * (p2 - p1);
						return pos;
					}
				}
			}
			break;
		}
		default:
			assert false;
			break;
		}

		// No pair of stops brackets the color, so the slider keeps its current position.
		double pos = (double)getProgress() / getMax();
		if (pos < 0) pos = 0;
		if (pos > 1) pos = 1;
		return pos;
	}
	
	/**
	 * Keeps every channel of m_color except this slider's own, and sets that one to its minimum in
	 * the first stop and its maximum in the last. Example: color (10,20,30) on a green slider
	 * gives stops (10,0,30) and (10,255,30). The hue range ends at 359, not 360.
	 */
	private void updateColorRange(){
		int r = ColorUtil.red(m_color);
		int g = ColorUtil.green(m_color);
		int b = ColorUtil.blue(m_color);
		float [] hsl = new float[]{0,0,0};
		ColorUtil.RGBToHSL(r, g, b, hsl);
		float h = hsl[0];
		float s = hsl[1];
		float l = hsl[2];
		
		int	startColor = 0;
		int endColor = 0;
		switch (colorSliderType()) {
		case kRGB_R:
			startColor = ColorUtil.rgb(0, g, b);
			endColor   = ColorUtil.rgb(255, g, b);
			break;
		case kRGB_G:
			startColor = ColorUtil.rgb(r, 0, b);
			endColor   = ColorUtil.rgb(r, 255, b);
			break;	
		case kRGB_B:
			startColor = ColorUtil.rgb(r, g, 0);
			endColor   = ColorUtil.rgb(r, g, 255);
			break;
		case kHSL_H:
		{
			float[]  color1 = new float[]{0,s,l};
			float[] color2 = new float[]{359,s,l};
			startColor = ColorUtil.HSLToColor(color1);
			endColor = ColorUtil.HSLToColor(color2);
			break;
		}	
		case kHSL_S:
		{
			float[]  color1 = new float[]{h,0,l};
			float[] color2 = new float[]{h,100,l};
			startColor = ColorUtil.HSLToColor(color1);
			endColor = ColorUtil.HSLToColor(color2);
			break;
		}
		case kHSL_L:
		{
			float[] color1 = new float[]{h,s,0};
			float[] color2 = new float[]{h,s,100};
			startColor = ColorUtil.HSLToColor(color1);
			endColor = ColorUtil.HSLToColor(color2);
			break;
		}
		}
		
		m_colors.get(0).m_color = startColor;
		m_colors.get(m_colors.size()-1).m_color = endColor;
	}
	
	/**
	 * Handles its own press state first, then passes the event to SeekBar so its tracking still
	 * runs. It returns true, so every event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(event);
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(event);
			break;
		case MotionEvent.ACTION_UP:
			touch_up(event);
			break;
		}
		super.onTouchEvent(event);
		return true;
	}
	
	/**
	 * A press jumps straight to the color under the finger, even without any movement.
	 */
	private void touch_start(MotionEvent event){
		m_isPressed = true;
		double position = getPositionFromEvent(event);
		int newColor = getColorAtPosition(position);
		if (newColor !=getColor())
			setColor(newColor);
	}
	
	private void touch_move(MotionEvent event){
		if( m_isPressed){
			double position = getPositionFromEvent(event);
			int newColor = getColorAtPosition(position);
			
			if (newColor != getColor())
				setColor(newColor);
		}
	}
	
	private void touch_up(MotionEvent event){
		m_isPressed = false;
	}
	
	/**
	 * Example: x = 150 on a 300-pixel-wide view gives 0.5. Touches outside the view are clamped to
	 * 0 or 1.
	 */
	private double getPositionFromEvent(MotionEvent event){
		double position = (double)event.getX()/(double)getWidth();
		if (position < 0)
			position = 0;
		if (position > 1)
			position = 1;
		return position;
	}
	
	/**
	 * The exact ends return the stop colors as they are. An interior position is interpolated only
	 * when it lies before the second stop's position, which with stops at 0 and 1 covers every
	 * interior value. Any other position returns 0.
	 */
	private int getColorAtPosition(double position){
		int color = 0;
		//truncate position to 0-1
		if (position<0)
			position = 0;
		if (position>1)
			position = 1;
			
		if( Double.compare(0, position)==0)
		{
			color = getStartColor();
		}
		else if( Double.compare(1, position)==0)
		{
			color = getEndColor();
		}
		else if( position<m_colors.get(1).m_position)
		{
			color = interpolateColor(position);
		}
		return color;
	}
	
	private int getStartColor(){
		return m_colors.get(0).m_color;
	}
	
	private int getEndColor(){
		return m_colors.get(m_colors.size()-1).m_color;
	}
	
	// Linearly interpolates between the start and end colors at position p (0 to 1)
	private int interpolateColor(double p){
		// For HSL types, m_color is converted to HSL and only this slider's component is replaced
		// with the ratio scaled to its range. For RGB types, all three channels blend between the
		// first and last stops, and only this slider's channel differs between them. Example: red
		// stops (0,20,30) and (255,20,30) at p = 0.5 give red (int)127.5 = 127, because the cast
		// truncates.
		int c1 = m_colors.get(0).m_color;
		int c2 = m_colors.get(m_colors.size()-1).m_color;
		double ratio = (p - eStart) / (eEnd - eStart);
		int retColor= 0;
		
		switch (m_componentType) {
		case kHSL_H:
		case kHSL_S:
		case kHSL_L:
		{
			float[] hsl = new float[]{0,0,0};
			ColorUtil.RGBToHSL(Color.red(m_color), Color.green(m_color), Color.blue(m_color), hsl);
			float fRatio = 0;
			if ( m_componentType == ColorSliderType.kHSL_H )
			{
				// Example: p = 0.25 gives a hue of 90 degrees.
				fRatio = (float)(kHueMaxValue * ratio);
				hsl[0] = fRatio;
			}
			else if ( m_componentType == ColorSliderType.kHSL_S )
			{
				fRatio = (float)(100 * ratio);
				hsl[1] = fRatio;
			}
			else
			{
				fRatio = (float) (100 * ratio);
				hsl[2] = fRatio;
			}
			retColor = ColorUtil.HSLToColor(hsl);
			break;
		}
		case kRGB_R:
		case kRGB_G:
		case kRGB_B:
		{
			int r1 = Color.red(c1);
			int g1 = Color.green(c1);
			int b1 = Color.blue(c1);
			int  r2 = Color.red(c2);
			int g2 = Color.green(c2);
			int b2 = Color.blue(c2);
			int red = (int)((r2 - r1) * ratio) + r1;
			int green  = (int)((g2 - g1) * ratio) + g1;
			int blue =   (int)((b2 - b1) * ratio) + b1;
			retColor = Color.rgb(red, green,blue);
			break;
		}
		default:
			assert false;
			break;
		}
		
		return retColor;
	}
	
	/**
	 * Replaces m_colors with a new two-stop list at positions 0 and 1, discarding any earlier
	 * stops.
	 */
	private void setColorRange(int startColor, int endColor){
		ColorInfo	sColor = new ColorInfo();
		sColor.m_position = 0;
		sColor.m_color = startColor;
		ColorInfo eColor = new ColorInfo();
		eColor.m_position = 1;
		eColor.m_color = endColor;
		m_colors = new ArrayList<ColorInfo>();
		m_colors.add(sColor);
		m_colors.add(eColor);
	}
		
	/**
	 * The order matters. The maximum must be set before setColor scales the progress, and the
	 * stops must exist before the drawable and setColor read them.
	 */
	private void initialize(ColorSliderType type){
		setColorSliderType(type);
		setColorRange(Color.BLACK, Color.WHITE);
		initializeDrawable();
		setColor(Color.BLACK);
	}      
	private void initializeDrawable(){
		initializebackground();
		//get the default drawable for slider
		initializeThumb();
		setProgressDrawable(mBackground);
	}
	
	/**
	 * The eight radii are x and y pairs for the four corners. The 200-pixel gradient here is
	 * replaced by updateBackground once the slider width is known.
	 */
	private void initializebackground(){
		//Generate a progress bar
		float backgroundradius = 5.0f;
		ShapeDrawable background = generateShape(new float[]{backgroundradius, backgroundradius, backgroundradius, backgroundradius, backgroundradius, backgroundradius, backgroundradius, backgroundradius});	
		int colors[] = new int[]{m_colors.get(0).m_color, m_colors.get(m_colors.size()-1).m_color};
		float position[] = new float[]{0,1};
		Shader shader = new LinearGradient(0, 0, 200, 0, colors, position, TileMode.MIRROR );
		
		Paint paint = background.getPaint();
		paint.setShader(shader);
		
		mBackground = background;
	}
	
	/**
	 * The thumb's current bounds decide its offset. A width of 44 or more gets offset 7, anything
	 * smaller gets 5.
	 */
	private void initializeThumb(){
		Resources resource = getContext().getResources();
		Drawable thumb = resource.getDrawable(R.drawable.slider_thumb_color);
		this.setThumb(thumb);
		Rect rect = thumb.getBounds();
		// Larger thumb images get a larger offset
		if(rect.width()>=44)
			setThumbOffset(7);
		else
			setThumbOffset(5);
	}
	
	// Update HUE slide bar for every 4 degree
	private void updateBackground()
	{
		// For hue, 360/4 = 90 stops are spaced evenly at i/90, and one more stop at hue 0 closes
		// the ramp back onto its first color. Every stop has alpha forced to 255, and saturation
		// and lightness come from m_color. Other types use a two-stop gradient between the first
		// and last stops.
		Shader shader = null;
		if (m_componentType == ColorSliderType.kHSL_H)
		{
			float[] hslt = new float[]{0,0,0};
			int color = m_color;
			ColorUtil.RGBToHSL(Color.red(color), Color.green(color), Color.blue(color), hslt);
			int count = 360/4;
			int [] colors = new int[count+1];
			int i = 0;
			for ( i = 0; i < count; i++ )
			{
				hslt[0] = i*4;
				color = ColorUtil.HSLToColor(hslt);
				colors[i] = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
			}
			hslt[0] = 0;
			color = ColorUtil.HSLToColor(hslt);
			colors[count] = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
			
			float [] pos = new float[count+1];
			for (i=0; i<count+1; i++)
			{
				pos[i] = i*1.0f / (float)count;
			}
			shader = new LinearGradient(0, 0, mSliderWidth, 0, colors, pos, TileMode.MIRROR );
		}
		else
		{
			int colors[] = new int[]{m_colors.get(0).m_color, m_colors.get(m_colors.size()-1).m_color};
			float [] pos = new float[]{0,1};
			shader = new LinearGradient(0, 0, mSliderWidth, 0, colors, pos, TileMode.MIRROR );
		}
		Paint paint = ((ShapeDrawable)mBackground).getPaint();
        paint.setShader(shader);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The width is stored before the gradient is rebuilt, so the shader spans the laid-out
		// track.
		mSliderWidth = r - l;
		updateBackground();
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Only the outer corner radii are given, with no inset, so the shape is a solid rounded
	 * rectangle.
	 */
	private ShapeDrawable generateShape(float[] radius){
		RoundRectShape backgroundshape = new RoundRectShape(radius, null, null);
		ShapeDrawable background = new ShapeDrawable(backgroundshape);
		
		return background;
	}
}
