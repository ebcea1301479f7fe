/*
 * Owns the layer editor panel: it builds a LayerList from the framework and a LayerEditorView,
 * wraps the view in a grey-backed frame and adds it to the main activity's editor_layout. Changes
 * to the list or to its current layer rebuild the view, but only once initialization has finished.
 * show and hide toggle editor_layout and the main_open view, and each resyncs the current layer
 * through LayerEditorDelegate. The most recently constructed instance is kept statically and
 * returned by getLayerEditor, and many of the other public methods simply forward to the view.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.Property;

public class LayerEditor {

	/**
	 * Set by each constructor call, so it refers to the last instance built; null until the first
	 * one.
	 */
	private static LayerEditor mLayerEditor = null;
    /**
     * Stays 0 until initialize reads the session property; reachMax compares the list's layer
     * count against it.
     */
    public static int MaxLayerCount = 0;

	private LayerList mLayerList;

	private LayerEditorView mView = null;

	/**
	 * Set only after both the list and the view exist; layout and the list listeners check it so
	 * they never reach a null mView.
	 */
	private boolean mInitialized = false;

	
	/**
	 * The layer object currently being dragged, or null; its row is hidden in the list while it is
	 * set.
	 */
	private Object mDragLayerObj = null;

	private Context mContext;
	
	public LayerEditor(Context context) {
		mLayerEditor = this;
        this.mContext = context;
        initialize();
	}

    public static LayerEditor getLayerEditor()
    {
        return mLayerEditor;
    }
    
    public LayerList getLayerList() {
    	return mLayerList;
    }
    
	private void initialize() {
		if (!mInitialized) {
            String key = "ak.layerstack.maxNumLayers";
            Property pty_numLyrs = Property.getSessionProperties().get(key);
            // Two is added to the session's enumerated value, so a property value of 5 gives a
            // MaxLayerCount of 7.
            MaxLayerCount = pty_numLyrs.enumValue() + 2;

			// The list is built before the view; if its updateList fires listeners now,
			// mInitialized is still false, so they skip mView, which does not exist yet.
			initializeLayerList();
			initializeLayerListView();

            mInitialized = true;
		}
	}
    
    public void rebuild()
    {
        if (mInitialized)
        {
            // A fresh LayerList with new listeners replaces the old one instead of being updated;
            // the view is then rebuilt against it.
            mLayerList = null;

            initializeLayerList();

            mView.rebuild();
        }
        else
        {
            initialize();
        }
    }

	private void initializeLayerList() {
		mLayerList = new LayerList(mContext);
		mLayerList.setOnLayerListModifiedListener(new ListModifiedListener());
		mLayerList.setOnCurrentLayerChangedListener(new CurrentLayerChangedListener());
		// Loads the current layers at once, so the list is populated before anything reads it.
		mLayerList.updateList();
	}

	private void initializeLayerListView() {

        mView = new LayerEditorView(mContext);
        FrameLayout frame = new FrameLayout(mContext); // add background painter

        frame.setBackgroundResource(R.drawable.editor_background_grey);

		FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Shifts the view up by three inside the grey frame.
        contentParam.topMargin = -3;

		frame.addView(mView, contentParam);

        // add the frame to the editor RelativeLayout.
        RelativeLayout rl = (RelativeLayout)MainActivity.InkMainActivity().findViewById(R.id.editor_layout);
		
		RelativeLayout.LayoutParams contentFrameParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addView(frame, contentFrameParam);
	}

    public boolean reachMax()
    {
        // True once the count reaches or exceeds the limit, e.g. 7 layers with a MaxLayerCount of
        // 7.
        return (mLayerList.getLayerCount() >= MaxLayerCount);
    }

	public void layout(int l, int t, int r, int b) {
		// Layout requests before initialization are ignored.
		if(mInitialized) {
			mView.layout(l, t, r, b);
		}
	}

	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		mView.measure(widthMeasureSpec, heightMeasureSpec);
	}

	public int getMeasuredWidth() {
		return mView.getMeasuredWidth();
	}

	public int getMeasuredHeight() {
		return mView.getMeasuredHeight();
	}


	private class ListModifiedListener implements LayerList.OnLayerListModifiedListener {

		@Override
		public void modified(LayerList list) {
			onListModified();
		}
	}

	private class CurrentLayerChangedListener implements LayerList.OnCurrentLayerChangedListener {

		@Override
		public void changed(Layer layer) {
			onCurrentLayerChanged(layer);
		}
	}

	/**
	 * show makes main_open visible and attaches this, so a click there closes the editor.
	 */
	private View.OnClickListener mOnOutsideLayerEditorClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hide();
		}
	};
	
	public void show() {
		// initialize does nothing after the first time. The rest runs only when editor_layout is
		// not already visible, so repeated calls don't refresh or rebuild twice.
		initialize();
		
		View editor = MainActivity.InkMainActivity().findViewById(R.id.editor_layout);
		
		if(editor.getVisibility() != View.VISIBLE) {
			mLayerList.updateList();

			// The delegate's cached selection is reset to the framework's current paint layer
			// before the list highlights it, dropping any background or underlay selection.
			Object lyrObj = LayerEditorDelegate.resetCurrentLayerFromFramework();
			mLayerList.setCurrentLayerByLayerObj(lyrObj);

			mView.setVisibility(View.VISIBLE);
			editor.setVisibility(View.VISIBLE);
			
			View menu_view = MainActivity.InkMainActivity().findViewById(R.id.main_open);
			menu_view.setVisibility(View.VISIBLE);
			menu_view.setOnClickListener(mOnOutsideLayerEditorClick);
			
			mView.rebuild();
		}
		
	}

	public void hide() {
		View editor = MainActivity.InkMainActivity().findViewById(R.id.editor_layout);
		
		// Acts only if editor_layout is visible; it also resyncs the current layer from the
		// framework, so the delegate's cache matches the framework once the editor is closed.
		if(editor.getVisibility() == View.VISIBLE) {
			editor.setVisibility(View.GONE);
			
			
			View menu_view = MainActivity.InkMainActivity().findViewById(R.id.main_open);
			menu_view.setVisibility(View.GONE);
			
			Object lyrObj = LayerEditorDelegate.resetCurrentLayerFromFramework();
			mLayerList.setCurrentLayerByLayerObj(lyrObj);
		}
		
	}

	public void setRotation(float rotation) {
		if(mView != null) {
			mView.setRotation(rotation);
		}
	}

	public void setTranslationX(float translationX) {
		if(mView != null) {
			mView.setTranslationX(translationX);
		}
	}

	public void setTranslationY(float translationY) {
		if(mView != null) {
			mView.setTranslationY(translationY);
		}
	}

	public void forceLayout() {
		if(mView != null) {
			mView.forceLayout();
		}
	}
	
	public void lockLayerEditor(boolean b) {
		mView.lockView(b);
	}

    /**
     * Both listeners rebuild the whole view, not just the changed row.
     */
    private void onListModified() {
    	if(mInitialized)
			mView.rebuild();
    }

    private void onCurrentLayerChanged(Layer layer) {
    	if(mInitialized)
			mView.rebuild();
    }

	public void setDragLayerObj(Object dragLayerObj) {
		
		// Rows are swapped only when the object changes, tested by identity rather than
		// LayerObjEqual; passing null just restores the previously hidden row.
		if(mDragLayerObj != dragLayerObj) {
			if(mDragLayerObj != null) {
				mView.setLayerElementVisibility(mDragLayerObj, true);
			}
			
			if(dragLayerObj != null) {
				mView.setLayerElementVisibility(dragLayerObj, false);
			}
		}
		mDragLayerObj = dragLayerObj;
	}
	
	public Object getDragLayerObj() {
		return mDragLayerObj;
	}
	
	public void resetDragDropStatus() {
		mView.resetDragDropStatus();
	}
	
	public ScrollView getScrollLayerList() {
		return mView.getScrollLayerList();
	}
	
	public void updateUnderlayElement() {
		mView.updateUnderlayElement();
	}
	
	public void updateElement(Object lyrObj)
	{
		mView.updateElement(lyrObj);
	}
	
	public void closeKeyboard() {
		mView.closeKeyboard();
	}
	
	public void resetScrollFlag() {
		mView.resetScrollFlag();
	}
	
	public boolean getScrollFlag() {
		return mView.getScrollFlag();
	}
}
