/*
 * Wraps an opaque layer object and forwards selection, visibility, opacity and index queries to
 * static LayerEditorDelegate calls. Opacity is exposed as an integer from 0 to 100 and stored as a
 * fraction. getIndex re-reads the index from the delegate each time, so a value from setIndex
 * lasts only until the next getIndex.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.content.Context;

public class Layer{
    protected int mIndex;
    protected Object mLayerObj;

    public interface OnOpacityChangedListener {
        public void onOpacityChanged(int opacity);
    }
    public interface OnVisibleChangedListener {
        public void onVisibleChanged(boolean visible);
    }
    private OnOpacityChangedListener mOpacityListener = null;
    private OnVisibleChangedListener mVisibleListener = null;

    public Layer(Context context, Object layerObj) {
        mLayerObj = layerObj;
        // An overridable method called from the constructor runs a subclass override before that
        // subclass's own constructor body.
        updateIndex();
    }

    public void setOnOpacityChangedListener(OnOpacityChangedListener opacityListener) {
        mOpacityListener = opacityListener;
    }
    public void setOnVisibleChangedListener(OnVisibleChangedListener visibleListener) {
        mVisibleListener = visibleListener;
    }

    public int getIndex() {
        updateIndex();
        return mIndex;
    }
    public void setIndex(int index) {
        mIndex = index;
    }
    public Object getLayerObj() {
        return mLayerObj;
    }

    public void select() {
        LayerEditorDelegate.setCurrentLayer(mLayerObj);
    }
    public boolean isCurrent() {
        Object currLayerObj = LayerEditorDelegate.getCurrentLayer();
        // Equality is decided by the delegate, not by reference comparison.
        return LayerEditorDelegate.LayerObjEqual(mLayerObj, currLayerObj);
    }
    public void setVisible(boolean visible) {
        LayerEditorDelegate.setVisibility(mLayerObj, visible);
    }
    public boolean isVisible() {
        return LayerEditorDelegate.getVisibility(mLayerObj);
    }

    public int getOpacity() {
        double opacity = LayerEditorDelegate.getOpacity(mLayerObj);
        opacity = 100 * opacity;
        // For example, a stored 0.456 becomes 45.6 and rounds to 46.
        int opacityI = Math.round((float)opacity);
        return opacityI;
    }
    public void setOpacity(int opacity) {
        // For example, 50 is stored as 0.5; the listener then receives the integer that was passed
        // in, not a value read back from the delegate.
        LayerEditorDelegate.setOpacity(mLayerObj, opacity / 100.0f);
        if(mOpacityListener != null) {
            mOpacityListener.onOpacityChanged(opacity);
        }
    }

    public void updateIndex() {
        mIndex = LayerEditorDelegate.getLayerIndex(mLayerObj);
    }
}
