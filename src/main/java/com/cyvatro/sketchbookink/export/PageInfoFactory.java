/*
 * Builds the fixed list of export size presets and answers size questions for the current
 * destination and orientation. The constructor decodes each preset's preview bitmap and rotates it
 * for portrait, and setDestination and setOrientation then change what the other methods return.
 * The destination sets both the maximum page area and how many presets are exposed, and the
 * index-based accessors treat positions past that count as out of range. The orientation decides
 * which side of a preset or computed area is reported as width. A 0..100 progress value maps
 * linearly onto the area range between the minimum and maximum.
 */
package com.cyvatro.sketchbookink.export;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;

import com.cyvatro.sketchbookink_gen.R;

import java.util.ArrayList;

public class PageInfoFactory {

	private ArrayList<PageInfo> mPages;
	private View mParent;
	private int mDestination;
	private int mOrientation;
	private Bitmap mPagePreviewLandscape;
	private Bitmap mPagePreviewPortrait;
	private String mMegapixels;

	/**
	 * Defaults are Pictures and landscape. Presets are added in ascending size, and each one's
	 * portrait bitmap is its landscape bitmap rotated by the shared 90-degree matrix, so only the
	 * landscape art is read from resources.
	 */
	public PageInfoFactory(View v) {
		mDestination = PageInfoFactory.DESTINATION_PICTURES;	
		mOrientation = PageInfoFactory.ORIENTATION_LANDSCAPE;	
		mPagePreviewLandscape = null;
		mPagePreviewPortrait = null;
		mMegapixels = null;
		mParent = v;
		mMegapixels = mParent.getResources().getString(R.string.export_megapixels);
		
		// Create a single rotation matrix used to create all portrait versions
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		
		// Initialize all page information (landscape and portrait images, sizes, output type, etc.)
		mPages = new ArrayList<PageInfo>();
		// Position for the next preset; each add inserts at the end of the list.
		int i = 0;
		Bitmap bl = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.resolution_800);
    	Bitmap bp = Bitmap.createBitmap(bl, 0, 0, bl.getWidth(), bl.getHeight(), matrix, true);
		PageInfo s = new PageInfo();
    	s.setImage(PageInfoFactory.ORIENTATION_LANDSCAPE, bl);
    	s.setImage(PageInfoFactory.ORIENTATION_PORTRAIT, bp);
		s.setOutputType(PageInfo.OUTPUT_TYPE_PNG);
		s.setShortSide(500);
		s.setLongSide(800);
		mPages.add(i++, s);
		
