/*
 * Shows the layer list as a vertical stack of LayerElement rows and lets the user reorder layers
 * by drag and drop. recycleAndRebuildList syncs the rows with LayerList and sorts them so the
 * highest layer index is the top row; onMeasure and onLayout then stack them using the first row's
 * size. During a drag, the listener tracks a drop row, lays out the other rows around it through
 * draggingLayout, and drives a Handler loop that auto-scrolls the enclosing ScrollView near its
 * edges. On drop it maps the row to a delegate position and moves the layer; drag state lives in
 * static fields and in LayerEditor's drag object.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.color.ColorManager;
import com.cyvatro.sketchbookink.widget.IndicatorPopup;
import com.cyvatro.sketchbookink.widget.coloreditor.ColorWheelPanel;
import com.cyvatro.sketchbookink.widget.coloreditor.OnColorChangeListener;
import com.cyvatro.sketchbookink_gen.R;

import java.util.ArrayList;

public class LayerListPanel extends ViewGroup {
	/**
	 * Gap in pixels used only by getListHeight and getListWidth; onLayout places rows with no gap.
	 */
	private static int 					mSpace = 5;
	private ArrayList<LayerElement> 	mElements;
	/**
	 * Row, counted from the top, where the dragged layer would land; it is -1 only until the first
	 * setDropOverIndex call, which never leaves it negative.
	 */
	private int							mDropOverIndex=-1;
	private IndicatorPopup				mPopup;
	/**
	 * This handler and the auto-scroll fields below are static, so every panel instance shares
	 * them and each constructor replaces mHandler.
	 */
	private static Handler              mHandler = null;
	private static boolean				mAutoScrollIsOn = false;
	private static int					mScrollBy = 0;
	private final int					mAutoScrollDelay;
	private final int					mAutoScrollMargin;
	private final int					mAutoScrollIncrement;
	/**
	 * Last drag position in panel coordinates; the auto-scroll loop advances the Y by each scroll
	 * step so the drop row follows the content scrolling under a held position.
	 */
	private static int					mDragEventPosX = 0;
	private static int					mDragEventPosY = 0;
	
	/**
	 * Stops auto-scroll, shows every row again and clears the editor's drag object, undoing any
	 * setLayerElementVisibility hiding.
	 */
	public void resetDragDropStatus() {
		mAutoScrollIsOn = false;
		for(int i=0; i<mElements.size(); i++) {
			LayerElement le = mElements.get(i);
			le.setVisibility(View.VISIBLE);
		}
		LayerEditor.getLayerEditor().setDragLayerObj(null);
	}
	
	public void setLayerElementVisibility(Object lyrObj, boolean v) {
		if (lyrObj != null) {
			int index = getElementIndexFromObj(lyrObj);
			LayerElement le = mElements.get(index);
			le.setVisibility(v ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Clamps the drop row to 0 .. size-3, keeping it out of the last two rows. Example with 6
	 * rows: 5 becomes 3 and -1 becomes 0; with one or two rows both clamps fire and the result is
	 * 0.
	 */
	private void setDropOverIndex(int i) {
    	mDropOverIndex = i;
    	// we cannot put dragged layer to the top of background layer
    	if( mDropOverIndex >= mElements.size()-2 ) {
    		mDropOverIndex = mElements.size() - 2 - 1;
		}
    	// we cannot put dragged layer to the bottom of underlay layer
    	if( mDropOverIndex <= 0 ) {
    		mDropOverIndex = 0;
		}
    }
	
	
	/**
	 * Like onLayout, but places rows as if the dragged row already sat at the drop row, so the
	 * others open a gap there; the dragged row itself is left where it is.
	 */
	private void draggingLayout(int w, int h) {
		int count = mElements.size();
		int eh = mElements.get(0).getMeasuredHeight();
		int ew = mElements.get(0).getMeasuredWidth();
		
		Object dragLyrObj = LayerEditor.getLayerEditor().getDragLayerObj();
		int dragIndex = getElementIndexFromObj(dragLyrObj);
		
		if (dragIndex != -1 && mDropOverIndex != -1) {

			// clone the elements
			ArrayList<LayerElement> elementsInDragging = new ArrayList<LayerElement>();
			for (int i = 0; i < count; i++) {
				elementsInDragging.add(mElements.get(i));
			}
			
			// Example: rows A B C D, drag index 0, drop row 2: the copy becomes B C A D, so B and
			// C move up one slot and D stays at row 3.
			LayerElement dragElement = elementsInDragging.get(dragIndex);
			elementsInDragging.remove(dragIndex);
			elementsInDragging.add(mDropOverIndex, dragElement);
						
			for (int i = 0; i < count; i++) {
				LayerElement lm = elementsInDragging.get(i);
				if (lm != dragElement) {
					int top = i * eh;
					int bottom = top + eh;
					lm.layout(0, top, ew, bottom);
				}
			}
		}
		else {
			// Without both a dragged row and a drop row, falls back to the plain stacking onLayout
			// uses.
			for(int i=0; i<count; i++) {
				LayerElement lm = mElements.get(i);
				int top = i*eh;
				int bottom = top + eh;
				lm.layout(0, top, ew, bottom);
			}
		}
        
    }

	/**
	 * Each row is placed at i times the first row's measured height and given the first row's
	 * width, so rows are treated as one size; the l, t, r, b bounds are not read.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = mElements.size();
		int eh = mElements.get(0).getMeasuredHeight();
		int ew = mElements.get(0).getMeasuredWidth();
		
		for(int i=0; i<count; i++) {
			LayerElement lm = mElements.get(i);
			int top = i*eh;
			int bottom = top + eh;
			lm.layout(0, top, ew, bottom); 
		}
	}

	/**
	 * Passes the panel's own specs to every row and reports the widest row and the summed heights.
	 * Example: rows 80, 80 and 90 tall give 250.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count         = mElements.size();
		int finalw        = 0;
		int finalh        = 0;
		
		for(int i=0; i<count; i++) {
			mElements.get(i).measure(widthMeasureSpec, heightMeasureSpec);
			if ( mElements.get(i).getMeasuredWidth() > finalw ) {
				finalw = mElements.get(i).getMeasuredWidth();
			}
			finalh += mElements.get(i).getMeasuredHeight();
		}
		setMeasuredDimension(finalw, finalh);
	}
	
	/**
	 * Does nothing while LayerList reports no layers, leaving the current rows in place.
	 */
	public void recycleAndRebuildList() {
		int layercount = LayerEditor.getLayerEditor().getLayerList().getLayerCount();
		if (layercount > 0) {
			// Add new elements
			for (int i = 0; i < layercount; i++) {
				Layer layer = LayerEditor.getLayerEditor().getLayerList().getLayer(i);
				if (layer == null) {
					Log.d("Layer Editor", "NULL Layer!");
				}
				// exist(Layer) compares by reference, so a layer matches a row only through the
				// identical wrapper object.
				if (!exist(layer)) {
					addElement(layer);
				}
			}
			// Remove elements that are no longer used
			int elementcount = mElements.size();
			// Backwards so removals don't skip rows; a row is dropped when its wrapper is not
			// among LayerList's first getLayerCount entries.
			for (int i = elementcount - 1; i >= 0; i--) {
				LayerElement element = mElements.get(i);
				if (!exist(element)) {
					mElements.remove(element);
					removeView(element);
				}
			}
						
			// Reorder view list
			ArrayList<LayerElement> newlist = new ArrayList<LayerElement>();
			int count = mElements.size();
			for (int i = 0; i < count; i++) {
				LayerElement e = bottomElement(mElements);
				newlist.add(0, e);
				mElements.remove(e);
			}
			// Views are re-added in the new order so child order matches mElements.
			removeAllViews();
			for(int i=0; i<count; i++) {
				addView(newlist.get(i));
			}
			
			mElements = newlist;
			
			assert mElements.size() == layercount;
			
			// forceLayout requests a new layout pass for the reordered rows; updateAllElements
			// then refreshes each row's widgets.
			forceLayout();
			updateAllElements();
		}
	}
	
	public LayerListPanel(Context context) {
		super(context);
		
		mAutoScrollMargin = 60;	// When the dragging point is close to the top or bottom, it will enable auto scrolling
		mAutoScrollIncrement = 20; // When dragging point close to top or bottom, we will scroll the list item by mAutoScrollIncrement pixel
		mAutoScrollDelay = 50;
		mElements         = new ArrayList<LayerElement>();
		setBackgroundResource(R.drawable.layer_layerlist_background);
		
		// Auto-scroll loop: while the flag is on it scrolls by mScrollBy, shifts the stored Y by
		// the same amount, recomputes the drop row, lays out again and reposts itself after
		// mAutoScrollDelay ms. Clearing mAutoScrollIsOn ends it at the next message.
		mHandler = new Handler() {

        	@Override

        	public void handleMessage(Message msg) {
				if (mAutoScrollIsOn) {
					ScrollView scrView = LayerEditor.getLayerEditor().getScrollLayerList();
					scrView.smoothScrollBy(0, mScrollBy);
					mDragEventPosY += mScrollBy;
					int index = getElementIndexFromPos(mDragEventPosX, mDragEventPosY) + 1;
					LayerListPanel.this.setDropOverIndex(index);
					LayerListPanel.this.draggingLayout(getWidth(), getHeight());
					mHandler.sendEmptyMessageDelayed(0, mAutoScrollDelay);
				}
        	}
        	
		};
		
		// Returning true for every action keeps this panel receiving the rest of the drag's
		// events.
		setOnDragListener(new View.OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {
				if (event.getAction() == DragEvent.ACTION_DRAG_STARTED
						|| event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
					
					Object dragLyrObj = LayerEditor.getLayerEditor().getDragLayerObj();
					// The drag object is read from the event's local state only while the editor
					// holds none; later STARTED or ENTERED events reuse the stored one.
					if (dragLyrObj == null) {
						dragLyrObj = event.getLocalState();
						LayerEditor.getLayerEditor().setDragLayerObj(dragLyrObj);
						
						mAutoScrollIsOn = false;
					}
					// Starts the drop row at the dragged row's own position; an unknown object
					// gives -1, which setDropOverIndex turns into 0.
					int index = getElementIndexFromObj(dragLyrObj);
					LayerListPanel.this.setDropOverIndex(index);
				}
				else {
					if (event.getAction() == DragEvent.ACTION_DROP) {
						Object dragLayerObj = LayerEditor.getLayerEditor().getDragLayerObj();						
						mAutoScrollIsOn = false;
						LayerEditor.getLayerEditor().setDragLayerObj(null);
						if (dragLayerObj != null) {
							// Since setDropOverIndex never yields -1, this fails only when no drag
							// event set a row before the drop.
							if (mDropOverIndex != -1) {
								// Rows count from the top and exclude the last two, delegate
								// positions count from the bottom: with 6 rows, drop row 0 gives 3
								// and drop row 3 gives 0.
								int destIndex = mElements.size() - mDropOverIndex - 3;
								LayerEditorDelegate.moveLayer(dragLayerObj, destIndex);
								// The delegate moves first; LayerList then resyncs and the rows
								// are rebuilt and resorted from it.
								LayerEditor.getLayerEditor().getLayerList().updateList();
								recycleAndRebuildList();
							}
						}
					}
					else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
						mAutoScrollIsOn = false;
						LayerEditor.getLayerEditor().setDragLayerObj(null);
					}
					else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
						mAutoScrollIsOn = false;
						LayerEditor.getLayerEditor().setDragLayerObj(null);
					}
					else {
						// Any other action, such as a location update, lands here.
						ScrollView scrView = LayerEditor.getLayerEditor().getScrollLayerList();

						mDragEventPosX = (int)event.getX();
						mDragEventPosY = (int)event.getY();

						Rect bounds = new Rect();
						scrView.getHitRect(bounds);
						// Within mAutoScrollMargin px of the visible top it scrolls up by
						// mAutoScrollIncrement, near the visible bottom it scrolls down, elsewhere
						// it stops. Example: scrollY 200 and height 500 scroll up at Y 260 or less
						// and down at Y 640 or more.
						if (mDragEventPosY <= scrView.getScrollY() + mAutoScrollMargin) {
							mScrollBy = -mAutoScrollIncrement;
							mAutoScrollIsOn = true;
						}
						else if (mDragEventPosY >= scrView.getScrollY() + scrView.getHeight() - mAutoScrollMargin) {
							mScrollBy = mAutoScrollIncrement;
							mAutoScrollIsOn = true;
						}
						else {
							mScrollBy = 0;
							mAutoScrollIsOn = false;
						}
						// hasMessages keeps a single loop running however many location events
						// arrive.
						if (mAutoScrollIsOn && !mHandler.hasMessages(0)) {
							mHandler.sendEmptyMessage(0);
						}
						// This event also scrolls one step itself, apart from the handler loop.
						scrView.smoothScrollBy(0, mScrollBy);
						mDragEventPosY += mScrollBy;
						
						// getElementIndexFromPos subtracts one and this adds it back, so the drop
						// row is the row under Y. Example: row height 80 and Y 250 give 3.
						int index = getElementIndexFromPos(mDragEventPosX, mDragEventPosY) + 1;
						LayerListPanel.this.setDropOverIndex(index);
						LayerListPanel.this.draggingLayout(getWidth(), getHeight());
					}
				}
				return true;
			}
			
		});
	}
	
	
	/**
	 * Rows plus a gap above, between and below them: 4 rows of 100 px with mSpace 5 give 400 + 25
	 * = 425.
	 */
	public int getListHeight() {
		return mElements.size() * LayerEditorConfig.getLayerElementHeight() + (mElements.size()+1) * mSpace;
	}
	
	public int getListWidth() {
		return LayerEditorConfig.getLayerElementWidth() + (mSpace * 2);
	}		
	
	
	/**
	 * Returns the row with the lowest layer index, the earliest one on ties, or null for a null or
	 * empty list.
	 */
	private LayerElement bottomElement(ArrayList<LayerElement> list) {
		LayerElement element = null;
		if (list != null && list.size() > 0) {
			element = list.get(0);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getLayer().getIndex() < element.getLayer().getIndex()) {
					element = list.get(i);
				}
			}
		}
		return element;
	}
	
	/**
	 * Position of the first row whose layer object matches, or -1 for null or no match.
	 */
	private int getElementIndexFromObj(Object lyrObj) {
		int rc = -1;
		if (lyrObj != null) {
			int count = mElements.size();
			for (int i = 0; i < count; i++) {
				LayerElement lm = mElements.get(i);
				Object obj = lm.getLayer().getLayerObj();
				if (LayerEditorDelegate.LayerObjEqual(lyrObj, obj)) {
					rc = i;
					break;
				}
			}
		}
		return rc;
	}
	
	/**
	 * Maps y to the row above the one it falls in; with 0 elements the height is 0 and the
	 * division yields infinity, which the int cast clamps.
	 */
	private int getElementIndexFromPos(int x, int y) {
		int index;
		int count = mElements.size();
		int elementheight = 0;
		if (count > 0) {
			elementheight = mElements.get(0).getMeasuredHeight();
		}
		// Example: row height 80 and y 250 give 3 - 1 = 2.
		index = (int)((float)y / elementheight) - 1;
		return index;
	}
	
	
	private boolean exist(Layer layer) {
		boolean ret = false;
		int count = mElements.size();
		for (int i = 0; i < count; i++) {
			if (mElements.get(i).getLayer() == layer) {
				ret = true;
				break;				
			}
		}
		return ret;
	}
	
	/**
	 * Checks against LayerList's cached count, so it sees the list as of its last updateList.
	 */
	private boolean exist(LayerElement element) {
		boolean ret = false;
		int count = LayerEditor.getLayerEditor().getLayerList().getLayerCount();
		for (int i = 0; i < count; i++) {
			if (LayerEditor.getLayerEditor().getLayerList().getLayer(i) == element.getLayer()) {
				ret = true;
				break;				
			}
		}
		return ret;
	}
	
	/**
	 * Each row reports taps to updateSelected and its own changes to updateElement, which
	 * refreshes only the rows for that layer object.
	 */
	private void addElement(Layer layer) {
		LayerElement element = new LayerElement(getContext(),layer);
		element.setOnSelectedListener(new LayerElement.OnSelectedListener() {
			@Override
			public void selected(Layer layer, LayerElement element) {
				updateSelected(layer,element); 
			}
		});
		element.setOnLayerModifiedListener(new LayerElement.OnLayerModifiedListener() {
			@Override
			public void modified(Layer layer, LayerElement element) {
				updateElement(layer.getLayerObj());
			}			
		});
		mElements.add(element);
		addView(element);
	}
	
	/**
	 * Toggles the background color popup: a tap with none open builds it and shows it on the row,
	 * a tap while open dismisses it. The active color is unlinked on every tap.
	 */
	private void updateSelectedBackground(BackgroundLayer layer,LayerElement element) {
		ColorManager.instance().unlinkActiveColor();
		if(mPopup == null) {
			final ColorWheelPanel panel = new ColorWheelPanel(getContext(), LayerEditorDelegate.getBackgroundColor());
			mPopup = new IndicatorPopup(getContext(), IndicatorPopup.INDICATORPOPUP_HORIZONTAL, panel);
			// Dismissal clears mPopup so the next tap builds a fresh popup, and detaches the color
			// listener.
			mPopup.setOnDismissListener(new IndicatorPopup.OnPopupDismissListener() {
				@Override
				public void onPopupDismissed(IndicatorPopup popup) {
					mPopup = null;
					panel.setOnColorChangeListener(null);
					MainActivity.InkMainActivity().hideSystemBar();
				}
			});
			panel.setOnColorChangeListener(new OnColorChangeListener() {
				@Override
				public void onColorChanged(int color) {
					// Each committed color is applied to the background at once and its row
					// refreshed.
					LayerEditorDelegate.setBackgroundColor(color);
					updateElement(LayerEditorDelegate.getBackgroundObj());
				}
				
				@Override
				public void onColorChanging(int color) {
					
				}
			});
			
			// color picker
			panel.setOnColorPickerListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening the delegate's color picker also hides the editor and closes the
					// popup.
					LayerEditorDelegate.showColorPicker("ak.backgroundColor", false);
					LayerEditor.getLayerEditor().hide();
					mPopup.dismiss();
				}
			});
			
			mPopup.show(element, false);
		}
		else {
			mPopup.dismiss();
		}
	}
	
	/**
	 * A background tap opens its color popup instead of making it current; any other layer becomes
	 * current and all rows refresh.
	 */
	private void updateSelected(Layer layer,LayerElement element) {
		if(layer instanceof BackgroundLayer) {
			BackgroundLayer bkgd = (BackgroundLayer)layer;
			updateSelectedBackground(bkgd,element);
		}
		else {
			LayerEditor.getLayerEditor().getLayerList().setCurrentLayer(layer);
			updateAllElements();
		}
	}
	
	public void updateAllElements() {
		for(int i=0; i<mElements.size(); i++) {
			LayerElement e = mElements.get(i);
			e.updateWidgetStatus();
		}
	}
	
	public void updateElement(Object lyrObj) {
		for(int i=0; i<mElements.size(); i++) {
			LayerElement e = mElements.get(i);
			if( LayerEditorDelegate.LayerObjEqual(e.getLayer().getLayerObj(),lyrObj) ) {
				e.updateWidgetStatus();
			}
		}
	}
	
	public void lockView(boolean b) {
		for(int i=0; i<mElements.size(); i++) {
			LayerElement e = mElements.get(i);
			e.lockElement(b);
		}
	}
	
	/**
	 * Stops at the first row whose hideKeyboardForName returns true.
	 */
	public void closeKeyboard() {
		for(int i=0; i<mElements.size(); i++) {
			LayerElement e = mElements.get(i);
			if(e.hideKeyboardForName()) {
				break;
			}
		}
	}
}
