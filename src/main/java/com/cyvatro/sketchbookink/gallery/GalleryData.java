/*
 * Keeps one shared list of the sketch files found in the canvases folder on external storage,
 * newest first, along with the index of the selected sketch and a byte-bounded cache of their
 * thumbnails. The list is filled only by init, which clears it and the cache and then rescans the
 * folder; deleteSketch and copySketch edit it in place so that indexes stay aligned with the grid.
 * Opening, creating and saving documents, reading the current file name and finding each file's
 * embedded thumbnail are all done by calling named functions through DynamicDispatch. Callers go
 * through instance(), since the constructor is private.
 */
package com.cyvatro.sketchbookink.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;

import com.cyvatro.sketchbookink.layereditor.DensityAdaptor;
import com.evrinex.ak.DynamicDispatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Vector;

public class GalleryData {

	public static int PORTRAIT = 1;
	public static int LANDSCAPE = 2;

	// private member
	private String SKETCH_FOLDER = "/Autodesk/SketchBookInk/Canvases";
	/**
	 * Index into mSketches, or -1 for none. It is not adjusted when the list changes, which is why
	 * isSelected also checks it against the current size.
	 */
	private int mSelection = -1;
	private ArrayList<File> mSketches;
    private LruCache<String, Bitmap> mBmpCache = null;
    private static final String TAG = "GalleryData";
    
    @SuppressWarnings("unused")
	private GalleryData() {
    	super();
    	mSketches = new ArrayList<File>();
        // The LruCache counts bytes through sizeOf, so this keeps up to 1048576 bytes of bitmaps.
        mBmpCache = new LruCache<String, Bitmap>(1048576) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        
    	// The relative folder path is appended to the external storage root, so every path built
    	// from SKETCH_FOLDER is absolute.
    	String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	SKETCH_FOLDER = filePath + SKETCH_FOLDER;
    	Log.d(TAG, "SKETCH_FOLDER:" + SKETCH_FOLDER);
    }
    
    private static GalleryData mGalleryData = null;
    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static GalleryData instance() {
    	if (mGalleryData == null) {
    		mGalleryData = new GalleryData();
    	}
    	
    	return mGalleryData;
    }
    
    public boolean isSelected() {
    	int sel = getSelection();
    	// True only for 0 <= selection < size, so both -1 and an index left over from a longer
    	// list count as unselected.
    	return (sel >= 0 && sel < getSize());
    }
    public int getSelection() {
    	return mSelection;
    }
    public void setSelection(int selection) {
    	mSelection = selection;
    }    
    public void clearSelection() {
    	mSelection = -1;
    }
        
