/*
 * Fixed-size export progress panel that stacks a centered message, a circular progress indicator
 * and a cancel button, and shows or hides itself and the main_export cover view in the main
 * activity. show() resets the closing state and starts the circle, and updateProgress() feeds the
 * circle percentages. end() finishes either at once (force) or only after the circle reports
 * completion. In that second case the circle's listener and end() meet through the shared
 * completed-signal and wait flags, and whichever runs second triggers the close. Closing runs
 * through progressCompletedHandler, which hides the views when requested and notifies the
 * onProgressListener.
 */
package com.cyvatro.sketchbookink.export;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.layereditor.DensityAdaptor;
import com.cyvatro.sketchbookink_gen.R;

public class ExportProgress extends ViewGroup {

	private int bkgdProgressW = 0;
    private int bkgdProgressH = 0;
    private int circleProgressW = 0;
    private int circleProgressH = 0;
    private int cancelBtnW = 0;
    private int cancelBtnH = 0;
    private int spacing = 0;
    private int mStringId;
    private TextView mExportMessage;
    private ExportCircleProgress mCircleProgress;
    private Button mCancelBtn;
    /**
     * Must be set before the cancel button is clicked or any export ends, because the click
     * handler, end() and the close handler all call it without a null check.
     */
    private onProgressListener mOnProgressListener = null;
    /**
     * Milliseconds that progressCompletedHandler waits before closing; 0 closes on the next pass
     * of the message loop.
     */
    private long mDelayClosure;
    /**
     * Message shown on completion; -1 means the current message is left unchanged.
     */
    private int mCompletedStringId;
    /**
     * Close handshake: the first flag decides whether the panel is hidden when done, the second
     * records that end() is waiting for the circle, and the third records that the circle finished
     * before end() was called.
     */
    private boolean mCloseWidgetOnFinished, mWaitCircleProgressForClosure, mHasReceivedCompletedSignalFromExportCircleProgress;
    
    public ExportProgress(Context context) {
		super(context);
		
		initialize();
	}
	
