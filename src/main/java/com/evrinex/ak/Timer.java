/*
 * Runnable holding a native handle: each run calls native onTimeout, and invalidate zeroes that
 * handle.
 */
package com.evrinex.ak;

class Timer implements Runnable {

    private long m_cpp = 0;

    public Timer(long cpp) {
        m_cpp = cpp;
    }

    @Override
    public void run() {
        onTimeout();
    }

    public void invalidate() {
        m_cpp = 0;
    }

    private long getCpp() {
        return m_cpp;
    }

    private native void onTimeout();
}
