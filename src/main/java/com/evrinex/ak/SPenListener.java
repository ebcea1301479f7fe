/*
 * Adapts the pen SDK's touch listener callbacks to a TranslateEvent built from the Application.
 * Finger, pen and eraser touches are forwarded and its boolean result is returned, a side-button
 * press ends the current pen interaction, and button release is ignored.
 */
package com.evrinex.ak;

import android.view.MotionEvent;
import android.view.View;

import com.samsung.spensdk.applistener.SPenTouchListener;

public class SPenListener implements SPenTouchListener {

    /////////////////////////////////// 
    //Constructor
    /////////////////////////////////// 
    /**
     * Constructor 
     * 
     * @param app An application reference
     */
    public SPenListener(Application app)
    {
        m_translateEvent = new TranslateEvent(app);
    }

    /////////////////////////////////// 
    //Overriden methods
    /////////////////////////////////// 
    public void onTouchButtonDown(View view, MotionEvent event) {
        // Pressing the button ends the pen interaction through the same path that callers use via
        // terminatePenInteraction.
        terminatePenInteraction();
    }

    public void onTouchButtonUp(View view, MotionEvent event) { }

    public boolean onTouchFinger(View view, MotionEvent event) {
        return m_translateEvent.onTouchFinger(view, event);
    }

    public boolean onTouchPen(View view, MotionEvent event) {
        return m_translateEvent.onTouchPen(view, event);
    } 

    public boolean onTouchPenEraser(View view, MotionEvent event) {
        return m_translateEvent.onTouchPenEraser(view, event);
    }

    /////////////////////////////////// 
    //Other methods
    /////////////////////////////////// 

    public void terminatePenInteraction() {
        // Public, so code holding this listener can end a pen interaction without a button event.
        m_translateEvent.terminatePenInteraction();
    }

    /////////////////////////////////// 
    //Private members
    /////////////////////////////////// 
    private TranslateEvent m_translateEvent;

    private static String TAG = "SPenListener";
}
