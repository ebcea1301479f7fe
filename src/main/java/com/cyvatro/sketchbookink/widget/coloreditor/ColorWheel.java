package com.cyvatro.sketchbookink.widget.coloreditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cyvatro.sketchbookink.util.ColorUtil;
import com.cyvatro.sketchbookink_gen.R;

/**
 * Define a big view that has a ring of colors, and a diamond of shaders.
 * Touch events are caught and color of the ring and shader can be selected
 * individually.
 */
public class ColorWheel extends View{
	/**
	 * UI color definitions.
	 */
	private OnColorChangeListener mOnColorChangeListener = null;
	private int mColor = Color.BLACK;
	// mHueColor is always this color but with full saturation and half luminance.
	private int mHueColor;
	/**
	 * UI images definitions.
	 * Color wheel which is a ring of every color. Color selection is done by
	 * moving the HUE indicator onto the ring. HUE value is determined by the
	 * indicator's position.
	 * 
	 * Diamond which is the background of the diamond control. SL indicator
	 * could be moved onto the Diamond. The diamond is actually drawn by Path,
	 * so it could be filled with a color.
	 * 
	 * Image indicator for the SL and Hue circles. They are considered the same.
	 */
	private Bitmap mHueWheel = null;
	private Bitmap mDiamond = null;
	private Bitmap mHueIndicator = null;
	private Bitmap mSLIndicator = null;//same as mHueIndicator
	
	private Paint mPaint = null;
	private Path mDiamondPath = null;
	
	/**
	 * Points which define the indicator location at every UI events.
	 */
	private Point mHuePos = null;
	private Point mSLPos = null;
	private Point mCurLoc = null;

	private boolean mSizeInitialized = false;
	private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * For every touch start, we need to determine if user touched hue wheel
	 * or SL r inside the diamond.
	 */
	private boolean mInColorWheel = false;
	private boolean mInDiamond  = false;
	
	/**
	 * Constants for layout.
	 * maxRadius- max touchable radius of the hue wheel.
	 * minRadius- radius of the internal circle. min touchable radius of hue 
	 * wheel.
	 * diamondSize- diagonal length of the diamond.
	 */
	private float m_maxRadius = 0.f;
	private float m_minRadius = 0.f;
	private float m_diamondSize = 0.f;
	
	/**
	 * SL range should between 0-100.
	 */
	final private float m_slRange = 100.f;

	/**
	 * H, S, L value for current selection.
	 */
	private float m_hue = 0.f;
	private float m_saturation = 0.f;
	private float m_luminance = 0.f;
	
	private float m_centerX = 0.f;
	private float m_centerY = 0.f;
	private float m_indicatorRadius = 0.f;
	//Cache for reducing new.
	private Rect mSourceRect = new Rect();
	private Rect mDestRect = new Rect();

	public ColorWheel(Context context){
		super(context);
 		initialize();
	}
	
	private void initialize() {
		final Resources res = getContext().getResources();
		mHueWheel = BitmapFactory.decodeResource(res, R.drawable.hue_wheel);
		mDiamond = BitmapFactory.decodeResource(res, R.drawable.gradient_diamond);
		mHueIndicator = BitmapFactory.decodeResource(res, R.drawable.hue_indicator);
		mSLIndicator = mHueIndicator;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mHuePos = new Point();
		mSLPos = new Point();
		mCurLoc = new Point();
		
		setColor(Color.BLACK);
	}
	public void initializeSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		// This scales the ring width from the bitmap's own size to the laid-out width; the ring is
		// assumed to fill the width, so the height only moves the centre.
		float factor = width*1.f/mHueWheel.getWidth();
		m_maxRadius = width/2.f;
		m_minRadius = m_maxRadius 
				- getContext().getResources().getDimension(R.dimen.color_wheel_ring_width)*factor;
		m_centerX = width/2.f;
		m_centerY = height/2.f;
		// The diamond's diagonal equals the inner ring diameter, so its tips touch the ring.
		m_diamondSize = m_minRadius*2.f;
		
