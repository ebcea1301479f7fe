/*
 * Shows text messages one at a time in a NotificationPuck, keeping each on screen for at least a
 * second, and fades the puck out when a dismiss marker comes up. show and dismiss append to the
 * wait queue of the one running task. That task's background loop passes messages to the UI thread
 * in turn. When the fade-out ends, its callback replays anything queued behind the marker, or
 * tells the listener the puck has closed.
 */
package com.cyvatro.sketchbookink.widget;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class NotificationController {
	public interface onNotificationListener {		
		public void onClosed();
	}	
	
	/**
	 * Each show call replaces it, so only the latest caller's listener hears onClosed.
	 */
	private onNotificationListener mOnNotificationListener = null;
	private NotificationTask mTask;
	private NotificationPuck mPuck;
	
	public NotificationController(NotificationPuck puck) {
		mPuck = puck;
	}
	
	public void show(String msg, onNotificationListener listener) {
		mOnNotificationListener = listener;
		if (mTask == null) {
			mTask = new NotificationTask();
			mTask.mPuck = mPuck;
			mTask.mOnTaskCompletedListener = new onTaskCompletedListener() {
				@Override
				public void onTaskCompleted() {
					List<String> rest = mTask.mWaitQueue;
					mTask = null;
					// Messages and dismisses queued behind the marker that ended this task start a
					// new one, whose fade-out then calls the listener.
					for (String s : rest) {
						if (s == NotificationTask.INVISIBLE_STRING) {
							dismiss();
						}
						else {
							show(s, mOnNotificationListener);
						}
					}
					// A replayed show leaves mTask set, so onClosed waits for that later task's
					// own fade-out.
					if (mTask == null && mOnNotificationListener != null) {
						mOnNotificationListener.onClosed();
					}
				}
			};
			mTask.mWaitQueue.add(msg);
			mTask.execute();
		}
		else {
			mTask.mWaitQueue.add(msg);
		}
	}
	
	public void show(String msg) {
		show( msg, null );
	}
	
	public void dismiss() {
		// With no task running, the dismiss is dropped.
		if (mTask != null) {
			mTask.mWaitQueue.add(NotificationTask.INVISIBLE_STRING);
		}
	}
	
	private class NotificationTask extends AsyncTask<Void, String, Void> {
		public static final String INVISIBLE_STRING = "INVISIBLE";
		public NotificationPuck mPuck;
		/**
		 * Appended to on the UI thread and emptied by the background loop.
		 */
		public List<String> mWaitQueue = Collections.synchronizedList(new ArrayList<String>());
		
		private int mMinDisplayDuration = 1000;
		private long mStartTimeForCurrMsg = 0;
		
		public onTaskCompletedListener mOnTaskCompletedListener = null;
				
		@Override
		protected Void doInBackground(Void... params) {
			boolean rc = true;
			while (rc) {
				if (mWaitQueue.size() > 0) {
					String s = mWaitQueue.get(0);
					// A marker at the head ends the task at once, without waiting out the current
					// message's minimum time.
					if (s == INVISIBLE_STRING) {
						mWaitQueue.remove(0);
						rc = false;
					}
					else {
						
						long currTime = Calendar.getInstance().getTimeInMillis();				
						long diff = currTime - mStartTimeForCurrMsg;
						
						// Example: a message shown at 0 ms, with another queued at 200 ms, is
						// replaced just after 1000 ms.
						if (diff > mMinDisplayDuration) {
							mWaitQueue.remove(0);
							publishProgress(s);
						}
					}
				}					
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... s) {
			Log.e("notification", "onProgressUpdate <START>");
			
			
			if( mPuck.getVisibility()!=View.VISIBLE)
			{
				mPuck.setVisibility(View.VISIBLE);
				Log.e("notification", "PROCESSQUEUE visible");
			}
			mPuck.setNotificationString( s[0] );
			
			Log.e("notification", "PROCESSQUEUE set text to proceedqueue:" + s[0]);
			mStartTimeForCurrMsg = Calendar.getInstance().getTimeInMillis();
			
			Log.e("notification", "onProgressUpdate <END>");
		}
		
		@Override
		protected void onPreExecute(){
			// Runs on the UI thread before the loop starts, so the first message appears at once
			// and sets the start time the loop measures from.
			while (mWaitQueue.size() > 0) {
				String s = mWaitQueue.get(0);
				mWaitQueue.remove(0);
				if (s == INVISIBLE_STRING) {
					break;
				}
				else {
					onProgressUpdate(s);
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void v){
			
			Log.e("notification", "close");

			AlphaAnimation animate = new AlphaAnimation(1.0f, 0.0f);
			animate.setDuration(800); 
			animate.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation)	{
					// Only after the 800 ms fade has ended and the puck is hidden can a new task
					// start.
					mPuck.setVisibility(View.INVISIBLE);
					mOnTaskCompletedListener.onTaskCompleted();
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
			});
			mPuck.startAnimation(animate);
		}
		
		
	}
		
	public interface onTaskCompletedListener {
		public void onTaskCompleted();
	}
}
