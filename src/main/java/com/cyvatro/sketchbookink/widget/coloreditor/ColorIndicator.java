/*
 * Draws a round swatch split into two halves, the left showing the color from setColor and the
 * right the color from setNewColor, with a thin outline around it. Each setter stores its value
 * and calls invalidate, so onDraw repaints from the stored fields.
 */
package com.cyvatro.sketchbookink.widget.coloreditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ColorIndicator extends View{
	private final int OUTLINE_WIDTH = 2;
	private Paint mCenterPaint = null;
	private Paint mOutlinePaint = null;
	private final RectF mOvalRect = new RectF();
	private Bitmap mChecker = null;
	private BitmapShader mCheckerShader = null;
	private int mInitColor = Color.RED;
	private int mNewColor = Color.GREEN;
	
	public ColorIndicator(Context context) {
		super(context);
		
		mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCenterPaint.setStyle(Paint.Style.FILL);
	
		mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setColor(0xE6CCCCCC);
		mOutlinePaint.setStrokeWidth(OUTLINE_WIDTH);
	}

	public void setColor(int color){
		mInitColor = color;
		invalidate();
	}
	
	public void setNewColor(int color){
		mNewColor = color;
		invalidate();
	}
	 
	public int getColor(){
		return mInitColor;
	}
	
	public int getNewColor(){
		return mNewColor;
	}
	
	public void recycle(){
		if ( mChecker != null && !mChecker.isRecycled() )
			mChecker.recycle();
	}
	
	/**
	 * Works with the origin moved to the view's center, and restores the canvas when done.
	 * Example: in a 100x60 view, w is 50, h is 30, and the radius is 30 - 4 = 26.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		
		float w = getWidth()*0.5f;
		float h = getHeight()*0.5f;
		canvas.translate(w, h);
		
		final float radius = ( w>h ? h:w ) - 4;
		mOvalRect.set(-radius, -radius, radius, radius);
		
		// left half shows the initial color, right half the new one
		if (Color.alpha(mInitColor) !=0 ){
			mCenterPaint.setShader(null);
			mCenterPaint.setColor(mInitColor);
		}
		// Angles run clockwise from three o'clock, so a 180-degree sweep from 90 covers the
		// bottom, left and top. With useCenter set, it fills the left half as a wedge.
		canvas.drawArc(mOvalRect, 90, 180, true, mCenterPaint);
		
		if (Color.alpha(mNewColor) !=0 ){
			mCenterPaint.setShader(null);
			mCenterPaint.setColor(mNewColor);
		}
		canvas.drawArc(mOvalRect, 270, 180, true, mCenterPaint);
		
		canvas.drawCircle(0, 0, radius, mOutlinePaint);
		canvas.restore();
	}
}