		bl = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.resolution_1280);
    	bp = Bitmap.createBitmap(bl, 0, 0, bl.getWidth(), bl.getHeight(), matrix, true);
		s = new PageInfo();
    	s.setImage(PageInfoFactory.ORIENTATION_LANDSCAPE, bl);
    	s.setImage(PageInfoFactory.ORIENTATION_PORTRAIT, bp);
		s.setOutputType(PageInfo.OUTPUT_TYPE_PNG);
		s.setShortSide(800);
		s.setLongSide(1280);
		mPages.add(i++, s);
		
		bl = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.resolution_2560);
    	bp = Bitmap.createBitmap(bl, 0, 0, bl.getWidth(), bl.getHeight(), matrix, true);
		s = new PageInfo();
    	s.setImage(PageInfoFactory.ORIENTATION_LANDSCAPE, bl);
    	s.setImage(PageInfoFactory.ORIENTATION_PORTRAIT, bp);
		s.setOutputType(PageInfo.OUTPUT_TYPE_PNG);
		s.setShortSide(1600);
		s.setLongSide(2560);
		mPages.add(i++, s);
		
		bl = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.resolution_3840);
    	bp = Bitmap.createBitmap(bl, 0, 0, bl.getWidth(), bl.getHeight(), matrix, true);
		s = new PageInfo();
    	s.setImage(PageInfoFactory.ORIENTATION_LANDSCAPE, bl);
    	s.setImage(PageInfoFactory.ORIENTATION_PORTRAIT, bp);
		s.setOutputType(PageInfo.OUTPUT_TYPE_PNG);
		s.setShortSide(2400);
		s.setLongSide(3840);
		mPages.add(i++, s);
		
		// This preset keeps the default PNG type. It is index 4, so getPageCount only exposes it
		// for the Dropbox and Pictures destinations.
		bl = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.resolution_6400);
    	bp = Bitmap.createBitmap(bl, 0, 0, bl.getWidth(), bl.getHeight(), matrix, true);
		s = new PageInfo();
    	s.setImage(PageInfoFactory.ORIENTATION_LANDSCAPE, bl);
    	s.setImage(PageInfoFactory.ORIENTATION_PORTRAIT, bp);
		s.setShortSide(4000);
		s.setLongSide(6400);
		mPages.add(i++, s);
		
		mPagePreviewLandscape = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.resolution_page_preview_landscape);
		mPagePreviewPortrait = BitmapFactory.decodeResource(mParent.getResources(), R.drawable.resolution_page_preview_portrait);
	}

	public static final int DESTINATION_DROPBOX = 2;
	public static final int DESTINATION_EMAIL = 1;
	public static final int DESTINATION_PICTURES = 3;
	public static final int ORIENTATION_LANDSCAPE = 2;
	public static final int ORIENTATION_PORTRAIT = 1;
	
	/**
	 * Returns 0 when s is null or not a valid integer, because every parsing exception is
	 * swallowed.
	 */
	public int getInteger(String s) {
		int i = 0;	
		try {
			i = Integer.parseInt(s);
		}
		catch(Exception e) {
		}
		return i;
	}

	public void setDestination(int dest) {
		mDestination = dest;
	}
	
	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}
	
	public int getDestination() {
		return mDestination;
	}
	
	public int getOrientation() {
		return mOrientation;
	}
	
	/**
	 * Maps a page area to a percentage of the range between the minimum and maximum areas: the
	 * value is clamped, offset by the minimum and divided by the spread, so the midpoint gives 50.
	 * If the maximum equals the minimum the division is 0/0, and Math.round of NaN yields 0.
	 */
	public int getProgress(int pageSize) {
		int maxSize = getMaxPageSize();
		int minSize = getMinPageSize();
		pageSize = Math.min(pageSize, maxSize);
		pageSize = Math.max(pageSize, minSize) - minSize;
		return (int)Math.round(100.0 * ((double)pageSize / ((double)maxSize - (double)minSize)));
	}
	
	/**
	 * Clamps an area into the range from the minimum area to the current destination's maximum.
	 */
	public int getAdjustedSize(int size) {
		int maxSize = getMaxPageSize();
		int minSize = getMinPageSize();
		size = Math.min(size, maxSize);
		return Math.max(size, minSize);
	}
	
	/**
	 * Raises the width to the minimum first and then lowers it to the maximum, so if the minimum
	 * ever exceeds the maximum, the maximum wins.
	 */
	public int getAdjustedWidth(int width) {
		int minWidth = getMinPageWidth();
		int maxWidth = getMaxPageWidth();
		width = Math.max(width, minWidth);
		return Math.min(width, maxWidth);
	}
	
	public int getAdjustedHeight(int height) {
		int minHeight = getMinPageHeight();
		int maxHeight = getMaxPageHeight();
		height = Math.max(height, minHeight);
		return Math.min(height, maxHeight);
	}
	
	/**
	 * In landscape the width is the long side (height times the ratio); in portrait it is the
	 * short side (height divided by the ratio).
	 */
	public int getWidthFromHeight(int height) {
		double w = height;
		if(ORIENTATION_LANDSCAPE == mOrientation) {
			w *= Const.DEFAULT_ASPECT_RATIO;
		} else {
			w /= Const.DEFAULT_ASPECT_RATIO;
		}
		return (int) Math.round(w);
	}
	
	public int getHeightFromWidth(int width) {
		double h = width;
		if(ORIENTATION_LANDSCAPE == mOrientation) {
			h /= Const.DEFAULT_ASPECT_RATIO;
		} else {
			h *= Const.DEFAULT_ASPECT_RATIO;
		}
		return (int) Math.round(h);
	}
	
	/**
	 * In landscape the width is the long side, so it takes the long minimum; getMinPageHeight
	 * makes the opposite choice.
	 */
	public int getMinPageWidth() {
		return (ORIENTATION_LANDSCAPE == mOrientation ? Const.MIN_LONG_SIZE : Const.MIN_SHORT_SIZE);
	}
	
	public int getMinPageHeight() {
		return (ORIENTATION_LANDSCAPE == mOrientation ? Const.MIN_SHORT_SIZE : Const.MIN_LONG_SIZE);	
	}
	
	/**
	 * The maximum width and height are derived from the destination's maximum area rather than
	 * from a stored limit.
	 */
	public int getMaxPageWidth() {
		return getPageWidth(getMaxPageSize());
	}
	
	public int getMaxPageHeight() {
		return getPageHeight(getMaxPageSize());
	}
	
	/**
	 * Inverse of getProgress: progress percent of the spread is added to the minimum area, so 50
	 * yields the midpoint. Progress is not clamped, so values above 100 go past the maximum.
	 */
	public double getPageSize(int progress) {
		double min = getMinPageSize();
		double delta = getPageSpread();
		double size = (min + (0.01 * progress * delta));
		return size;
	}
	
	/**
	 * Treating the area as short * (short * ratio), the square root of area / ratio is the short
	 * side, and landscape multiplies by the ratio to get the long side. With a ratio of 2 and an
	 * area of 800, short = 20 and the landscape width is 40.
	 */
	public int getPageWidth(double pageSize) {
		double width = Math.sqrt(pageSize / Const.DEFAULT_ASPECT_RATIO);
		if(ORIENTATION_LANDSCAPE == mOrientation) {
			width *= Const.DEFAULT_ASPECT_RATIO;
		}
		return (int) Math.round(width);
	}
	
	/**
	 * Same derivation as getPageWidth, but only ORIENTATION_PORTRAIT scales up to the long side;
	 * any other value returns the short side.
	 */
	public int getPageHeight(double pageSize) {
		double height = Math.sqrt(pageSize / Const.DEFAULT_ASPECT_RATIO);
		if(ORIENTATION_PORTRAIT == mOrientation) {
			height *= Const.DEFAULT_ASPECT_RATIO;
		}
		return (int) Math.round(height);
	}
	
	public int getPageSpread() {
		int spread = getMaxPageSize() - getMinPageSize();
		return spread;
	}
	
	public int getMinPageSize() {
		return Const.MIN_IMAGE_SIZE;
	}
	
	/**
	 * Area limits: email 3072x3000, Dropbox and Pictures 10240x10000. Any other destination falls back to
	 * the email limit.
	 */
	public int getMaxPageSize() {
		// Starting from the email limit makes any unrecognized destination use it.
		int size = Const.MAX_IMAGE_EMAIL;
		switch(mDestination) {
			case DESTINATION_EMAIL:
				size = Const.MAX_IMAGE_EMAIL;
				break;
			case DESTINATION_PICTURES:
				size = Const.MAX_IMAGE_PICTURES;
				break;
			case DESTINATION_DROPBOX:
				size = Const.MAX_IMAGE_DROPBOX;
				break;
		}
		return size;
	}
		
	public Bitmap getPagePreview() {
		if(ORIENTATION_LANDSCAPE == mOrientation) {
			return mPagePreviewLandscape;
		}
		return mPagePreviewPortrait;
	}
	
	/**
	 * Number of presets visible for the current destination: the destination's cap, limited by how
	 * many presets were built, with unknown destinations treated as email.
	 */
	public int getPageCount() {
		int size = mPages.size();
		int i;
		switch(mDestination) {
		case DESTINATION_EMAIL:
			i = Math.min(Const.MAX_PRESETS_EMAIL, size);
			break;
		case DESTINATION_PICTURES:
			i = Math.min(Const.MAX_PRESETS_PICTURES, size);
			break;
		case DESTINATION_DROPBOX:
			i = Math.min(Const.MAX_PRESETS_DROPBOX, size);
			break;
		default:
			i = Math.min(Const.MAX_PRESETS_EMAIL, size);
			break;
		}
		return i;		
	}
	
	public Bitmap getImage(int pos) {
		Bitmap image = null;
		// The bounds check uses getPageCount rather than the list size, so presets past the
		// destination's count read as absent and return null here.
		if(pos < 0 || pos >= getPageCount()) return image;
		PageInfo p = mPages.get(pos);
		image = p.getImage(mOrientation);
		return image;
	}
	
	public int getShortSide(int pos) {
		int i = 0;
		if(pos < 0 || pos >= getPageCount()) return i;
		PageInfo p = mPages.get(pos);
		i = p.getShortSide();
		return i;
	}

	public int getLongSide(int pos) {
		int i = 0;
		if(pos < 0 || pos >= getPageCount()) return i;
		PageInfo p = mPages.get(pos);
		i = p.getLongSide();
		return i;
	}
	
	public int getOutputType(int pos) {
		// An out-of-range position falls back to PNG rather than failing.
		if ((pos < 0) || (pos >= getPageCount())) {
			return PageInfo.OUTPUT_TYPE_PNG;
		} else {
			PageInfo p = mPages.get(pos);
			return p.getOutputType();
		}
	}
	
	public String getDimensions(int pos) {
		String s = null;
		if(pos < 0 || pos >= getPageCount()) return s;
		int short_ = mPages.get(pos).getShortSide();
		int long_ = mPages.get(pos).getLongSide();
		// Landscape lists the long side first, e.g. "1280 x 800", and portrait gives "800 x 1280".
		if(ORIENTATION_LANDSCAPE == mOrientation) {
			s = long_ + " x " + short_;
		} else {
			s = short_ + " x " + long_;			
		}
		return s;
	}

	public String getPix(int pos) {
		String pix = null;
		if(pos < 0 || pos >= getPageCount()) return pix;
		// Area in millions, formatted with one decimal and grouping for the default locale, e.g.
		// 6400 * 4000 gives "25.6 " followed by the megapixel label.
		double mpix = (double) mPages.get(pos).getPixels() / (1000 * 1000);
		pix = String.format("%1$,.1f ", mpix) + mMegapixels;
		return pix;
	}

}
