/*
 * Wraps a native asynchronous operation. create builds a native bridge and registers a destructor
 * for it, start stores a completion and starts the work, and finish turns the native result into a
 * Java object. Completion runs on the main-looper handler: it is either posted, or, on synchronous
 * completion, run directly after any pending post is removed, so it runs once.
 */
package com.evrinex.ak;

import android.os.Handler;

public class AsyncOperation
{
	private AsyncOperation(long cpp)
	{
		m_cpp = createBridge(cpp);
	}
	
	public static AsyncOperation create(long cpp)
	{
		AsyncOperation op = new AsyncOperation(cpp);
		IDestructible d = new Destructor(op.m_cpp);
		Application app = Application.getInstance();
		app.addDestructor(op, d);
		return op;
	}
	
	/**
	 * Built on the first call and reused after that.
	 */
	public Progress getProgress()
	{
		if(m_progress == null)
		{
			m_progress = Progress.create(getInternalProgress(m_cpp), true);
		}
		return m_progress;
	}
	
	public void start(Runnable r)
	{
		m_completion = r;
		startOp(m_cpp);
	}
	
	public void cancelAndFinalizeSync()
	{
		cancelOpAndFinalizeSync(m_cpp);
	}
	
	public Object finish()
	{
		long cpp = finishOp(m_cpp);
		Object obj = PList.asObject(cpp);
		PList.unref(cpp);
		return obj;
	}
	
	private void onAsyncCompletion()
	{
		Handler h = Application.getInstance().getHandler();
		h.post(m_completion);
	}
	
	private void onSyncCompletion()
	{
		Handler h = Application.getInstance().getHandler();
		h.removeCallbacks(m_completion);
		m_completion.run();
	}
	
	/**
	 * Holds only the bridge handle, not the operation.
	 */
	private static class Destructor implements IDestructible
	{
		public Destructor(long cpp)
		{
			m_cpp = cpp;
		}
		
		@Override
		public void destroy()
		{
			destroy(m_cpp);
		}

		private native void destroy(long cpp);
		
		private long m_cpp;
	}

	private native long createBridge(long cpp);
	private native void startOp(long cpp);
	private native void cancelOpAndFinalizeSync(long cpp);
	private native long getInternalProgress(long cpp);
	private native long finishOp(long cpp);
	
	private long m_cpp;
	private Runnable m_completion;
	private Progress m_progress;
}
