/*
 * Bridges the layer editor to the drawing framework: each operation is a named
 * DynamicDispatch.callFunction call. Numbers cross as Double, colors as a Vector of four Doubles,
 * and images are exchanged as TemporaryObjects keys. Layers are plain objects compared by their
 * toString form. The background and underlay are the strings "Background" and "Underlay", which
 * route getters and setters to dedicated framework functions. The static mActiveLayerType and
 * mCurrentLayerObj cache the editor's selection: setCurrentLayer writes them, getCurrentLayer
 * checks them against the framework, and clearLayer acts on them.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.evrinex.ak.DynamicDispatch;
import com.evrinex.ak.TemporaryObjects;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class LayerEditorDelegate {

	/**
	 * Kinds of selection held in mActiveLayerType; only ePaintLayer uses mCurrentLayerObj.
	 */
	static private final int ePaintLayer = 0;
	static private final int eUnderlay = 1;
	static private final int eBackground = 2;

	/**
	 * Static state shared by every caller; the cached layer can outlive its framework layer, which
	 * getCurrentLayer checks for.
	 */
	static private Object   mCurrentLayerObj = null;
	static private int		mActiveLayerType = ePaintLayer;	
	
    /**
     * Two layers count as equal when their toString results match, so both must be non-null; the
     * marker strings match any object whose toString gives the same text.
     */
    public static boolean LayerObjEqual(Object layerObj1, Object layerObj2) {
		String s1 = layerObj1.toString();
		String s2 = layerObj2.toString();

		return s1.equals(s2);
	}
    
    public static int ColorObjectToInt(Object obj) {
    	// Expects a Vector of four Doubles in the range 0 to 1, ordered R, G, B, A, packed into
    	// ARGB. For example, 1.0, 0.5, 0, 1.0 gives 0xFFFF7F00. intValue truncates rather than
    	// rounds.
    	@SuppressWarnings({ "unchecked", "rawtypes" })
		Vector<Double> v = (Vector)obj;
    	
    	Double Rtemp = v.elementAt(0) * 255;
    	Double Gtemp = v.elementAt(1) * 255;
    	Double Btemp = v.elementAt(2) * 255;
    	Double Atemp = v.elementAt(3) * 255;
    	
    	return (Atemp.intValue() << 24)
    		| (Rtemp.intValue() << 16)
    		| (Gtemp.intValue() << 8)
    		| (Btemp.intValue());
    }
    
    /**
     * Inverse of ColorObjectToInt: 0xFFFF7F00 becomes 1.0, 127/255 ≈ 0.498, 0, 1.0, so a channel
     * of 0.5 comes back as 0.498 after a round trip.
     */
    public static Object ColorIntToObj(int c) {
    	
    	Vector<Double> v = new Vector<Double>(4);
    	v.add(0, Color.red(c) / 255.0);
    	v.add(1, Color.green(c) / 255.0);
    	v.add(2, Color.blue(c) / 255.0);
    	v.add(3, Color.alpha(c) / 255.0);
    	
    	return v;
    }

    public static String getName(Object layerObj) {
        return (String) DynamicDispatch.callFunction("layerName", layerObj);
    }

    public static void setName(Object layerObj, String name) {
        DynamicDispatch.callFunction("setLayerName", layerObj, name);
    }

    public static double getOpacity(Object layerObj) {
        double value;
        // Underlay opacity comes from a framework-wide call with no layer argument.
        if(isLayerObjAsUnderlay(layerObj)) {
            Object opacityObj = DynamicDispatch.callFunction("underlayOpacity");
            value = (Double)opacityObj;
        }
        else {
            Object opacityObj = DynamicDispatch.callFunction("layerOpacity", layerObj);
            value = (Double)opacityObj;
        }

        return value;
    }

    /**
     * A background object matches neither branch, so setting its opacity has no effect.
     */
    public static void setOpacity(Object layerObj, double d) {
        if(isLayerObjAsUnderlay(layerObj)) {
            Object valueObj = d;
            DynamicDispatch.callFunction("setUnderlayOpacity", valueObj);
        }
        else if(!isLayerObjAsBackground(layerObj)) {
            Object opacityObj = d;
            DynamicDispatch.callFunction("setLayerOpacity", layerObj, opacityObj);
        }
    }

    public static boolean getVisibility(Object layerObj) {
        boolean value;
        // Three-way routing: the underlay and the background each have their own framework getter,
        // and everything else is treated as a paint layer.
        if(isLayerObjAsUnderlay(layerObj)) {
            Object bObj = DynamicDispatch.callFunction("getUnderlayVisibility");
            value = (Boolean)bObj;
        }
        else if(isLayerObjAsBackground(layerObj)) {
            Object bObj = DynamicDispatch.callFunction("getBackgroundVisibility");
            value = (Boolean)bObj;
        }
        else {
            Object bObj = DynamicDispatch.callFunction("layerVisibility", layerObj);
            value = (Boolean)bObj;
        }

        return value;
    }

    public static void setVisibility(Object layerObj, boolean v) {
        Object bObj = v;
        if(isLayerObjAsUnderlay(layerObj)) {
            DynamicDispatch.callFunction("setUnderlayVisibility", bObj);
        }
        else if(isLayerObjAsBackground(layerObj)) {
            DynamicDispatch.callFunction("setBackgroundVisibility", bObj);
        }
        else {
            DynamicDispatch.callFunction("setLayerVisibility", layerObj, bObj);
        }
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 90 into the external MediaStore images collection,
     * titled with filename followed by the current time in milliseconds; I/O errors are printed
     * and swallowed.
     */
    public static void DEBUG_OUTPUT_BITMAP(Context context, Bitmap mBitmap, String filename) {
    	String s = filename + String.valueOf(System.currentTimeMillis());
    	ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, s);
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            OutputStream outStream;
                outStream = context.getContentResolver().openOutputStream(uri);
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                outStream.flush();
            outStream.close();
            Log.d("done", "done");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static Bitmap getThumbnail(Object layerObj) {
    	// The framework call and the image lookup run inside an ak Context created in Const mode
    	// and destroyed afterwards.
    	com.evrinex.ak.Context ctx = new com.evrinex.ak.Context();
    	ctx.create(com.evrinex.ak.Context.Mode.Const);
    	
    	Double size = 108.0;
    	// The framework returns a string key for a thumbnail of size 108, and TemporaryObjects
    	// resolves that key to the Bitmap.
    	Object keyObj = DynamicDispatch.callFunction("getLayerThumbnail", layerObj, size);
    	String key = (String)keyObj;
        Bitmap bitmap = TemporaryObjects.getImage(key);

    	ctx.destroy();
    	return bitmap;
    }
    
    public static int getBackgroundColor() {
    	Object obj = DynamicDispatch.callFunction("getBackgroundColor");
    	return ColorObjectToInt(obj);
    }
    
    public static void setBackgroundColor(int color) {
    	Object c = ColorIntToObj(color);
    	DynamicDispatch.callFunction("setBackgroundColor", c);
    }

    public static boolean isLayerObjAsBackground(Object layerObj) {
    	// A new String is built on each call, but LayerObjEqual compares text, so identity does
    	// not matter.
    	String s = new String("Background");
        return LayerObjEqual(s, layerObj);
    }

    public static Object getBackgroundObj() {
    	return new String("Background");
    }
    
    public static boolean hasUnderlay() {
    	return (Boolean) DynamicDispatch.callFunction("hasUnderlay");
    }

    public static boolean isLayerObjAsUnderlay(Object layerObj) {
    	String s = new String("Underlay");
        return LayerObjEqual(s, layerObj);
    }

    public static Object getUnderlayObj() {
    	return new String("Underlay");
    }

	public static void setUnderlayImage(Bitmap bitmap) {
		com.evrinex.ak.Context ctx = new com.evrinex.ak.Context();
		ctx.create(com.evrinex.ak.Context.Mode.Momentary);

		String key = TemporaryObjects.createImage(bitmap);
		DynamicDispatch.callFunction("setUnderlay", key);

		ctx.destroy();
	}

    public static Bitmap getUnderlayThumbnail() {
    	com.evrinex.ak.Context ctx = new com.evrinex.ak.Context();
		ctx.create(com.evrinex.ak.Context.Mode.Const);

    	// The requested size is the converted preview width from LayerEditorConfig, passed as a
    	// Double.
    	int previewIconW = LayerEditorConfig.getPreviewWidgetWidth();
    	Double size = (double)previewIconW;
    	Object keyObj = DynamicDispatch.callFunction("getUnderlayThumbnail", size);
    	String key = (String)keyObj;
    	Bitmap bitmap = TemporaryObjects.getImage(key);

		ctx.destroy();

    	return bitmap;
    }
    
    public static double getUnderlayAspectRatio() {
    	return (Double) DynamicDispatch.callFunction("getUnderlayAspectRatio");
    }

    public static int numOfLayers() {
        // The framework reports the count as a Double, truncated here to int.
        return ((Double) DynamicDispatch.callFunction("numLayers")).intValue();
    }

    public static Object getLayer(int layerIndex) {
        Double d = (double)layerIndex;
        return DynamicDispatch.callFunction("getLayer", d);
    }
    
    public static int getLayerIndex(Object obj) {
    	return ((Double) DynamicDispatch.callFunction("getLayerIndex", obj)).intValue();
    }

    public static Object getCurrentLayer() {
    	// Background and underlay selections return their marker strings without consulting the
    	// framework.
    	if(mActiveLayerType == eBackground)
    	{
    		return getBackgroundObj();
    	}
    	else if(mActiveLayerType == eUnderlay)
    	{
    		return getUnderlayObj();
    	}
    	else
    	{
    		// A cached paint layer is returned only if some framework layer still matches it by
    		// toString; the scan makes one getLayer call per layer.
    		if (mCurrentLayerObj != null)
        	{
    			int size = numOfLayers();
    	        for(int i = 0; i < size; i++)
    	        {
    	            Object lyrObj = getLayer(i);
    	            if(LayerObjEqual(lyrObj, mCurrentLayerObj))
    	            {
    	            	return mCurrentLayerObj;
    	            }
    	        }
        	}
    	}
    	// The cached layer is gone, so take the current layer from the framework.
    	mCurrentLayerObj = DynamicDispatch.callFunction("currentLayer");
    	return mCurrentLayerObj;
    }

	public static void setCurrentLayer(Object layerObj) {
		// Choosing the background or the underlay changes only mActiveLayerType and leaves
		// mCurrentLayerObj as it was.
		if(isLayerObjAsBackground(layerObj)) {
			mActiveLayerType = eBackground;
		}
		else if(isLayerObjAsUnderlay(layerObj)) {
			mActiveLayerType = eUnderlay;
		}
		else {
			mActiveLayerType = ePaintLayer;
			mCurrentLayerObj = layerObj;
	        
	        // The framework is told to switch only when its current layer differs from the one
	        // requested.
	        Object frameworkCurrLyrObj = DynamicDispatch.callFunction("currentLayer");
	        if(!LayerObjEqual(layerObj, frameworkCurrLyrObj))
	        {
	        	DynamicDispatch.callFunction("setCurrentLayer", layerObj);
	        }
		}
    }
    
    public static Object resetCurrentLayerFromFramework() {
    	Object lyrObj = DynamicDispatch.callFunction("currentLayer");
    	// Forces the selection back to a paint layer, discarding any background or underlay
    	// choice.
    	mActiveLayerType = ePaintLayer;
    	mCurrentLayerObj = lyrObj;
    	return lyrObj;
    }

    public static double getCanvasAspectRatio() {
    	return (Double) DynamicDispatch.callFunction("getCanvasAspectRatio");
    }

    public static Object addLayer() {
		com.evrinex.ak.Context ctx = new com.evrinex.ak.Context();
		ctx.create(com.evrinex.ak.Context.Mode.Momentary);

		// The current index is read before adding; with a current index of 2, the new layer is
		// moved to index 3, right after it.
		Object indexObj = DynamicDispatch.callFunction("currentLayerIndex");
		Double d = (Double)indexObj;
		int currIndex = d.intValue();

        Object newLayerObj = DynamicDispatch.callFunction("addLayer");
        moveLayer(newLayerObj, currIndex + 1);

		ctx.destroy();

        return newLayerObj;
    }

    public static void deleteLayer(Object layer) {
        DynamicDispatch.callFunction("deleteLayer", layer);
    }

	public static void clearLayer() {
		com.evrinex.ak.Context ctx = new com.evrinex.ak.Context();
		ctx.create(com.evrinex.ak.Context.Mode.Momentary);

		// Only paint layers and the underlay are cleared; a background selection matches no case,
		// and nothing happens.
		switch(mActiveLayerType) {
		case ePaintLayer:
			DynamicDispatch.callFunction("clearLayer", mCurrentLayerObj);
			break;

		case eUnderlay:
			DynamicDispatch.callFunction("clearUnderlay");
			break;
		}

		ctx.destroy();
    }

    public static void moveLayer(Object layer, int destIndex) {
        Double d = (double)destIndex;
        DynamicDispatch.callFunction("moveLayer", layer, d);
    }
    
    public static void showColorPicker(String key, boolean setGlobalColor) {
    	Boolean b = setGlobalColor;
    	DynamicDispatch.callFunction("showColorPicker2", key, b);
    }
}
