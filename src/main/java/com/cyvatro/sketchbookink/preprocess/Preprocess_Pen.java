/*
 * Static feature switches and pen setup for the drawing canvas. WantSamsungFeature and
 * hasPenDetachedListener report false, and WantPenUI reports true. initializePen sends canvas
 * touches to a SimpleTouchListener and hover events to the main activity.
 */
package com.cyvatro.sketchbookink.preprocess;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.util.SimpleTouchListener;
import com.evrinex.ak.Application;

public class Preprocess_Pen {

    static public boolean WantSamsungFeature()
    {
        return false;
    }

	static public boolean WantPenUI()
	{
		return true;
	}
	
    static public boolean hasPenDetachedListener()
    {
        return false;
    }

    static public void initializePenMenu(View sMenuView)
    {

    }
    
    public static void initializePen(Context context, View pCanvasView, Application pApp)
    {
        // The touch listener is built around pApp, so the canvas needs the app object before pen
        // setup runs.
        pCanvasView.setOnTouchListener(new SimpleTouchListener(pApp));
        pCanvasView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    MainActivity.InkMainActivity().onHover();
                    // Returning false leaves the hover event unconsumed, so the view's own hover
                    // handling still runs.
                    return false;
                }
            });        
    }
    static public void unregisterPen(Context context)
    {
    }



    
}
