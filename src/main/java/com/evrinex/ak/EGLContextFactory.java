package com.evrinex.ak;

import android.util.Log;

import java.util.Stack;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class EGLContextFactory
{
	public EGLContextFactory(){};
	
	/**
	 * Only one context is ever created; later calls return the cached one, but m_display is still
	 * overwritten each time.
	 */
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
	{
		m_display = display;
		if(m_ctx == null)
		{
			m_ctx = doCreateContext(egl, display, eglConfig, EGL10.EGL_NO_CONTEXT);
		}
		return m_ctx;
	}

	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
	{
		assert(context == m_ctx);
		assert(m_display == display);
		doDestroyContext(egl, display, context);
		m_ctx = null;
	}

	/* The context push/pop mechanism.
	 * 
	 * These functions must be called matched up correctly and in balance while OpenGL is
	 * in use. Use them whenever calling OpenGL in a non-Renderer::X() function.
	 * 
	 * These cannot guarantee balance and correct calling; it's the job of the calling 
	 * functions to ensure that. If the functions are not called correctly, they may 
	 * crash with no warning.
	 */
	public void pushContext(EGLSurface surface)
	{
		assert(m_ctx != null);
		EGL10 egl = (EGL10) EGLContext.getEGL();
		StackData data = new StackData(
				egl.eglGetCurrentContext(), 
				egl.eglGetCurrentDisplay(),
				egl.eglGetCurrentSurface(EGL10.EGL_READ),
				egl.eglGetCurrentSurface(EGL10.EGL_DRAW));
		m_stack.push(data);
		makeCurrent(surface);
	}
	
	// Makes no surface and no context current
	public void pushNullContext()
	{
		pushContext(EGL10.EGL_NO_SURFACE);
	}
	
	public void popContext()
	{
		assert(!m_stack.empty());
		StackData data = m_stack.pop();
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// eglMakeCurrent takes the draw surface before the read surface, which is why the order
		// here is the reverse of the constructor's.
		egl.eglMakeCurrent(
				data.m_display, 
				data.m_drawSrf, 
				data.m_readSrf, 
				data.m_ctx);
		boolean ok = m_error.check(egl, TAG, "After eglMakeCurrent() in popContext()");
		// If the saved state cannot be restored, the thread falls back to no context rather than
		// keeping this one bound.
		if(!ok)
			makeNullContextCurrent();
	}
	
	
	/* Sets the calling thread up with a null context, for threads outside the renderer
	 * that want access to OpenGL.
	 * */
	public void prepareThreadForGL()
	{
		makeNullContextCurrent();
	}
	
	// Binds the context to the surface, or no context if there is no surface.
	private void makeCurrent(EGLSurface surface)
	{
		// EGL needs no context when no surface is bound, so pushNullContext() ends up unbinding
		// both.
		EGLContext context = (surface == EGL10.EGL_NO_SURFACE) ? EGL10.EGL_NO_CONTEXT : m_ctx;
		
		EGL10 egl = (EGL10) EGLContext.getEGL();
		egl.eglMakeCurrent(m_display, surface, surface, context);
		m_error.check(egl, TAG, "After eglMakeCurrent() in makeCurrent()");
	}
	
	private void makeNullContextCurrent()
	{
		EGL10 egl = (EGL10) EGLContext.getEGL();
		egl.eglMakeCurrent(m_display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		m_error.check(egl, TAG,  "After eglMakeCurrent()");
	}
	
	
	private EGLContext doCreateContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, EGLContext shareCtx)
	{
		Log.i(TAG, "creating OpenGL ES 2.0 context");
		m_error.check(egl, TAG, "Before eglCreateContext");
		// Requests an OpenGL ES 2.0 client; the list must end with EGL_NONE.
		int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};	// egl 1.4 spec
		EGLContext ctx = egl.eglCreateContext(display, eglConfig, shareCtx, attrib_list);
		m_error.check(egl, TAG, "After eglCreateContext");
		return ctx;
	}

	private void doDestroyContext(EGL10 egl, EGLDisplay display, EGLContext ctx)
	{
		egl.eglDestroyContext(display, ctx);
		m_error.check(egl, TAG, "After first eglDestroyContext");
	}

	private class StackData
	{
		public StackData(EGLContext ctx, EGLDisplay display, EGLSurface readSrf, EGLSurface drawSrf)
		{
			m_ctx = ctx;
			m_display = display;
			m_readSrf = readSrf;
			m_drawSrf = drawSrf;
		}
		
		public EGLContext m_ctx;
		public EGLDisplay m_display;
		public EGLSurface m_readSrf;
		public EGLSurface m_drawSrf;
	}

	private static String TAG = "EGLContextFactory";
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private EGLErrorChecker m_error = new EGLErrorChecker();
	private EGLContext m_ctx;
	private EGLDisplay m_display;
	private Stack<StackData> m_stack = new Stack<StackData>();
}
