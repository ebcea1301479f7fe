// Part of the plain stand-in for the device's EGL driver (see EGLImpl): a context handle with no
// GL behind it, since the framework's would load the native GL library.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Null here, whereas the framework's contexts return a GL object.
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
