/*
 * Represents one brush by name and icon name, and reads or writes its settings through a map of
 * Property objects fetched from Property.getCurrentProperties() on first use. Size can be set as a
 * raw value or as a percentage of the property's range. updatePenMode sets the ignoreTouch
 * property from pen state and a shared preference.
 */
package com.cyvatro.sketchbookink.brush;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.preprocess.Preprocess_Pen;
import com.evrinex.ak.Property;

import java.util.Map;

public class Brush {

	private String mStrokeType;
	private String mIconName;
	private String mName;	
	private Map<String, Property> m_props;
	
	public Brush(String name, String iconName) {
		mIconName = iconName;
		mName = name;
	}
 
	public String getName() {
		return mName;
	}
	
	public String getIconName() {
		return mIconName;
	}
	
	public String getStrokeType() {
		// The stroke type is fetched once and cached; a null or empty cached value causes another
		// lookup.
		if (mStrokeType == null || mStrokeType.isEmpty()) {						
			Property strokeType = findProperty("strokeType");
			mStrokeType = strokeType.stringValue();
		}
		
		return mStrokeType;
	}
	
	public void setSize(double val)
	{
		Property size = findProperty("size");
		size.setDouble(val);		
	}
	
	public int getSize()
	{
		double value = findProperty("size").doubleValue();			
		return (int) value;
	}
	
	public int getSizePercentage()
	{
		Property size = findProperty("size");		
		double min = size.doubleValueMin();
		double max = size.doubleValueMax();
		double current = size.doubleValue();
		
		// Current size is divided by the span without subtracting min; with min 0, max 50 and size
		// 25 this returns 50.
		return (int)(100 * current / (max-min));
	}
	
	public void setSizePercentage(int percent)
	{
		Property size = findProperty("size");		
		double min = size.doubleValueMin();
		double max = size.doubleValueMax();
		
		// The inverse scaling: 40 percent of a 0 to 50 range gives a size of 20.
		double current = (max-min) * percent / 100.0;				
		
		setSize(current);
	}
	
	public void updatePenMode()
	{
		Property ignoreTouch_pty = findProperty("ignoreTouch");
	      			      
		boolean b;
	     
		// With a pen-detach listener, touch is ignored only when the pen is detached and the
		// pen-mode-only preference (default true) is on; otherwise the palette display flag takes
		// the place of the pen state.
		if (Preprocess_Pen.hasPenDetachedListener()) { 			
			b = (MainActivity.InkMainActivity().penIsDetached() &&
			     MainActivity.InkMainActivity().getSharedPrefs().getBoolean("com.cyvatro.sketchbookink.penmodeonly", true));
		}
		else
		   b = (MainActivity.InkMainActivity().getDisplayFlagForSBrushPalette() && 				
					 MainActivity.InkMainActivity().getSharedPrefs().getBoolean("com.cyvatro.sketchbookink.penmodeonly", true));										    										
	      
	    ignoreTouch_pty.setBool(b);
	}
	
	private Property findProperty(String name)
	{
		// The map is fetched once and reused by every later lookup on this brush.
		if (m_props == null) 
			m_props = Property.getCurrentProperties();
		
		return m_props.get(name);
	}
	
}
