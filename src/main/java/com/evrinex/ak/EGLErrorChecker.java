package com.evrinex.ak;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;

/**
 * Reads the pending EGL error and logs anything but EGL_SUCCESS with the caller's tag and place.
 */
public class EGLErrorChecker {

    public boolean check(EGL10 egl, String tag, String where) {
        // eglGetError also resets the error, so an immediate second call reports success.
        int error = egl.eglGetError();
        if (error != EGL10.EGL_SUCCESS) {
            Log.e(tag, where + ": EGL error 0x" + Integer.toHexString(error));
            return false;
        }
        return true;
    }
}
