/*
 * Forwards renderer callbacks to a native object whose handle m_cpp exists only while the app is
 * in the foreground. onResume, or the first onSurfaceCreated, calls becomeForegroundProcess and
 * creates the object; onPause calls becomeBackgroundProcess and destroys it. Zero means there is
 * no native object, so drawing and resizing are skipped until it is recreated.
 */
package com.evrinex.ak;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class MainRenderer implements GLSurfaceView.Renderer {

    public MainRenderer(Application app, GLSurfaceView view) {
        m_app = app;
        m_view = view;
        m_ctxFty = m_app.getEGLContextFactory();
        m_cpp = 0;
    }

    /**
     * The assert holds when onPause ran before, since onPause resets the handle to zero.
     */
    public void onResume() {
        DynamicDispatch.callFunction("becomeForegroundProcess");
        assert(m_cpp == 0);
        m_cpp = createCpp(m_app);
    }

    public void onPause() {
        DynamicDispatch.callFunction("becomeBackgroundProcess");
        destroyCpp(m_cpp);
        m_cpp = 0;
    }

    public void onDrawFrame(GL10 gl) {
        if (m_cpp != 0) {
            render(m_cpp);
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (m_cpp != 0) {
            resize(m_cpp, width, height);
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        // Records the draw surface that is current while this callback runs, so that
        // onBindDrawContext can later push that same surface through the factory.
        m_surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);

        // Covers a surface created before any onResume, so the native object exists for the
        // onSurfaceChanged that follows.
        if (m_cpp == 0) {
            DynamicDispatch.callFunction("becomeForegroundProcess");
            m_cpp = createCpp(m_app);
        }
    }

    private void requestRender() {
        m_view.requestRender();
    }

    private void onBindDrawContext() {
        m_ctxFty.pushContext(m_surface);
    }

    private void onUnbindDrawContext() {
        m_ctxFty.popContext();
    }

    private native long createCpp(Application app);
    private native void destroyCpp(long cpp);
    private native void render(long cpp);
    private native void resize(long cpp, int width, int height);

    private Application m_app;
    private GLSurfaceView m_view;
    private EGLSurface m_surface;
    private EGLContextFactory m_ctxFty;
    private long m_cpp;
}