    /**
     * Selects the sketch whose absolute path equals the name of the open document, checking the
     * listed files in order and stopping at the first match. Returns false and leaves the
     * selection untouched when no document name is available or nothing matches.
     */
    public boolean setCurrentSelectionFromSystem() {
    	boolean result = false;
    	String currentName = (String)DynamicDispatch.callFunction("getCurrentDocumentFilename");
    	if (currentName != null && !currentName.isEmpty()) {
    		for (int i=0; i<getSize(); i++) {
    			File f = mSketches.get(i);
    			if (f != null) {
    				if (currentName.equals(f.getAbsolutePath())) {
    					setSelection(i);
    					result = true;
    					break;
    				}
    			}
    		}
    	}
    	
    	return result;
    }
    public String generateFileName() {
    	long ms = Calendar.getInstance().getTimeInMillis();
    	String extension = (String)DynamicDispatch.callFunction("getNativeFileExtension");
        return String.format("INK%d.%s", ms, extension);
    }    
    public String generateAbsoluteName() {
    	return SKETCH_FOLDER + "/" + generateFileName();
    }
    public int getSize() {
    	int size = 0;
    	if (mSketches != null) {
    		size = mSketches.size();
    	}
    	return size;
    }
    /**
     * Removes the entry from the list only if the file delete succeeds. Returns -1 when the index
     * is out of range or the file could not be deleted; otherwise returns the index to select
     * next, which keeps the same index when a later item exists and steps back otherwise. Deleting
     * index 4 of 5 leaves 4 items and returns 3, while deleting the only item returns 0 even
     * though the list is now empty.
     */
    public int deleteSketch(int index) {
    	int ni = -1;
	    File f = getSketch(index);
	    if (f != null) {
	    	// Check if we can delete the current selection
        	if (f.delete()) {
                mSketches.remove(index);
                ni = index;
                
                // Automatically figure out a new selection if possible
                if (ni > (getSize() - 1)) {
                	ni = getSize() - 1;
                }
                if (ni < 0) {
                	ni = 0;
                }
            }
        }
    	
    	return ni;
    }    
    public void openDocument(int index) {
    	// Out-of-range indexes are ignored without any call being made.
    	if (index >= 0 && index < getSize()) {
	    	File f = getSketch(index);
	    	if (f != null) {
	    		openDocumentByName(f.getAbsolutePath());
	    	}
    	}
    }
    public void createDocumentByAspect(boolean portrait) {
    	try {
    		// Always clear out the necessary controller variables
    		DynamicDispatch.callFunction("newDocumentSkipConfirm");
    		// Portrait passes 1.6 and landscape passes 0.625, which is 1/1.6, as the aspect ratio
    		// argument.
    		DynamicDispatch.callFunction("createCanvasWithAspectRatio", 
    				portrait ? 1.6 : 0.625);
    		
    	} catch (Exception e) {
    		Log.e(TAG, e.toString());
    	}
    }    
    private void openDocumentByName(String name) {
    	try {
    		if (name != null && !name.isEmpty()) {
    			DynamicDispatch.callFunction("openDocumentWithFilenameNoConfirm", name);
    		}
    	} catch (Exception e) {
    		Log.e(TAG, e.toString());
    	}
    }
    /**
     * Creates the sketch folder if needed, works out a thumbnail size from the canvas aspect ratio
     * and saves through DynamicDispatch. It saves under the current file name, or under a new
     * timestamped name in the sketch folder when useNewName is true or no current name exists.
     * Failures are logged and not passed on.
     */
    public void saveDocument(boolean useNewName) {
    	try {
    		File dir = new File(SKETCH_FOLDER);
            if (!dir.exists() || !dir.isDirectory()) {
            	dir.mkdirs();
            }
    	} catch (Exception e) {
    		Log.e(TAG, e.toString());
    	}
    	
    	try {
    		int tw = DensityAdaptor.getDensityIndependentValue(320),
    				th = DensityAdaptor.getDensityIndependentValue(320);
    		double ar = (Double)DynamicDispatch.callFunction("getCanvasAspectRatio");
    		// A ratio above 1 fixes the height at the 320 value and divides it by the ratio;
    		// otherwise the width is fixed at the 400 value and multiplied by the ratio. If the
    		// density values equal their inputs, a ratio of 1.6 gives th = 320 and tw = 200, and a
    		// ratio of 0.625 gives tw = 400 and th = 250. A ratio of zero or less keeps both at
    		// the 320 value.
    		if (0 < ar) {
    			if (ar > 1) {
    				th = DensityAdaptor.getDensityIndependentValue(320);
    				tw = (int) (th / ar);
    			} else {
    				tw = DensityAdaptor.getDensityIndependentValue(400);
    				th = (int) (tw * ar);
    			}
    		}
    		
    		String currentName = null;
    		if (!useNewName) {
    			currentName = (String)DynamicDispatch.callFunction("getCurrentDocumentFilename");
    		}
    		if (currentName == null || currentName.isEmpty()) {
    			currentName = GalleryData.instance().generateAbsoluteName();
    		}
    		
    		Log.d(TAG, "====== Saving File:" + currentName + ", tw:" + tw + ", th:" + th);
    		DynamicDispatch.callFunction("saveDocumentAsWithThumbSize", currentName,
    				Double.valueOf(tw), Double.valueOf(th));
    	} catch (Exception e) {
    		Log.d(TAG, e.toString());
    	}
    	
    }
    
