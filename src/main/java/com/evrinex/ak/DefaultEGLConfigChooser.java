/*
 * Builds an EGL attribute list of minimum sizes plus the OpenGL ES 2 renderable bit, and returns
 * the config that eglChooseConfig ranks first for it.
 */
package com.evrinex.ak;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the first config with at least the given channel, depth and stencil sizes; null when
 * EGL offers none.
 */
public class DefaultEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

    public DefaultEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        // Key-value pairs ended by EGL_NONE, the terminator eglChooseConfig expects.
        m_attribs = new int[] {
            EGL10.EGL_RED_SIZE, red,
            EGL10.EGL_GREEN_SIZE, green,
            EGL10.EGL_BLUE_SIZE, blue,
            EGL10.EGL_ALPHA_SIZE, alpha,
            EGL10.EGL_DEPTH_SIZE, depth,
            EGL10.EGL_STENCIL_SIZE, stencil,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one slot is asked for; a failed call or zero matches is logged and gives null.
        if (!egl.eglChooseConfig(display, m_attribs, configs, 1, numConfigs) || numConfigs[0] < 1) {
            Log.e(TAG, "No EGL config matches");
            return null;
        }
        return configs[0];
    }

    /**
     * The EGL renderable-type bit for OpenGL ES 2, not declared in EGL10.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static String TAG = "DefaultEGLConfigChooser";
    private int[] m_attribs;
}
