/*
 * Sets up an offscreen 32 by 32 pixel pbuffer surface with a context from the shared factory and
 * prepares the current thread for GL. Only then does it create the native object, so that object
 * starts with a surface and a context. The private bind and unbind methods push and pop this
 * pbuffer through the same factory.
 */
package com.evrinex.ak;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class PBuffer {

    public PBuffer(Application app, EGL10 egl, EGLDisplay display, EGLContextFactory ctxFty) {
        m_ctxFty = ctxFty;

        DefaultEGLConfigChooser configChooser = new DefaultEGLConfigChooser(8, 8, 8, 8, 16, 4);

        EGLConfig config = configChooser.chooseConfig(egl, display);

        Log.i(TAG, "Creating PBuffer");
        int[] attribs = { EGL10.EGL_WIDTH, 32, EGL10.EGL_HEIGHT, 32, EGL10.EGL_NONE };
        m_surface = egl.eglCreatePbufferSurface(display, config, attribs);
        // The error is checked right after the surface is created, before a context is built on
        // the same config.
        m_error.check(egl, TAG, "after eglCreatePbufferSurface");

        m_ctx = m_ctxFty.createContext(egl, display, config);
        m_ctxFty.prepareThreadForGL();

        m_cpp = createCpp(app);
    }

    private void onBindDrawContext() {
        m_ctxFty.pushContext(m_surface);
    }

    private void onUnbindDrawContext() {
        m_ctxFty.popContext();
    }

    private native long createCpp(Application app);

    private EGLContextFactory m_ctxFty;
    private EGLSurface m_surface;
    private long m_cpp;

    private EGLContext m_ctx;
    private EGLErrorChecker m_error = new EGLErrorChecker();

    private static String TAG = "PBuffer";
}
