/*
 * Renders a SurfaceView with OpenGL ES through the single EGL context held by Application's
 * context factory. initialize must run before the surface exists: it registers the holder
 * callbacks, supplies a default config chooser when none is set and takes the factory. Every
 * renderer callback and each requestRender runs between pushContext and popContext, so the calling
 * thread's previous context is restored afterwards. The context is created once and kept, while
 * the window surface is made in surfaceCreated and destroyed in surfaceDestroyed.
 */
package com.evrinex.ak;

import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceView extends SurfaceView implements IRenderable, SurfaceHolder.Callback
{
	public interface EGLConfigChooser
	{
		EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
	}

	public interface Renderer
	{
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
		void onPause();
		void onResume();
	}
	
	public interface EventHandler
	{
		boolean onTouchEvent(MotionEvent event);
	}
		
	public GLSurfaceView(android.content.Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setConfigChooser(EGLConfigChooser configChooser)
	{
		m_configChooser = configChooser;
	}
	
	public void setRenderer(Renderer renderer)
	{
		m_renderer = renderer;
	}
	
	public void setEventHandler(EventHandler eventHandler)
	{
		m_eventHandler = eventHandler;
	}
	
	public void initialize(Application app)
	{
		Log.i(TAG, "initialize()");
		getHolder().addCallback(this);
		if(m_configChooser== null)
			m_configChooser = new DefaultEGLConfigChooser(8,8,8,8, 16, 8);
		assert(m_renderer != null);
		
		m_contextFty = app.getEGLContextFactory();
	}

	/**
	 * Draws and swaps synchronously on the calling thread, and does nothing while no surface
	 * exists.
	 */
	@Override
	public void requestRender()
	{
		if(m_surface != null)
		{
			m_contextFty.pushContext(m_surface);
			
			GL10 gl = (GL10) m_context.getGL();
			m_renderer.onDrawFrame(gl);
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			boolean swapOK = egl.eglSwapBuffers(display, m_surface);
			// Only a lost context is logged; other swap failures pass silently, and popContext
			// still runs to keep the stack balanced.
			if(!swapOK)
			{
				int error = egl.eglGetError();
				if(error == EGL11.EGL_CONTEXT_LOST)
					Log.e(TAG, "requestRender(): EGL context lost!");
			}			
			
			m_contextFty.popContext();
		}
	}
	
	public void onPause()
	{
		Log.i(TAG, "onPause()");
		m_renderer.onPause();
	}

	public void onResume()
	{
		Log.i(TAG, "onResume()");
		m_renderer.onResume();
	}

	/**
	 * Returns false, leaving the event unconsumed, when no handler is set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean ret = false;
		if(m_eventHandler != null)
			ret = m_eventHandler.onTouchEvent(event);
		return ret;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(TAG, "surfaceCreated()");
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		
		// The config is chosen only with the first context, so later surfaces reuse it; the
		// factory returns its existing context if it already has one.
		if (m_context == null) {
			m_config = m_configChooser.chooseConfig(egl, display);
			m_context = m_contextFty.createContext(egl, display, m_config);
		}
		m_surface = egl.eglCreateWindowSurface(display, m_config, holder, null);
		m_contextFty.pushContext(m_surface);
		
		GL10 gl = (GL10) m_context.getGL();
		m_renderer.onSurfaceCreated(gl, m_config);
		
		m_contextFty.popContext();
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.i(TAG, "surfaceChanged()");
		
		// Relies on surfaceCreated having set m_surface and m_context.
		m_contextFty.pushContext(m_surface);
		
		GL10 gl = (GL10) m_context.getGL();
		m_renderer.onSurfaceChanged(gl, width, height);
		
		m_contextFty.popContext();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(TAG, "surfaceDestroyed()");
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		
		// Clearing m_surface stops requestRender from drawing; the context stays for the next
		// surfaceCreated.
		egl.eglDestroySurface(display, m_surface);
		m_surface = null;
	}
	
	private static String TAG = "GLSurfaceView";
	private EGLConfig m_config;
	private EGLConfigChooser m_configChooser;
	private EGLContext m_context;
	private EGLContextFactory m_contextFty;
	private Renderer m_renderer;
	private EGLSurface m_surface;
	private EventHandler m_eventHandler;
}
