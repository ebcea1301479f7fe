/*
 * Holds one shared manager with a fixed set of ten brushes: nine in the standard list, the
 * Pressure brush alone in the secondary list, and all ten in the global list. activateBrush
 * invokes the named tool through DynamicDispatch, records that brush as current, and notifies one
 * registered listener. The palette adapters call getCurrentBrush to decide which icon is drawn
 * pressed.
 */
package com.cyvatro.sketchbookink.brush;

import com.evrinex.ak.DynamicDispatch;
import com.evrinex.ak.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BrushManager {
	
	/**
	 * Created lazily by the first call to instance().
	 */
	private static BrushManager mManager;

	private ArrayList<Brush> mGlobalBrushes;
	private ArrayList<Brush> mStandardBrushes;
	private ArrayList<Brush> mSecondaryBrushes;
	private Brush mCurrentBrush;
	private Map<String, Property> m_props;
	/**
	 * Only one listener is held, so adding a listener replaces any earlier one.
	 */
	private OnBrushActivatedListener mListener;

	public interface OnBrushActivatedListener {
        public void onBrushActivated(Brush brush);
    }
	
	public void addOnBrushActivatedListener(OnBrushActivatedListener listener) {
        mListener = listener;       
    }
	
	/**
	 * Clears the listener whatever argument is passed.
	 */
	public void removeOnBrushActivatedListener(OnBrushActivatedListener listener) {
        mListener = null;
    }
	
	@SuppressWarnings("unused")
	private BrushManager() {
		Brush b;
		// The order of additions fixes the order brushes appear in each palette.
		ArrayList<Brush> brushes = new ArrayList<Brush>();
		mStandardBrushes = new ArrayList<Brush>();
		mSecondaryBrushes = new ArrayList<Brush>();
			
		b = new Brush("Velocity", "brush_velocity_33");
		brushes.add(b);
		mStandardBrushes.add(b);
		
		b = new Brush("VelocityHiAmp", "brush_velocity_66");
		brushes.add(b);
		mStandardBrushes.add(b);
		
		b = new Brush("TaperFade", "brush_tap_fade");
		brushes.add(b);
		mStandardBrushes.add(b);
					 										
		b = new Brush("Taper", "brush_tap");
		brushes.add(b);
		mStandardBrushes.add(b);					
																											 
		b = new Brush("Constant", "brush_constant");
		brushes.add(b);
		mStandardBrushes.add(b);											
									 								  								
		b = new Brush("TaperInv", "brush_invtap");
		brushes.add(b);
		mStandardBrushes.add(b);
												 															
		b = new Brush("TaperRound", "brush_tap_flat");
		brushes.add(b);
		mStandardBrushes.add(b);
		
		b = new Brush("EraseTaper", "brush_eraser_tap");
		brushes.add(b);
		mStandardBrushes.add(b);
		
		b = new Brush("EraseConstant", "brush_eraser_constant");
		brushes.add(b);
		mStandardBrushes.add(b);
		
		b = new Brush("Pressure", "brush_spen");
		brushes.add(b);
		mSecondaryBrushes.add(b);
				
		mGlobalBrushes = brushes;
		// Velocity, the first brush added, is current until another brush is activated.
		mCurrentBrush = mGlobalBrushes.get(0);
	}

	public static BrushManager instance()
	{
		if (mManager == null)
			mManager = new BrushManager();
		
		return mManager;
	}
	
	private Property findProperty(String name)
	{
		if (m_props == null) 
			m_props = Property.getSessionProperties();
		
		return m_props.get(name);
	}
	
	public void activateBrush(Brush brush) {		
		// The tool is invoked before mCurrentBrush changes, and the listener runs after, so a
		// listener sees the new brush both as its argument and through getCurrentBrush.
		DynamicDispatch.callFunction("invokeTool", brush.getName());
		
		mCurrentBrush = brush;
		
        if (mListener != null) {                        
        	mListener.onBrushActivated(brush);
        }
	}
	
	/**
	 * These getters return the manager's own lists, so changes made by callers are shared with it.
	 */
	public List<Brush> getGlobalBrushes() {
		return mGlobalBrushes;
	}
	
	public List<Brush> getStandardBrushes() {
		return mStandardBrushes;
	}
	
	public List<Brush> getSecondaryBrushes() {
		return mSecondaryBrushes;
	}
	
	public Brush getCurrentBrush()
	{
		return mCurrentBrush;
	}

}
