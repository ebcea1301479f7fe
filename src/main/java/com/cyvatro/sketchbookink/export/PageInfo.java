/*
 * Holds one export size preset: landscape and portrait preview bitmaps, the short and long pixel
 * sides, and an output type, all filled in by PageInfoFactory through the setters.
 */
package com.cyvatro.sketchbookink.export;

import android.graphics.Bitmap;

public class PageInfo {

	public static final int OUTPUT_TYPE_PNG = 1;
	public static final int OUTPUT_TYPE_SVG = 2;

	private Bitmap mImagePortrait;	
	private Bitmap mImageLandscape;
	private int mShortSide;
	private int mLongSide;
	private int mOutputType;
	
	public PageInfo() {
		mImagePortrait = null;
		mImageLandscape = null;
		mShortSide = 0;
		mLongSide = 0;
		mOutputType = OUTPUT_TYPE_PNG;
	}
	
	/**
	 * Any orientation other than PageInfoFactory.ORIENTATION_LANDSCAPE selects the portrait
	 * bitmap; setImage uses the same rule.
	 */
	public Bitmap getImage(int orientation) {
		if (PageInfoFactory.ORIENTATION_LANDSCAPE == orientation) {
			return mImageLandscape;
		} else {
			return mImagePortrait;
		}
	}
	
	public int getShortSide() {
		return mShortSide;
	}
	
	public int getLongSide() {
		return mLongSide;
	}
	
	/**
	 * Pixel area, e.g. 1280 * 800 = 1,024,000; zero until both sides are set.
	 */
	public int getPixels() {
		return mLongSide*mShortSide;
	}
	
	public int getOutputType() {
		return mOutputType;
	}
	
	public void setImage(int orientation, Bitmap bmp) {
		if (PageInfoFactory.ORIENTATION_LANDSCAPE == orientation) {
			mImageLandscape = bmp;
		} else {
			mImagePortrait = bmp;
		}
	}
	
	public void setShortSide(int size) {
		mShortSide = size;
	}
	
	public void setLongSide(int size) {
		mLongSide = size;
	}
	
	public void setOutputType(int type) {
		mOutputType = type;
	}
	
}