		//calculate indicator radius according to the indicator bitmap.
		m_indicatorRadius = mHueIndicator.getWidth()/2.f;
		Log.d("ColorWheel", "Layout : maxRadius" + m_maxRadius + " minRadius"
				+ m_minRadius + " diamondSize" + m_diamondSize 
				+ " indicatorRadius" + m_indicatorRadius);
		mDiamondPath = new Path();
		// Wider diamond bitmaps use a slightly larger inset for the path.
		if (mDiamond.getWidth() > 600){
			mDiamondPath.moveTo(m_centerX, m_centerY-m_diamondSize/2.f);
			mDiamondPath.lineTo(m_centerX+2.f-m_diamondSize/2.f, m_centerY);
			mDiamondPath.lineTo(m_centerX-2.f, 
					m_centerY-3.f+m_diamondSize/2.f);
			mDiamondPath.lineTo(m_centerX-3.f+m_diamondSize/2.f, m_centerY);
			mDiamondPath.close();
		} else {
			mDiamondPath.moveTo(m_centerX, m_centerY-m_diamondSize/2.f);
			mDiamondPath.lineTo(m_centerX+1.f-m_diamondSize/2.f, m_centerY);
			mDiamondPath.lineTo(m_centerX-1.f, 
					m_centerY-2.f+m_diamondSize/2.f);
			mDiamondPath.lineTo(m_centerX-2.f+m_diamondSize/2.f, m_centerY);
			mDiamondPath.close();
		}
		// The indicators hold view coordinates that depend on the centre and radii just set, so
		// they are placed again after every resize.
		updateHIndicatorLoc();
		updateSLIndicatorLoc();
		mSizeInitialized = true;
	}
	
	public boolean sizeinitialized(int width, int height){
		// This is true only once initializeSize has run for this same width and height; a new size
		// returns false so the caller lays out again.
		return mSizeInitialized && ( (mWidth != width) || (mHeight != height) ) ? false : mSizeInitialized;
	}

	public void recycle(){
		if (mHueWheel!=null && !mHueWheel.isRecycled()){
			mHueWheel.recycle();
		}
		if (mDiamond!=null && !mDiamond.isRecycled()){
			mDiamond.recycle();
		}
		if (mHueIndicator!=null && !mHueIndicator.isRecycled()){
			mHueIndicator.recycle();
		}
		// mSLIndicator is the same bitmap as mHueIndicator, so the isRecycled check stops it being
		// recycled twice.
		if (mSLIndicator!=null && !mSLIndicator.isRecycled()){
			mSLIndicator.recycle();
		}
	}
	
	/**
	 * Functions for touch events.
	 * @param x
	 * @param y
	 */
	private void moveToOrigin(float x, float y){
		// This moves the origin to the view centre and flips y so it points up, which the angle
		// and diamond tests expect.
		mCurLoc.x = (int)(x-m_centerX);
		mCurLoc.y = (int)(m_centerY-y);
	}
	
	// Pulls a point outside the diamond back onto its edge, snapping to a corner near one.
	private void correctXYOutsideOfDiamond(){
		// Points within 12 degrees (2*PI/30) of an axis snap onto that diamond corner, so a drag
		// past a tip lands exactly on the tip.
		double angleDelta = 2*Math.PI/30.0;
		if (Math.sqrt(mCurLoc.x*mCurLoc.x + mCurLoc.y*mCurLoc.y) > m_diamondSize/2.f){
			float angle = getAngleFromXY(mCurLoc);
			// t is the index of the nearest axis: 0 right, 1 up, 2 left, 3 down, and 4 again for
			// angles just below 2*PI.
			int t = (int)((angle+angleDelta)/Math.PI*2);
			if (Math.abs(angle-t*Math.PI/2) < angleDelta){
				mCurLoc.x = (int)(Math.cos(t*Math.PI/2)*(m_diamondSize/2.f));
				mCurLoc.y = (int)(Math.sin(t*Math.PI/2)*(m_diamondSize/2.f));
				return;
			}
		}
		
		// This scales the point so |x|+|y| equals the half-diagonal, which puts it on the diamond
		// edge along the same ray from the centre.
		float nx = mCurLoc.x*1.f/(Math.abs(mCurLoc.x) + Math.abs(mCurLoc.y))*(m_diamondSize/2.f);
		float ny = mCurLoc.y*1.f/(Math.abs(mCurLoc.x) + Math.abs(mCurLoc.y))*(m_diamondSize/2.f);
		mCurLoc.x = (int)nx;
		mCurLoc.y = (int)ny;
	}
	
	private boolean pointInHueWheel(Point inPoint){
		double r = Math.sqrt(inPoint.x*inPoint.x + inPoint.y*inPoint.y);
		if (r > m_minRadius && r < m_maxRadius){
			return true;
		} 
		return false; 
	}
	
	private boolean pointInDiamond(Point inPoint){
		if (Math.abs(inPoint.x) + Math.abs(inPoint.y) <= 
				m_diamondSize/2.f){
			return true;
		}
		return false;
	}
	/**
	 * H is angle, S is 100 for now, L is 50 for now.
	 * @param inPoint
	 * @return
	 */
	private float getAngleFromXY(Point inPoint){
	    double ori;
	    // With x near zero, atan is skipped and the angle is taken as straight up or straight down
	    // from the sign of y.
	    if(inPoint.y > 0) {
	    	ori = Math.PI/2.0;
	    } else {
	    	ori = Math.PI + Math.PI/2.0;
	    }
	    if(Math.abs(inPoint.x) > 0.00000001) {
	    	ori = Math.atan(inPoint.y*1.f/inPoint.x);
	    }
	    // atan covers only -PI/2..PI/2, so left-half points are turned by PI and the result ends
	    // in 0..2*PI.
	    if (inPoint.x <0){
	    	ori += Math.PI;
	    }
	    if( ori < 0){
	    	ori += Math.PI + Math.PI;	    	
	    }
		return (float)ori;
	}
	
	/**
	 * Functions to convert from angle to hue, vice verse.
	 */
	final private float[] Hues = {0.f, 23.f, 34.f, 47.f, 60.f, 78.f, 117.f, 191.f, 208.f, 235.f, 
			277.f, 323.f, 360.f};
	private float[] HueMap = null;
	private float getHueFromAngle(float angle){
		if (HueMap == null){
			HueMap = new float[Hues.length];
			for (int i = 0; i < Hues.length; ++i){
				HueMap[i] = (float)(i*Math.PI/6.0);
			}
		}
		// Hues holds 13 keys and HueMap places them at 30-degree steps, so twelve segments cover 0
		// to 2*PI; each segment maps linearly, e.g. angle PI/12 lies halfway between 0 and 23,
		// giving hue 11.5.
		int it1 = 0;
		for (int it2 = 1; it2 < Hues.length; it2++, it1++){
			if (angle >= HueMap[it1] && angle < HueMap[it2]){
				return (float)
				((Hues[it2]-Hues[it1])/(Math.PI/6.f)*(angle-HueMap[it1])+Hues[it1]);
			}
		}
		// Reached only when the angle is outside every segment, such as exactly 2*PI.
		return (float)(angle/Math.PI*180);
	}

	private float getAngleFromHue(float hue){
		if (HueMap == null){
			HueMap = new float[Hues.length];
			for (int i = 0; i < Hues.length; ++i){
				HueMap[i] = (float)(i*Math.PI/6.0);
			}
		}
		// This is the inverse of getHueFromAngle over the same segments; hue 360 falls outside
		// them and takes the fallback below.
		int it1 = 0;
		for (int it2 = 1; it2 < Hues.length; it2++, it1++){
			if (hue >= Hues[it1] && hue < Hues[it2]){
				return 
				((HueMap[it2]-HueMap[it1])/(Hues[it2]-Hues[it1])*(hue-Hues[it1])+HueMap[it1]);
			}
		}
		return (float)(hue/180*Math.PI);
	}

	/**
	 * Functions to convert from X to SL, vice verse.
	 */
	private void getSLFromXY(float inX, float inY, float[] outS, float[] outL){
		// The half-width of the diamond shrinks with |y|, so saturation is scaled against the
		// width at that row; at a tip the width is zero and saturation is fixed at 50.
		float range = m_diamondSize/2.f-Math.abs(inY);
		// The vertical position alone sets luminance: the bottom tip (y = -diamondSize/2) gives 0,
		// the centre 50 and the top tip 100.
		outL[0] = inY/m_diamondSize*100.f + 50.f;
		if (range == 0){
			outS[0] = 50.f;
		} else {
			outS[0] = 50.f + inX/range*m_slRange/2.f;
		}
	}
	
	private void getXYFromSL(float inS, float inL, float[] outX, float[] outY){
		// This inverts getSLFromXY: luminance 75 with a diamond size of 200 gives y = 50, a row
		// half-width of 50, and saturation 100 then gives x = 50.
		outY[0] = (inL-50.0f)/100.0f*m_diamondSize;
		float range = (m_diamondSize/2.f-Math.abs(outY[0]));
		outX[0] = (inS-50.0f)*2*range/m_slRange;
	}

	/**
	 * Functions to change states and UI, for touch down, move and up.
	 */
	private void setHue(float hue){
		m_hue = hue;
		float[] HSL = {m_hue, 100.0f, 50.0f};
		mHueColor = ColorUtil.HSLToColor(HSL);
	}
	
	private void updateHue(Point inLocation) {
		float angle = getAngleFromXY(inLocation);
		setHue(getHueFromAngle(angle));
		/**
		 * When the current color shows no hue (no saturation, black or
		 * white), switch to the fully saturated color of the picked hue.
		 */
		if (m_saturation < 0.00000001 || m_luminance < 0.00000001 || m_luminance >= 100.0f) {
			m_saturation = 100.f;
			m_luminance = 50.f;
			updateSLIndicatorLoc();
		}
		updateHIndicatorLoc();
	}
	
	private void updateSL(Point inLocation) {
		/**
		 * NOTE: Use same indicator for now.
		 */
		mSLPos.set(inLocation.x, inLocation.y);
		float[] s = {0.0f};
		float[] l = {0.0f};
		getSLFromXY(inLocation.x, inLocation.y, s, l);
		// S and L are rounded to whole numbers, which makes the SL indicator snap to steps and not
		// follow the finger exactly.
		m_saturation = Math.round(s[0]); 
		m_luminance = Math.round(l[0]);
		// This places the indicator again from the rounded S and L, which overrides the raw
		// position set above.
		updateSLIndicatorLoc();		
	}
	
	private void updateHIndicatorLoc() {
		float angle = getAngleFromHue(m_hue);
		// The hue indicator sits midway across the ring width.
		double radius = m_maxRadius - (m_maxRadius-m_minRadius)/2.0f;
		double x = m_centerX + FloatMath.cos(angle)*radius;
		double y = m_centerY - FloatMath.sin(angle)*radius;
		mHuePos.set((int)Math.round(x), (int)Math.round(y));
	}
	
	private void updateSLIndicatorLoc() {
		float[] xloc = {0.0f};
		float[] yloc = {0.0f};
		getXYFromSL(m_saturation, m_luminance, xloc, yloc);
		xloc[0] += m_centerX;
		yloc[0] = m_centerY - yloc[0];
		mSLPos.set((int)xloc[0], (int)yloc[0]);
	}
	
	private void touch_start(float x, float y) {
		moveToOrigin(x, y);
		// Which area a drag controls is decided only on touch down; a drag that starts in neither
		// area changes nothing until it ends.
		mInColorWheel = false;
		mInDiamond  = false;
		if (pointInHueWheel(mCurLoc)) {
			mInColorWheel = true;
			updateHue(mCurLoc);
		} else if (pointInDiamond(mCurLoc)) {
			mInDiamond = true;
			updateSL(mCurLoc);
		}
		float[] hsl = {m_hue, m_saturation, m_luminance};
		mColor =  ColorUtil.HSLToColor(hsl);
		if (mOnColorChangeListener!=null){
			mOnColorChangeListener.onColorChanging(mColor);
		}
	}
	
	private void touch_move(float x, float y) {
		moveToOrigin(x, y);
		if (mInColorWheel) {
			updateHue(mCurLoc);
		} else if (mInDiamond) {
			// Once a drag starts in the diamond it stays bound to it, with points outside pulled
			// back onto the edge.
			if (!pointInDiamond(mCurLoc)){
				correctXYOutsideOfDiamond();
			}
			updateSL(mCurLoc);
		}
		float[] hsl = {m_hue, m_saturation, m_luminance};
		mColor =  ColorUtil.HSLToColor(hsl);
		if (mOnColorChangeListener!=null){
			mOnColorChangeListener.onColorChanging(mColor);
		}
	}
	
	/**
	 * Listeners get onColorChanging on every down and move and onColorChanged only when the finger
	 * lifts.
	 */
	private void touch_up() {
		if (mOnColorChangeListener!=null){
			mOnColorChangeListener.onColorChanged(mColor);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
		}
		return true;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		if (mHueWheel == null){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// The wheel bitmap's size is the preferred size, bounded by the parent's measure spec.
			int w = mHueWheel.getWidth();
			int h = mHueWheel.getHeight();
			w = resolveSize(w, widthMeasureSpec);
			h = resolveSize(h, heightMeasureSpec);
			setMeasuredDimension(w, h);
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		Rect src = mSourceRect;
		Rect dst = mDestRect;
		// hue wheel;
		src.set(0, 0, mHueWheel.getWidth(), mHueWheel.getHeight()); 
		dst.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(mHueWheel, src, dst, mPaint);
		
		// diamond;
		mPaint.setColor(mHueColor);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(mDiamondPath, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		// The left and top of src stay 0 from the wheel step; only the right and bottom change for
		// each bitmap.
		src.right = mDiamond.getWidth();
		src.bottom = mDiamond.getHeight();
		dst.top = (int)(m_centerY - m_diamondSize/2.f);
		dst.left = (int)(m_maxRadius - m_diamondSize/2.f);
		dst.right = dst.left + (int)m_diamondSize;
		dst.bottom = dst.top + (int)m_diamondSize;
		canvas.drawBitmap(mDiamond, src, dst, mPaint);
		
		// hue indicator;
		src.right = mHueIndicator.getWidth();
		src.bottom = mHueIndicator.getHeight();
		dst.top = (int)(mHuePos.y-m_indicatorRadius);
		dst.left = (int)(mHuePos.x-m_indicatorRadius);
		dst.right = (int)(dst.left + m_indicatorRadius*2);
		dst.bottom = (int)(dst.top + m_indicatorRadius*2);
		canvas.drawBitmap(mHueIndicator, src, dst, mPaint);
		
		// sl indicator;
		src.right = mSLIndicator.getWidth();
		src.bottom = mSLIndicator.getHeight();
		dst.left = (int)(mSLPos.x-m_indicatorRadius);
		dst.top = (int)(mSLPos.y-m_indicatorRadius);
		dst.right = (int)(dst.left + m_indicatorRadius*2);
		dst.bottom = (int)(dst.top + m_indicatorRadius*2);
		canvas.drawBitmap(mSLIndicator, src, dst, mPaint);
	}
	
	public void setOnColorChangeListener(OnColorChangeListener listener){
		mOnColorChangeListener = listener;
	}
	
	/**
	 * Sets the current color and moves both indicators to match it.
	 * @param color
	 */
	public void setColor(int color){
		Log.d("ColorWheel", "set Color : " + color);
		float[] hsl = {0.f, 0.f, 0.f};
		// The indicators must be placed again because a new color moves both the hue point and the
		// SL point.
		ColorUtil.RGBToHSL(ColorUtil.red(color), ColorUtil.green(color),
				ColorUtil.blue(color), hsl);
		setHue(hsl[0]);
		m_saturation = hsl[1];
		m_luminance = hsl[2];
		updateHIndicatorLoc();
		updateSLIndicatorLoc();
		invalidate();
	}
	
}
