/*
 * Keeps the palette colors and the active color in step with the drawing engine's session
 * properties "ak.color" and "ak.colorPalette.N". The singleton's constructor reads the palette
 * size and each slot into SkbColor objects, then subscribes to "ak.color", so a change made in the
 * engine comes back through setActiveColor(int). setActiveColor(SkbColor) is the main path. It
 * refuses to act during a stroke, sends the color to the engine as 0..1 channels, notifies
 * listeners, then writes the color into the matching palette property and refreshes the palette
 * view.
 */
package com.cyvatro.sketchbookink.color;

import android.util.Log;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.widget.Palette;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.DynamicDispatch;
import com.evrinex.ak.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColorManager {

    public interface OnActiveColorChangedListener {
        public void onActiveColorChanged(SkbColor c);
    }

    /**
     * One entry per palette slot, in "ak.colorPalette.N" order; the palette adapter is built over
     * these same objects.
     */
    private ArrayList<SkbColor> mColors;
    /**
     * May be the very object held in mColors (the constructor uses slot 0), which is how in-place
     * edits reach a palette entry.
     */
    private SkbColor mCurrentColor;
    private ArrayList<OnActiveColorChangedListener> mListeners = new ArrayList<OnActiveColorChangedListener>();

    public void addOnActiveColorChangedListener(OnActiveColorChangedListener l) {
        // A listener already in the list is skipped, so it is notified once even if added twice.
        if(!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public void removeOnActiveColorChangedListener(OnActiveColorChangedListener l) {
        mListeners.remove(l);
    }

    /**
     * The first call runs the constructor, which reads the session properties, so those must exist
     * by then.
     */
    public static ColorManager instance() {
        if(mInstance == null) {
            mInstance = new ColorManager();
        }
        return mInstance;
    }

    private Property findProperty(String name) {
        // The session property map is fetched once and reused for every later lookup.
        if (props == null) {
            props = Property.getSessionProperties();
        }
        Property pty = props.get(name);
        return pty;
    }

    public SkbColor getCurrentColor() {
        
        // Each call replaces mCurrentColor with a fresh object built from "ak.color", so after
        // this call later in-place edits no longer reach a palette entry.
        Property colorProperty = findProperty("ak.color");
        int colorValue = colorProperty.colorValue();
        mCurrentColor = new SkbColor(colorValue);

        return mCurrentColor;
    }
    
    public List<SkbColor> getColors() {
        return mColors;
    }

    public void setActiveColor(SkbColor color) {
        // During a stroke nothing changes: no field, engine call, listener or palette update.
        Boolean inStroke = (Boolean)DynamicDispatch.callFunction("inStroke");
        if (inStroke == true) {
            Log.d("ColorManager", "can't set active color because brush is in stroke");
            return;
        }

        mCurrentColor = color;
        //if not equal
        Property colorProperty = findProperty("ak.color");
        int colorValue = colorProperty.colorValue();
        // The engine is only called when its value differs, which keeps the "ak.color"
        // notification from echoing back. Channels are divided by 255.0, so 255 becomes 1.0 and
        // 128 becomes about 0.502.
        if(mCurrentColor.getColor() != colorValue) 
            DynamicDispatch.callFunction("setActiveColor",(color.R()/255.0),(color.G()/255.0),(color.B()/255.0),(color.A()/255.0));

        for(OnActiveColorChangedListener l : mListeners) {
            if(l != null) {
                l.onActiveColorChanged(color);
            }
        }
                
        //set ak.colorPalette
        MainActivity activity = MainActivity.InkMainActivity();
        Palette colorPalette = (Palette)activity.findViewById(R.id.color_palette);
        ColorPaletteAdapter colorAdapter = (ColorPaletteAdapter)colorPalette.getAdapter();
        // SkbColor does not override equals, so this lookup matches by identity. Only an object
        // taken from the palette list yields an index; a new SkbColor gives -1 and no palette
        // property is written.
        int paletteIndex = colorAdapter.getPosition(mCurrentColor);
        if(paletteIndex >= 0 && paletteIndex < colorAdapter.getCount()) {
            String name = "ak.colorPalette." + paletteIndex;
            colorProperty = findProperty(name);
            colorValue = colorProperty.colorValue();
            if(mCurrentColor.getColor() != colorValue) {
                // The slot property is written only when it differs, so an unchanged color causes
                // no property change.
                colorProperty.setColor(mCurrentColor.getColor());
            }
            colorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes into the current SkbColor in place; if that object is a palette entry, the palette
     * slot changes with it. Like setActiveColor(SkbColor), it changes nothing during a stroke.
     */
    public void setActiveColor(int color) {
        // Compares first, so an equal value skips the stroke query entirely. For example, engine
        // value 0xff0000ff against current 0xffff0000 rewrites the current object and then runs
        // the full update.
        if(mCurrentColor.getColor() != color && !(Boolean)DynamicDispatch.callFunction("inStroke")) {
            mCurrentColor.setColor(color);
            setActiveColor(mCurrentColor);
        }
    }

    /**
     * Swaps in a new object with the same value, so later setActiveColor(int) calls stop editing
     * the palette entry that was active.
     */
    public void unlinkActiveColor() {
        int color = mCurrentColor.getColor();
        mCurrentColor = new SkbColor(color);
    }

    private ColorManager() {
        //init mColors
        ArrayList<SkbColor> colors = new ArrayList<SkbColor>();

        //get colorPaletteSize from ak
        String enumName = "ak.colorPalette.size";
        Property sizeProperty = findProperty(enumName);
        // The palette size is stored as an enum value; slots 0 to size-1 are read in order.
        int colorPaletteSize = sizeProperty.enumValue();
        
        for (int i=0; i<colorPaletteSize; i++){
            String colname = "ak.colorPalette." + i;
            Property colorProperty = findProperty(colname);
            int colVal = colorProperty.colorValue();
            colors.add(new SkbColor(colVal));            
        }

        mColors = colors;
        // Needs a palette size of at least 1, otherwise get(0) throws IndexOutOfBoundsException.
        mCurrentColor = mColors.get(0);

        //follow changes of ak.color
        Property ptyCol = findProperty("ak.color");
        // An engine-side change to "ak.color" is routed through setActiveColor(int), which may
        // write into a linked palette entry.
        ptyCol.setNotification(new Property.INotification() {
            @Override
            public void onModifying(Property pty, Property.ModType mType) {
                Property ptyCol = findProperty("ak.color");
                int colVal = ptyCol.colorValue();
                if(mCurrentColor.getColor() != colVal) {
                    ColorManager.this.setActiveColor(colVal);    
                }
            }
        });
    }
    private Map<String, Property> props;
    private static ColorManager mInstance = null;
}
