/*
 * Renders with EGL onto a TextureView's surface texture instead of using a dedicated GL thread.
 * The caller sets a renderer, and optionally a config chooser and an event handler, then calls
 * initialize, which registers the view as its own texture listener and takes the context factory
 * from the Application. When the texture becomes available, the view creates one EGL context, kept
 * from then on, and a window surface on that texture. Every renderer call is bracketed with the
 * factory's pushContext(surface) and popContext(). requestRender draws and swaps synchronously on
 * the calling thread.
 */
package com.evrinex.ak;

import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLTextureView extends TextureView
    implements IRenderable, TextureView.SurfaceTextureListener {

    public GLTextureView(android.content.Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void setConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
        this.m_configChooser = configChooser;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.m_renderer = renderer;
    }

    public void setEventHandler(GLSurfaceView.EventHandler eventHandler) {
        this.m_eventHandler = eventHandler;
    }

    /**
     * Must run after setRenderer and before the texture becomes available, because the listener
     * callbacks use the renderer, chooser and factory that are set here.
     */
    public void initialize(Application app) {
        Log.i(TAG, "initialize()");

        setSurfaceTextureListener(this);

        if (m_configChooser == null) {
            m_configChooser = new DefaultEGLConfigChooser(8, 8, 8, 8, 16, 8);
        }

        assert(m_renderer != null);

        m_contextFty = app.getEGLContextFactory();
    }

    /**
     * Does nothing while there is no window surface, that is, before the first
     * onSurfaceTextureAvailable and after onSurfaceTextureDestroyed.
     */
    public void requestRender() {
        if (m_surface != null) {
            m_contextFty.pushContext(m_surface);
            GL10 gl = (GL10)m_context.getGL();
            m_renderer.onDrawFrame(gl);

            EGL10 egl = (EGL10)EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            boolean swapOK = egl.eglSwapBuffers(display, m_surface);
            // A failed swap is logged only when the error is a lost context.
            if (!swapOK && egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
                Log.e(TAG, "requestRender(): EGL context lost!");
            }
            m_contextFty.popContext();
        }
    }

    public void onPause() {
        Log.i(TAG, "onPause()");
        m_renderer.onPause();
    }

    public void onResume() {
        Log.i(TAG, "onResume()");
        m_renderer.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a handler the event is reported as not consumed.
        boolean ret = false;
        if (m_eventHandler != null) {
            ret = m_eventHandler.onTouchEvent(event);
        }
        return ret;
    }

    public void onSurfaceTextureAvailable(SurfaceTexture tex, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable()");

        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // The context and config outlive surface destruction, so a texture that becomes available
        // again gets a new window surface with the same config and context.
        if (m_context == null) {
            m_config = m_configChooser.chooseConfig(egl, display);
            m_context = m_contextFty.createContext(egl, display, m_config);
        }

        // m_surface is set before the renderer callbacks run, so a requestRender issued from them,
        // as SimpleRenderer.onSurfaceChanged does, finds a surface to draw on.
        m_surface = egl.eglCreateWindowSurface(display, m_config, tex, null);
        m_contextFty.pushContext(m_surface);
        GL10 gl = (GL10)m_context.getGL();
        m_renderer.onSurfaceCreated(gl, m_config);
        m_renderer.onSurfaceChanged(gl, width, height);
        m_contextFty.popContext();
        Log.i(TAG, "onSurfaceTextureAvailable() returning");
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture tex) {
        Log.i(TAG, "onSurfaceTextureDestroyed()");

        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // Only the window surface is destroyed. Returning true tells TextureView it may release
        // the SurfaceTexture itself, and clearing m_surface makes later requestRender calls
        // no-ops.
        egl.eglDestroySurface(display, m_surface);
        m_surface = null;
        return true;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture tex, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged()");
        m_contextFty.pushContext(m_surface);
        GL10 gl = (GL10)m_context.getGL();
        m_renderer.onSurfaceChanged(gl, width, height);
        m_contextFty.popContext();
    }

    public void onSurfaceTextureUpdated(SurfaceTexture tex) {
    }

    private static String TAG = "GLTextureView";

    private GLSurfaceView.EGLConfigChooser m_configChooser;
    private GLSurfaceView.Renderer m_renderer;
    private GLSurfaceView.EventHandler m_eventHandler;

    private EGLSurface m_surface;
    private EGLConfig m_config;
    private EGLContext m_context;
    private EGLContextFactory m_contextFty;
}
