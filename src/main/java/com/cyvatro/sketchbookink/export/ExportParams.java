/*
 * Holds the choices for one export (destination, page orientation, short and long side, output
 * type) and the rendered file name. It turns orientation plus the two sides into width and height.
 * reset returns every field to its default, and the bundle methods save and restore all six fields
 * together.
 */
package com.cyvatro.sketchbookink.export;

import android.os.Bundle;

public class ExportParams
{
	/*
	 *  Destination
	 * */	
    public static final int DES_PICTURES = 0x003;
	/**
	 * Destination codes; 0, the value after reset, means none chosen.
	 */
	public static final int DES_DROPBOX = 0x002;
	public static final int DES_EMAIL = 0x001;
	
	/*
	 * Page Orientation
	 * */
	public static final int ORENTATION_PORTRAIT = 1;
	/**
	 * Orientation codes. getWidth and getHeight treat any value other than landscape as portrait,
	 * including the reset value 0.
	 */
	public static final int ORENTATION_LANDSCAPE = 2;
	
	/**
	 * Output types; PNG is the default after reset.
	 */
	public static final int OUT_PNG = 1;
	public static final int OUT_SVG = 2;
	
	private String mFileName = null;
	private int mDestination = 0;
	private int mOrientation = 0;
	private int mShortSide = 0;
	private int mLongSide = 0;
	private int mOutputType = OUT_PNG;

	public void reset()
	{
		mFileName = null;
		mDestination = 0;
		mOrientation = 0;
		mShortSide = 0;
		mLongSide = 0;
		mOutputType = OUT_PNG;		
	}
	
	public String getFileName()
	{
		return mFileName;
	}
	
	public int getDestination()
	{
		return mDestination;
	}
	
	public int getOrientation()
	{
		return mOrientation;
	}
	
	public int getShortSide()
	{
		return mShortSide;
	}
	
	public int getLongSide()
	{
		return mLongSide;
	}

	/**
	 * Landscape puts the long side across. With short 1200 and long 1600, landscape gives 1600
	 * wide and 1200 high, and any other orientation gives 1200 by 1600.
	 */
	public int getWidth()
	{
		int width = 0;
		if (ORENTATION_LANDSCAPE == getOrientation())
		{
			width = getLongSide();
		}
		else
		{
			width = getShortSide();
		}
		return width;
	}

	public int getHeight()
	{
		int height = 0;
		if (ORENTATION_LANDSCAPE == getOrientation())
		{
			height = getShortSide();
		}
		else
		{
			height = getLongSide();
		}
		return height;
	}

	public int getOutputType()
	{
		return mOutputType;
	}
	
	public void setFileName(String name)
	{
		mFileName = name;
	}
	
	public void setDestination(int dest)
	{
		mDestination = dest;
	}
	
	public void setOrientation(int orientation)
	{
		mOrientation = orientation;
	}
	
	public void setShortSide(int size)
	{
		mShortSide = size;
	}
	
	public void setLongSide(int size)
	{
		mLongSide = size;
	}
	
	public void setOutputType(int type)
	{
		mOutputType = type;
	}

	
	/**
	 * Writes all six fields under Export_ keys, including a null file name.
	 */
	public void saveDataToBundle(Bundle bundle)
	{
		bundle.putString("Export_FileName", mFileName);
		bundle.putInt("Export_Destination", mDestination );
		bundle.putInt("Export_Orientation", mOrientation );
		bundle.putInt("Export_ShortSide", mShortSide );
		bundle.putInt("Export_LongSide", mLongSide );
		bundle.putInt("Export_OutputType", mOutputType );
	}
	
	public void restoreDataFromBundle(Bundle bundle)
	{
		// Restores only when all six keys are present, so a partial bundle leaves every field as
		// it was.
		if( bundle.containsKey("Export_FileName") == true && bundle.containsKey("Export_Destination") == true
				&& bundle.containsKey("Export_Orientation") == true && bundle.containsKey("Export_ShortSide") == true
				&& bundle.containsKey("Export_LongSide") == true && bundle.containsKey("Export_OutputType") == true)
		{
			mFileName = bundle.getString("Export_FileName");
			mDestination = bundle.getInt("Export_Destination");
			mOrientation = bundle.getInt("Export_Orientation");
			mShortSide = bundle.getInt("Export_ShortSide");
			mLongSide = bundle.getInt("Export_LongSide");
			mOutputType = bundle.getInt("Export_OutputType");
		}
		else
		{
			// do nothing
		}
	}

}
