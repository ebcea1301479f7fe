/*
 * Turns Android MotionEvents into sequences of native calls, each given the handle that create
 * returned for the application. Finger input maps the masked action to a phase code (0 down, 1
 * move, 2 up, 3 cancel). Each event sends its batched historical samples first, then the current
 * sample. Pen input follows the same pattern for pointer 0 only, with pressure added and an eraser
 * flag chosen by the entry method. Every timestamp is converted from milliseconds to seconds, and
 * the view height is sent along with each coordinate pair.
 */
package com.evrinex.ak;

import android.view.MotionEvent;
import android.view.View;

public class TranslateEvent {
    private static String TAG = "TranslateEvent";

    /**
     * Handle from the native create call; it is the first argument of every native call below.
     */
    private long m_cpp = 0;

    public TranslateEvent(Application app) {
        m_cpp = create(app);
    }

    /**
     * Any other masked action, such as a hover, forwards nothing.
     */
    public boolean onTouchFinger(final View view, final MotionEvent motionEvent)
    {
        final int viewHeight = view.getHeight();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                processTouchEvent(motionEvent, viewHeight, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                processTouchEvent(motionEvent, viewHeight, 1);
                break;
            case MotionEvent.ACTION_CANCEL:
                processTouchEvent(motionEvent, viewHeight, 3);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                processTouchEvent(motionEvent, viewHeight, 2);
                break;
        }
        // True is returned for every action, including ones that forwarded nothing.
        return true;
    }

    public boolean onTouchPen(final View view, final MotionEvent motionEvent)
    {
        processPenEvent(motionEvent, view.getHeight(), false);
        return true;
    }

    public boolean onTouchPenEraser(final View view, final MotionEvent motionEvent)
    {
        processPenEvent(motionEvent, view.getHeight(), true);
        return true;
    }

    /**
     * Forwards to the native overload with this object's handle.
     */
    public void terminatePenInteraction()
    {
        terminatePenInteraction(m_cpp);
    }


    private native long create(Application app);

    /**
     * Older samples are sent before the current one, so the native side sees them in time order.
     * For example, 2 pointers with 3 history entries give startHistoricalTouchData(2, 3), then 6
     * historicalTouchData calls (history index outer, pointer inner), then startTouchEvent and 2
     * pointerData calls.
     */
    private void processTouchEvent(MotionEvent motionEvent, int height, int phase)
    {
        final int pointerCount = motionEvent.getPointerCount();
        final int historysize = motionEvent.getHistorySize();

        if (historysize > 0) {
            startHistoricalTouchData(m_cpp, pointerCount, historysize);
            for (int historyIndex = 0; historyIndex < historysize; historyIndex++) {
                // Milliseconds are scaled to seconds, so 1500 ms becomes 1.5.
                final double dEventTime = 0.001 * motionEvent.getHistoricalEventTime(historyIndex);

                for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
                    final int nId = motionEvent.getPointerId(pointerIndex);

                    final float fX = motionEvent.getHistoricalX(pointerIndex, historyIndex);
                    final float fY = motionEvent.getHistoricalY(pointerIndex, historyIndex);
                    historicalTouchData(m_cpp, nId, fX, fY, height, dEventTime);
                }
            }
        }

        // For POINTER_DOWN and POINTER_UP, the action index identifies which pointer changed.
        final int nActionIndex = motionEvent.getActionIndex();
        startTouchEvent(m_cpp, phase, pointerCount, nActionIndex);
        for (int nIndex = 0; nIndex < pointerCount; nIndex++) {
            final int nId = motionEvent.getPointerId(nIndex);

            final float fX = motionEvent.getX(nIndex);
            final float fY = motionEvent.getY(nIndex);
            final double dEventTime = 0.001 * motionEvent.getEventTime();
            // Both the pointer's position in this event and its id are passed, because only the id
            // stays stable across events.
            pointerData(m_cpp, nIndex, nId, fX, fY, height, dEventTime);
        }
    }

    /**
     * Only pointer 0 is read, both for historical samples and for the current one.
     */
    private void processPenEvent(MotionEvent motionEvent, int viewHeight, boolean pen_as_eraser)
    {
        final int historysize = motionEvent.getHistorySize();

        if (historysize > 0) {
            startHistoricalPenData(m_cpp, historysize);
            for (int h = 0; h < historysize; h++) {
                final float fX = motionEvent.getHistoricalX(0, h);
                final float fY = motionEvent.getHistoricalY(0, h);
                final float fPressure = motionEvent.getHistoricalPressure(0, h);
                final double dEventTime = 0.001 * motionEvent.getHistoricalEventTime(h);
                historicalPenData(m_cpp, fX, fY, viewHeight, fPressure, dEventTime);
            }
        }

        // The single-pointer assumption is checked only when Java assertions are enabled. getX,
        // getY and getPressure without an index read pointer 0.
        assert motionEvent.getPointerCount() == 1;
        final float fX = motionEvent.getX();
        final float fY = motionEvent.getY();
        final float fPressure = motionEvent.getPressure();
        final double dEventTime = 0.001 * motionEvent.getEventTime();
        // It stays -1 for CANCEL and any unlisted action, so no pen event is created, although
        // historical samples have already been sent above.
        int action = -1;
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                action = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                action = 1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                action = 2;
                break;
        }
        if (action >= 0) {
            createPenEvent(m_cpp, action, fX, fY, viewHeight, fPressure, pen_as_eraser, dEventTime);
        }
	}

    private native void startTouchEvent(long cpp, int phase, int count, int action_index);
    private native void startHistoricalTouchData(long cpp, int count, int historysize);
    private native void historicalTouchData(long cpp, int id, float x, float y, int view_height, double timestamp);
    private native void pointerData(long cpp, int position, int id, float x, float y, int view_height, double timestamp);

    private native void createPenEvent(long cpp, int action, float x, float y, int view_height, float pressure, boolean eraser, double timestamp);
    private native void startHistoricalPenData(long cpp, int historysize);
    private native void historicalPenData(long cpp, float x, float y, int view_height, float pressure, double timestamp);

    private native void terminatePenInteraction(long cpp);
}
