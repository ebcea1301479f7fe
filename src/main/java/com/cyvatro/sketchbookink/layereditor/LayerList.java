/*
 * Keeps an ordered list of Layer wrappers in step with the layers LayerEditorDelegate reports, and
 * adds a BackgroundLayer and an UnderlayLayer when none is present. Registered listeners are told
 * when that set changes or when a layer becomes current. updateList is the sync point: it drops
 * wrappers whose object the delegate no longer has, wraps new objects, appends the two fixed
 * layers if absent, caches the count and reselects the delegate's current layer. Lookups match
 * wrappers to delegate objects with LayerObjEqual rather than by reference.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

public class LayerList {
	private Context 				 mContext = null;
	private Vector<Layer> 			 mLayers;
	private ArrayList<OnLayerListModifiedListener> mModifiedListeners				   = null;
	private ArrayList<OnCurrentLayerChangedListener> mCurrentChangedListeners 		   = null;
	/**
	 * Size of mLayers as of the last updateList; getLayerCount returns this, not the live size.
	 */
	private int						 mLayerCount;
	
	public interface OnLayerListModifiedListener {
		void modified(LayerList list);
	}
	
	public interface OnCurrentLayerChangedListener {
		void changed(Layer lyr);
	}
	
	public LayerList(Context context) {
		mContext 			= context;
		mModifiedListeners   = new ArrayList<OnLayerListModifiedListener>();
		mCurrentChangedListeners = new ArrayList<OnCurrentLayerChangedListener>();
		mLayers 			= new Vector<Layer>();
		mLayerCount 		= 0;
	}
	
	/**
	 * Linear search for the first wrapper whose object LayerObjEqual matches; returns null when
	 * none does.
	 */
	private Layer getLayerFromObject(Object layerObj) {
		Layer L = null;
		int listCount = mLayers.size();
		for(int i=0; i<listCount; i++) {
			Layer candidate = mLayers.get(i);
			if(LayerEditorDelegate.LayerObjEqual(layerObj, candidate.getLayerObj())) {
				L = candidate;
				break;
			}
		}
		return L;
	}
	
	private boolean isInLayerEditorDelegateList(Layer layer) {
		// Do not compare index or whether the layer is background here!
		boolean ret = false;
		// The do/while(false) lets a null object break straight to the false result.
		do {
			Object obj = layer.getLayerObj();
			if(obj == null) {
				break;
			}
			
			int count = LayerEditorDelegate.numOfLayers();
			for (int j = 0; j < count; j++) {
				Object j_obj = LayerEditorDelegate.getLayer(j);
				if(LayerEditorDelegate.LayerObjEqual(obj, j_obj)) {
					ret = true;
					break;
				}
			}
		} while (false);
		return ret;		
	}
	
	private boolean isInList(Object layerObj) {
		return getLayerFromObject(layerObj) != null;
	}
	
	/**
	 * Appends a BackgroundLayer only when the scan finds none, so repeated updateList calls don't
	 * stack copies; the assert only runs when assertions are enabled.
	 */
	private void updateList_Background() {
		int listCount = mLayers.size();
		int count = 0;
		for(int i=0; i<listCount; i++) {
			Layer l = mLayers.get(i);
			if(l instanceof BackgroundLayer) count++;
		}
		assert count <= 1;
		if(count == 0) {
			BackgroundLayer bkgdLayer = new BackgroundLayer(mContext);
			mLayers.add(bkgdLayer);
		}
	}
	
	private void updateList_Underlay() {
		int listCount = mLayers.size();
		int count = 0;
		for(int i=0; i<listCount; i++) {
			Layer l = mLayers.get(i);
			if(l instanceof UnderlayLayer) count++;
		}
		assert count <= 1;
		if(count == 0) {
			UnderlayLayer underLayer = new UnderlayLayer(mContext);
			mLayers.add(underLayer);
		}
	}
	
	public void updateList() {
		boolean modified = false;
		
		int listCount = mLayers.size();
		// Walks backwards so removing index i doesn't shift entries still to be visited; the two
		// fixed layers are skipped because the delegate's list is not checked for them.
		for(int i = listCount-1; i>=0; i--) {
			Layer l = mLayers.get(i);
			if (!(l instanceof BackgroundLayer) && !(l instanceof UnderlayLayer)) {
				if (!isInLayerEditorDelegateList(l)) {
					mLayers.remove(i);
					modified = true;
				}
			}
		}
		
		// New delegate objects are appended at the end, so list order is not the delegate's order;
		// LayerListPanel sorts rows by layer index itself.
		int count = LayerEditorDelegate.numOfLayers();
		for (int j = 0; j < count; j++) {
			Object obj = LayerEditorDelegate.getLayer(j);
			if (!isInList(obj)) {
				Layer layer = new Layer(mContext, obj);
				mLayers.add(layer);
				modified = true;
			}
		}
		
		// Adding the fixed layers doesn't set modified, so only changes among delegate layers
		// reach the modified listeners.
		updateList_Background();
		updateList_Underlay();

		mLayerCount = mLayers.size();
		Object layerObj = LayerEditorDelegate.getCurrentLayer();
		// Runs on every call, so current-layer listeners are notified by each updateList even when
		// nothing changed.
		setCurrentLayerByLayerObj(layerObj);
		if(modified) 
			sendModifiedSignal();
	}
	
	public int getLayerCount() {
		return mLayerCount;
	}
	
	/**
	 * Asks the delegate each time rather than caching, so it reflects a selection made outside
	 * this class.
	 */
	public Layer getCurrentLayer() {
		Object layerObj = LayerEditorDelegate.getCurrentLayer();
		Layer l = getLayerFromObject(layerObj);
		assert(l != null);
		return l;
	}
	
	/**
	 * Selects the wrapper first, then notifies listeners in registration order with the same
	 * layer.
	 */
	public void setCurrentLayer(Layer layer) {
		layer.select();
		sendCurrentLayerChangedSignal(layer);
	}
	
	public void setCurrentLayerByLayerObj(Object lyrObj) {
		Layer layer = getLayerFromObject(lyrObj);
		setCurrentLayer(layer);
	}
	
	public Layer getLayer(int index) {
		Layer layer = null;
		// An index at or past the size is logged and gives null.
		if(mLayers.size() > index) {
			layer = mLayers.elementAt(index);
		}
		else {
			Log.d("Layer Editor", String.format("Got the wrong layer, size %d, index %d", mLayers.size(), index));
		}
		return layer;
	}
	
	/**
	 * Same search as getLayerFromObject, with LayerObjEqual's arguments in the other order.
	 */
	public Layer getLayerWithHandle(Object lyrObj) {
		Layer layer = null;
		for(int i=0; i<mLayers.size(); i++) {
			Layer l = mLayers.get(i);
			if( LayerEditorDelegate.LayerObjEqual(l.getLayerObj(), lyrObj) ) {
				layer = l;
				break;
			}
		}
		return layer;
	}
	
	/**
	 * Adds rather than replaces; registering the same listener twice makes it fire twice.
	 */
	public void setOnLayerListModifiedListener(OnLayerListModifiedListener listener) {
		mModifiedListeners.add(listener);
	}
	
	public void setOnCurrentLayerChangedListener(OnCurrentLayerChangedListener listener) {
		mCurrentChangedListeners.add(listener);
	}
	
	private void sendModifiedSignal() {
		if(mModifiedListeners.isEmpty())
			return;
		
		int size = mModifiedListeners.size();
		for(int i=0; i<size; i++) {
			OnLayerListModifiedListener listener = mModifiedListeners.get(i);
			listener.modified(this);
		}
	}
	
	private void sendCurrentLayerChangedSignal(Layer layer) {
		if(mCurrentChangedListeners.isEmpty())
			return;
		
		int size = mCurrentChangedListeners.size();
		for(int i=0; i<size; i++) {
			OnCurrentLayerChangedListener listener = mCurrentChangedListeners.get(i);
			listener.changed(layer);
		}
	}
}