	public ExportProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}
	
	public ExportProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize();
	}
	
	public void setOnProgressListener(onProgressListener listener) {
		mOnProgressListener = listener;
	}
	
	private void initialize() {
		mExportMessage = new TextView(getContext());
		mExportMessage.setText(R.string.export_export);
		mExportMessage.setGravity(Gravity.CENTER);
		mExportMessage.setTextSize(22);
		mExportMessage.setTextColor(Color.BLACK);
		addView(mExportMessage);

		mCircleProgress = new ExportCircleProgress(getContext());
		mCircleProgress.setOnCircleProgressCompletedListener(new ExportCircleProgress.onCircleProgressCompletedListener() {
			@Override
			public void onCircleProgressCompleted() {
				// Recording the signal lets a later end() close at once instead of waiting; if
				// end() has already run, this callback performs the close itself.
				mHasReceivedCompletedSignalFromExportCircleProgress = true;
				if (mWaitCircleProgressForClosure) {
					if (mCompletedStringId != -1)
						ExportProgress.this.setMessage(mCompletedStringId);
					progressCompletedHandler.sendEmptyMessageDelayed(0, mDelayClosure);
				}
			}
		});
		
		mCancelBtn = new Button(getContext());
		mCancelBtn.setText(R.string.dialog_cancel);
		mCancelBtn.setTextSize(22);
		mCancelBtn.setPadding(0, 2, 0, 0);
		mCancelBtn.setBackgroundResource(R.drawable.progress_button_selector);
		mCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnProgressListener.onProgressCancel();
			}
		});
		addView(mCircleProgress);
		addView(mCancelBtn);
		
		setBackgroundResource(R.drawable.progress_background);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The sizes are density-scaled constants recomputed on every pass, and the incoming
		// measure specs are ignored, so the panel's measured size is the scaled 320 by 464
		// whatever the parent offers.
		bkgdProgressW = DensityAdaptor.getDensityIndependentValue(320);
        bkgdProgressH = DensityAdaptor.getDensityIndependentValue(464);
        circleProgressW = DensityAdaptor.getDensityIndependentValue(300);
        circleProgressH = DensityAdaptor.getDensityIndependentValue(300);
        cancelBtnW = DensityAdaptor.getDensityIndependentValue(272);
        cancelBtnH = DensityAdaptor.getDensityIndependentValue(64);
        spacing = DensityAdaptor.getDensityIndependentValue(10);
		
        // The circle is not measured here; onLayout places it using the stored circle size.
        mExportMessage.measure(bkgdProgressW, DensityAdaptor.getDensityIndependentValue(44));
        mCancelBtn.measure(cancelBtnW, cancelBtnH);
        mCancelBtn.setText(R.string.dialog_cancel);
        mCancelBtn.invalidate();
        
		setMeasuredDimension(bkgdProgressW, bkgdProgressH);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int msgW = mExportMessage.getMeasuredWidth();
		int msgH = mExportMessage.getMeasuredHeight();
		int msgX = (r - l) / 2 - msgW / 2;
		// The message sits 2 * spacing + 5 pixels below the top, which is 25 when spacing is 10.
		int msgY = spacing * 2 + 5;
		mExportMessage.layout(msgX, msgY, msgX + msgW, msgY + msgH);
		
		// The circle is centered vertically and then raised 15 pixels, and its left edge is inset
		// by spacing rather than centered.
		int circleY = (b - t) / 2 - circleProgressH / 2 - 15;
		mCircleProgress.layout(spacing, circleY, spacing + circleProgressW, circleY + circleProgressH);
		
		// Centered horizontally, e.g. a 320-pixel panel and a 272-pixel button give x = 160 - 136
		// = 24.
		int btnX = (r - l) / 2 - cancelBtnW / 2;
		// The bottom edge of the button sits 2 * spacing above the bottom of the panel.
		int btnY = (b - t) - spacing * 2 - cancelBtnH;
		mCancelBtn.layout(btnX, btnY, btnX + cancelBtnW, btnY + cancelBtnH);
	}
	
	public void updateProgress(double progress) {
		// Input is a fraction. Scaling it to a percent and snapping anything from 99 up to 100
		// lets the circle reach full, e.g. 0.99 gives 100 while 0.985 stays 98.5.
		double value = progress * 100;
		if(value >= 99)
			value = 100;
		mCircleProgress.setProgressValue(value);
	}
	
	public void setMessage(int resid) {
		mStringId = resid;
		mExportMessage.setText(mStringId);
		mExportMessage.invalidate();
	}
	
	/**
	 * Shows only the cover view, not the progress panel itself.
	 */
	public void showExportCoverup() {
		MainActivity.InkMainActivity().findViewById(R.id.main_export).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Resets the closing state to close on finish, no delay, no completion message, no pending
	 * wait and no completion seen, so a signal left over from an earlier run cannot close this one
	 * early.
	 */
	public void show(int messageId) {
		//initStates
		mWaitCircleProgressForClosure = false;
		mCloseWidgetOnFinished = true;
		
		mDelayClosure = 0;
		mCompletedStringId = -1;
		setMessage(messageId);
		mHasReceivedCompletedSignalFromExportCircleProgress = false;
		
		MainActivity.InkMainActivity().findViewById(R.id.main_export).setVisibility(View.VISIBLE);
		MainActivity.InkMainActivity().findViewById(R.id.export_progress).setVisibility(View.VISIBLE);
		mCircleProgress.startProgress(true);
		mCircleProgress.invalidate();
	}
        
    /**
     * With force, stops the circle, hides the views if closeWidget is set, and notifies the
     * listener straight away, ignoring delayClosure. Otherwise, if the circle has already
     * signalled completion, the completion message and the delayed close happen now. If it has
     * not, the wait flag is set and the circle is stopped, and the circle's completion callback
     * finishes the close later.
     */
    public void end(boolean force, boolean closeWidget, long delayClosure, int completedStringId) {
    	mDelayClosure = delayClosure;
		mCompletedStringId = completedStringId;
    	mCloseWidgetOnFinished = closeWidget;
    	if (force) {
    		mCircleProgress.stopProgress(true);
    		if (mCloseWidgetOnFinished) {
        		MainActivity.InkMainActivity().findViewById(R.id.main_export).setVisibility(View.GONE);
        		MainActivity.InkMainActivity().findViewById(R.id.export_progress).setVisibility(View.GONE);
    		}
    		mOnProgressListener.onProgressCompleted();
    	} else {
    		if (mHasReceivedCompletedSignalFromExportCircleProgress) {
    			if (mCompletedStringId != -1)
    				setMessage(mCompletedStringId);
    			progressCompletedHandler.sendEmptyMessageDelayed(0, mDelayClosure);
			} else {
				mWaitCircleProgressForClosure = true;
				mCircleProgress.stopProgress(false);
			}
    	}
    }
    
    /**
     * Like show() but leaves view visibility and the close-on-finish choice unchanged, and calls
     * startProgress(false) rather than true.
     */
    public void restart(int stringId) {
    	mDelayClosure = 0;
		mCompletedStringId = -1;
    	setMessage(stringId);
		mWaitCircleProgressForClosure = false;
		mHasReceivedCompletedSignalFromExportCircleProgress = false;
		mCircleProgress.startProgress(false);
		mCircleProgress.invalidate();
    }

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this view; the delayed close runs on that thread after mDelayClosure
     * milliseconds.
     */
    private Handler progressCompletedHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	if(mCloseWidgetOnFinished) {
	    		MainActivity.InkMainActivity().findViewById(R.id.main_export).setVisibility(View.GONE);
	    		MainActivity.InkMainActivity().findViewById(R.id.export_progress).setVisibility(View.GONE);
	    	}
			mOnProgressListener.onProgressCompleted();
	    }
    };
    
	public interface onProgressListener {
		public void onProgressCompleted();
		public void onProgressCancel();
	}
}
