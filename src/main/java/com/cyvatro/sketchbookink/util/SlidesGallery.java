/*
 * Keeps one adapter view as its only child: setAdapter shows slide 0, and a horizontal swipe wider
 * than an eighth of the view's width replaces the child with the next or previous slide. The
 * replaced view is handed back to the adapter for reuse. Indices outside the adapter either wrap,
 * when circular, or are ignored, and showing the last slide notifies the registered listeners.
 */
package com.cyvatro.sketchbookink.util;

import java.util.ArrayList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one slide of its adapter at a time; a horizontal swipe moves to the next or previous
 * slide, and listeners hear when the last slide is reached.
 */
public class SlidesGallery extends FrameLayout {

	public interface OnGalleryReachMaxListener {
		void onGalleryReachMax();
	}

	private Adapter mAdapter;
	private int mCurrent = 0;
	private int mPaddingWidth = 0;
	private boolean mCircular = false;
	private float mDownX;
	private ArrayList<OnGalleryReachMaxListener> mReachMaxListeners = new ArrayList<OnGalleryReachMaxListener>();

	public SlidesGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPaddingWidth(int paddingWidth) {
		mPaddingWidth = paddingWidth;
		setPadding(mPaddingWidth, 0, mPaddingWidth, 0);
	}

	public void setIsGalleryCircular(boolean circular) {
		mCircular = circular;
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		showSlide(0);
	}

	public void addOnGalleryReachMaxListener(OnGalleryReachMaxListener listener) {
		mReachMaxListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			// Claiming the down is what makes the view receive the matching up.
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - mDownX;
			// With width 800 the threshold is 100 px; a leftward swipe (negative dx) goes forward.
			if (Math.abs(dx) > getWidth() / 8)
				showSlide(dx < 0 ? mCurrent + 1 : mCurrent - 1);
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void showSlide(int index) {
		int count = mAdapter.getCount();
		if (count == 0)
			return;
		if (mCircular)
			index = (index + count) % count;
		else if (index < 0 || index >= count)
			return;

		View old = getChildCount() > 0 ? getChildAt(0) : null;
		removeAllViews();
		addView(mAdapter.getView(index, old, this));
		mCurrent = index;

		if (mCurrent == count - 1) {
			for (OnGalleryReachMaxListener listener : mReachMaxListeners)
				listener.onGalleryReachMax();
		}
	}
}
