// Stand-in for the Samsung pen SDK's listener interface (device SDK, not served by any registry):
// only the members that com.evrinex.ak.SPenListener implements.
package com.samsung.spensdk.applistener;

import android.view.MotionEvent;
import android.view.View;

public interface SPenTouchListener {
    void onTouchButtonDown(View view, MotionEvent event);

    void onTouchButtonUp(View view, MotionEvent event);

    boolean onTouchFinger(View view, MotionEvent event);

    boolean onTouchPen(View view, MotionEvent event);

    boolean onTouchPenEraser(View view, MotionEvent event);
}
