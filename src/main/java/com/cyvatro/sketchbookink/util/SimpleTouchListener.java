/*
 * Sends each touch to TranslateEvent, choosing onTouchPen when pointer 0 is a stylus and
 * onTouchFinger otherwise. While MainActivity's brush palette flag is set, finger strokes first
 * pass through onTouchFinger, which counts MOVE events and warns once per stroke about finger
 * drawing. It warns when the current brush's stroke type is "pressure", or when the pen-mode-only
 * preference (default true) was on at the stroke's DOWN. The warning is skipped while the color
 * picker is visible and for strokes that ever had two pointers; the event is always forwarded to
 * TranslateEvent afterwards.
 */
package com.cyvatro.sketchbookink.util;

import android.view.MotionEvent;
import android.view.View;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.brush.Brush;
import com.cyvatro.sketchbookink.brush.BrushManager;
import com.evrinex.ak.Application;
import com.evrinex.ak.DynamicDispatch;
import com.evrinex.ak.TranslateEvent;

public class SimpleTouchListener implements View.OnTouchListener 
{
    private TranslateEvent m_translateEvent;
    private static String TAG = "SimpleTouchListener";
    
    boolean mSingleFinger = true;
    boolean mHasShownWarning = false;
    int mMoveCounter = 0;
    /**
     * A stroke warns on its MOVE after the counter passes mMaxMove, or on UP once it has passed
     * mMinMove.
     */
    final int mMaxMove = 20;
    final int mMinMove = 1;
    
    boolean mCachePenMode = false; // caches the user setting
                                   // update at onTouch - DOWN
    
    public SimpleTouchListener(Application app) 
    {
        m_translateEvent = new TranslateEvent(app);
        reset();
    }
    
    private void reset()
    {
        mSingleFinger = true;
        mHasShownWarning = false;
        mMoveCounter = 0;       // reset moving times counter
        mCachePenMode = false;
    }
    private boolean colorPickerIsVisible(){
        return (Boolean) DynamicDispatch.callFunction("colorPickerIsVisible");
    }
    private boolean onTouchFinger(View view, MotionEvent ev){
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
            // A stroke that ended in a cancel left its counters set, so they are cleared here too.
            reset();
            // Read once per stroke at DOWN, so a preference change mid-stroke takes effect at the
            // next stroke.
            mCachePenMode = MainActivity.InkMainActivity().getSharedPrefs().getBoolean("com.cyvatro.sketchbookink.penmodeonly", true);
        }
        Brush currBrush = BrushManager.instance().getCurrentBrush();
        if( currBrush.getStrokeType().equals("pressure")){
            final int action = ev.getAction();
            final int fingersCount = ev.getPointerCount();
            if (action == MotionEvent.ACTION_UP) {
                // A tap with zero or one MOVE leaves the counter at 0 or 1 and gives no warning;
                // two or more MOVEs then a lift warns.
                if(!colorPickerIsVisible() && mMoveCounter>mMinMove && mSingleFinger && !mHasShownWarning)
                    MainActivity.InkMainActivity().onPressureBrushWarning(view);
                // Counters reset on UP and on DOWN, so every stroke starts from a clean state.
                reset();
            } else if (fingersCount == 2) {
                mSingleFinger = false;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // The counter grows on each MOVE until it reaches 21, so the 22nd MOVE of a
                // single-finger stroke warns and later ones do not.
                if (mMoveCounter > mMaxMove && mSingleFinger && !mHasShownWarning) {
                    if( !colorPickerIsVisible() )
                        MainActivity.InkMainActivity().onPressureBrushWarning(view);
                    // Set even when the color picker hid the warning, so that stroke cannot warn
                    // later.
                    mHasShownWarning = true;
                } else {
                    mMoveCounter ++;
                }
            }
        }else if( mCachePenMode ){
            final int action = ev.getAction();
            final int fingersCount = ev.getPointerCount();
            
            if (action == MotionEvent.ACTION_UP){
                if( !colorPickerIsVisible() && mMoveCounter>mMinMove && mSingleFinger && !mHasShownWarning)
                    MainActivity.InkMainActivity().onPenModeWarning(view);
                reset();
            }else if (fingersCount == 2){
                mSingleFinger = false;
            }
            
            if (action == MotionEvent.ACTION_MOVE){
                if( mMoveCounter > mMaxMove && mSingleFinger && !mHasShownWarning ) {
                    if( !colorPickerIsVisible() )
                        MainActivity.InkMainActivity().onPenModeWarning(view);
                    mHasShownWarning = true;
                }
                else{
                    mMoveCounter ++;
                }
            }
        }

        return m_translateEvent.onTouchFinger(view, ev);
    }
    
    public boolean onTouch(View view, MotionEvent ev) 
    {
        // Only the first pointer's tool type decides the route for the whole event.
        int toolType = ev.getToolType(0);
        
        if (toolType == MotionEvent.TOOL_TYPE_STYLUS)
        {
            return m_translateEvent.onTouchPen(view, ev);            
        }
        else if( MainActivity.InkMainActivity().getDisplayFlagForSBrushPalette())    //brush palette shown: check finger painting warnings
        {
            return onTouchFinger(view, ev);
        }
        else
        {
            // With the palette flag off, finger events skip the warning checks and the counters
            // are left untouched.
            return m_translateEvent.onTouchFinger(view, ev);
        }
    }   
}