    // Initiate a copy operation for the current file
    public int copySketch(int originalIndex) throws IOException {
    	int newIndex = -1;
    	File originalFile = getSketch(originalIndex);
    	if (originalFile == null)
    		return newIndex;
    	
    	FileChannel source = null;
		FileChannel destination = null;
		try {
			File newFile = new File(SKETCH_FOLDER, generateFileName());
	        source = new FileInputStream(originalFile).getChannel();
	        destination = new FileOutputStream(newFile).getChannel();
	        destination.transferFrom(source, 0, source.size());
	        source.close();
	        destination.close();
	        // The channels are set to null after closing so that the finally block does not close
	        // them a second time.
	        source = null;
	        destination = null;
	        
	        // Since this is a new file, add it to the head of the list
	        mSketches.add(0, newFile);
	        newIndex = 0;
	    }
	    catch (Exception e){
	    	Log.e(TAG, e.toString());
	    }
		finally {
			if (source != null)
				source.close();
			if (destination != null)
				destination.close();
		}
		
		return newIndex;
    }
    
    /**
     * Returns null for any index outside the list instead of throwing.
     */
    public File getSketch(int index) {
    	File sketch = null;
    	if (index >=0 && index < mSketches.size()) {
	    	try {
	    		sketch = mSketches.get(index);
	    	}catch (Exception e) {
	    		sketch = null;
	    	}
    	}
    	return sketch;
    }
    /**
     * Returns the thumbnail for the sketch at index, or null. A bitmap cached under the file name
     * is returned as is. Otherwise the offset and length of the PNG embedded in the file are
     * fetched through DynamicDispatch, that many bytes are read from that offset and decoded, and
     * a successful decode is cached. Any exception is logged and gives null.
     */
    public Bitmap getBitmap(int index) {
    	Bitmap bmp = null;
    	
    	try {
    		File f = getSketch(index);
	    	if (f == null)
	    		return bmp;
	    	
	    	String key = f.getName();
			bmp = mBmpCache.get(key);
			if (null == bmp) {
		    	@SuppressWarnings("unchecked")
				Vector<Double> tinfo = (Vector<Double>)
					DynamicDispatch.callFunction("getDocumentFileThumbnailPNGInfo", f.getAbsolutePath());
		    	
		    	// Only if the thumbnail info (offset, length) exists, read the embedded PNG
		    	if ( tinfo.size() > 1 ) {
		    		int toffset = tinfo.get(0).intValue();
		    		int tlength = tinfo.get(1).intValue();
		    		byte[] buffer = new byte[tlength];
		    		FileInputStream fis = new FileInputStream(f);
		    		fis.skip(toffset);
		    		fis.read(buffer, 0, buffer.length);
		    		fis.close();
		    		
		    		bmp = BitmapFactory.decodeByteArray(buffer, 0, tlength);
		    		if (bmp != null) {
			    		mBmpCache.put(key, bmp);
		    		}
		    	}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
    	return bmp;
    }
    
	/**
	 * Because the list is cleared before scanning, a missing or unreadable folder leaves it empty
	 * rather than keeping the old entries.
	 */
	public void init(boolean resetSelection) {
		// Will only update the list of files
		mSketches.clear();
		mBmpCache.evictAll();
		scanForSketches();
    	
    	// If first loading, reset the selection to -1
    	// Otherwise check the current selection in available in the updated list
    	if (resetSelection) {
    		clearSelection();
    		setCurrentSelectionFromSystem();
    	} else {
    		if (!isSelected()) {
    			Log.e(TAG, "Error: Current Selection is " + mSelection);
    		}
    	}
    }
	/**
	 * Fills the list with regular files only, newest first by modification time. If the folder
	 * does not exist or cannot be listed, the list is left as it was.
	 */
	private void scanForSketches() {
		File picDir= new File(SKETCH_FOLDER); 
		if (picDir.exists()) {
			File[] files = picDir.listFiles(); 
			if (files == null) {
				return;
			}
	    	Arrays.sort(files, new DateComparator());
	    	
			mSketches.clear();
			
			for (int i = 0; i < files.length; i++) { 
				if (!files[i].isDirectory())  {
					mSketches.add(files[i]);
					Log.d(TAG, "=========== files[" + i + "]: " + files[i].getAbsolutePath());
				}
			}
		}
	}    
    private class DateComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// Uses comparisons instead of subtracting the two long times, whose difference would
			// not fit the int result; equal times compare as 0.
			return (f1.lastModified() > f2.lastModified() ? -1 : 
				(f1.lastModified() == f2.lastModified() ? 0 : 1));
		}
    }
}
