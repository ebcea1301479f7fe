/*
 * Wraps a native progress bridge built from a progress handle and a write-access flag. create
 * registers a destructor with the Application, so the bridge is destroyed once the wrapper is
 * collected. Value, cancellation and notifications all go through the bridge handle m_cpp.
 */
package com.evrinex.ak;

import android.os.Handler;

public class Progress {
    public interface INotification {
        void onUpdate(Progress p);
    }

    public static Progress create(long cppProgress, boolean wantsWriteAccess) {
        Progress p = new Progress(cppProgress, wantsWriteAccess);
        IDestructible d = new Destructor(p.m_cpp);
        Application.getInstance().addDestructor(p, d);
        return p;
    }

    public static Progress create() {
        // Passes a zero handle with write access.
        return create(0, true);
    }

    public void setValue(double val) { set(m_cpp, val); }
    public double value() { return get(m_cpp); }

    public void cancel() { cancel(m_cpp); }
    public boolean wasCancelled() { return wasCancelled(m_cpp); }

    public void setNotification(Progress.INotification n) {
        m_notification = n;
    }

    public void clearNotification() {
        m_notification = null;
    }

    public long getCpp() { return m_cpp; }

    // called from native
    private void sendNotification() {
        Handler h = Application.getInstance().getHandler();
        final Progress progress = this;
        // The update is posted to the Application's handler, and the listener is read only when
        // the runnable runs, so clearing it before then drops the pending update.
        h.post(new Runnable() {
                public void run() {
                    INotification n = m_notification;
                    if (n != null) {
                        n.onUpdate(progress);
                    }
                }
            });
    }

    private Progress(long cppProgress, boolean wantsWriteAccess) {
        m_cpp = createBridge(cppProgress, wantsWriteAccess);
    }

    /**
     * Holds only the handle, not the Progress, so the registered destructor does not keep the
     * wrapper reachable.
     */
    private static class Destructor implements IDestructible {
        public Destructor(long cpp) {
            m_cpp = cpp;
        }

        public void destroy() {
            destroy(m_cpp);
        }

        private native void destroy(long cpp);

        private long m_cpp;
    }

    private native long createBridge(long cppProgress, boolean wantsWriteAccess);

    private native double get(long cpp);
    private native void set(long cpp, double val);

    private native void cancel(long cpp);
    private native boolean wasCancelled(long cpp);

    private long m_cpp;
    private INotification m_notification;
}
