/*
 * Lays out the layer editor as a scrollable LayerListPanel at the top and a LayerControlPanel
 * pinned to the bottom. Measuring sizes the controller first and gives the list the height that
 * remains, and layout places the controller against the bottom edge. Updates and rebuilds refresh
 * the list panel first and then the controller. A flag records whether the list has scrolled since
 * it was last reset.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class LayerEditorView extends ViewGroup {

	private ScrollView mLayerListContainer = null;
	private LayerListPanel mLayerListView = null;
	private LayerControlPanel mLayerController = null;
	private boolean mHasBeenScrolled = false;
	
	public LayerEditorView(Context context) {
		super(context);

		// Returning true from shouldDelayChildPressedState delays the pressed state of rows so a
		// touch can become a scroll first; each scroll change sets mHasBeenScrolled.
		mLayerListContainer = new ScrollView(getContext()) {
			@Override
            public boolean shouldDelayChildPressedState() {
               return true;
            };
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                   super.onScrollChanged(l, t, oldl, oldt);
                   mHasBeenScrolled = true;
            };
		};
		
		mLayerListContainer.setVerticalFadingEdgeEnabled(true);
		mLayerListView = new LayerListPanel(getContext());
		mLayerListContainer.addView(mLayerListView);
		FrameLayout.LayoutParams layerListParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mLayerListContainer, layerListParam);

        
        mLayerController = new LayerControlPanel(getContext());
		FrameLayout.LayoutParams layerCtrlParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(mLayerController, layerCtrlParam);
	}

    public void updateUnderlayElement() {
    	mLayerListView.updateElement(LayerEditorDelegate.getUnderlayObj());
    	mLayerController.update();
    }
	
	public void updateElement(Object lyrObj) {
		mLayerListView.updateElement(lyrObj);
		
		mLayerController.update();
	}

	public void rebuild() {
		// Rebuilds every row of the list panel, then refreshes the controller to match.
		mLayerListView.recycleAndRebuildList();
		mLayerController.update();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// The list sits at the top-left at its measured size, whose height onMeasure has capped.
		mLayerListContainer.layout(0, 0, 
				mLayerListContainer.getMeasuredWidth(), mLayerListContainer.getMeasuredHeight());
		
		// The controller's bottom sits 3 above the view's bottom edge: with t 0, b 800 and a
		// controller height of 60, it spans 737 to 797.
		int controllerBottom = b - t - 3;
		int controllerTop = controllerBottom - mLayerController.getMeasuredHeight();
		mLayerController.layout(0, controllerTop, 
				mLayerController.getMeasuredWidth(), controllerBottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int destw = MeasureSpec.getSize(widthMeasureSpec);
		int desth = MeasureSpec.getSize(heightMeasureSpec);

		// The controller is measured first with the parent's specs, because the list's height
		// limit depends on it.
		mLayerController.measure(widthMeasureSpec, heightMeasureSpec);
		
		// The list gets at most the remaining height less 30: 800 available and a 60-high
		// controller give AT_MOST 710.
		int listh = desth - mLayerController.getMeasuredHeight() - 30;
		mLayerListContainer.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(listh, MeasureSpec.AT_MOST));
		
		// Width follows the list's desired width: taken as is when UNSPECIFIED, clamped to the
		// spec size when AT_MOST, and replaced by the spec size when EXACTLY.
		int finalw = 0;
		int desiredw = mLayerListContainer.getMeasuredWidth();

		if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			finalw = desiredw;
		} else if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			if(desiredw > destw)
				finalw = destw;
			else
				finalw = desiredw;
		} else if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			finalw = destw;
		}

		int controller_h = mLayerController.getMeasuredHeight();
		int list_h = mLayerListContainer.getMeasuredHeight();
		// Height is the sum of the two children's measured heights and does not include the 30
		// held back for the list.
		int finalh = controller_h + list_h;
		
		setMeasuredDimension(finalw, finalh);
	}
	
    public void setLayerElementVisibility(Object lyrObj, boolean v)
    {
    	// A null object is ignored.
    	if(lyrObj != null) {
    		mLayerListView.setLayerElementVisibility(lyrObj, v);
    	}
    }
    
    public ScrollView getScrollLayerList() {
    	return mLayerListContainer;
    }
    
    public void lockView(boolean b) {
    	mLayerListView.lockView(b);
    	mLayerController.lockView(b);
    }
    
    public void closeKeyboard() {
    	mLayerListView.closeKeyboard();
    }
    
    public void resetScrollFlag() {
    	// Clears the flag, so getScrollFlag then reports only scrolls that happen afterwards.
    	mHasBeenScrolled = false;
    }
    
    public boolean getScrollFlag() {
    	return mHasBeenScrolled;
    }

	public void resetDragDropStatus() {
		mLayerListView.resetDragDropStatus();
	}
}
