/*
 * Layer for the canvas background, whose object comes from LayerEditorDelegate.getBackgroundObj
 * instead of the constructor argument. Its index is fixed at -2. setIndex and the preview methods
 * assert false, so they throw only when assertions are enabled and otherwise do nothing.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.content.Context;
import android.graphics.Bitmap;

public class BackgroundLayer extends Layer {
    public BackgroundLayer(Context context) {
        super(context, null);
        mLayerObj = LayerEditorDelegate.getBackgroundObj();
    }

    @Override
    public void updateIndex() {
        // Also runs from the Layer constructor before mLayerObj is assigned, which is why it uses
        // a constant instead of asking the delegate.
        mIndex = -2;
    }

    @Override
    public void setIndex(int index) {
        assert(false);
    }


    public Bitmap getPreview(int w, int h) {
        assert(false);
        return null;
    }

    public void updatePreview(int w, int h) {
        assert(false);
    }
}
