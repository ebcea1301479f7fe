/*
 * Runs a destructor after a registered Java object becomes phantom reachable. add ties a phantom
 * reference on the shared queue to its destructor, and a background thread blocks on that queue.
 * Each enqueued reference is posted to the front of the handler's queue, where its destructor is
 * looked up, removed from the map and run on the handler's thread.
 */
package com.evrinex.ak;

import android.os.Handler;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;

class PhantomReferences {
    public PhantomReferences(Handler handler) {
        m_handler = handler;
        m_refQueue = new ReferenceQueue<Object>();
        m_refMap = new HashMap<PhantomReference<Object>,IDestructible>();
        m_refThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        for (;;) {
                            final PhantomReference<Object> ref = (PhantomReference<Object>)m_refQueue.remove();
                            m_handler.postAtFrontOfQueue(new Runnable() {
                                    public void run() {
                                        IDestructible d = m_refMap.get(ref);
                                        m_refMap.remove(ref);
                                        d.destroy();
                                    }
                                });
                        }
                    }
                    catch (InterruptedException e) {
                        // done
                    }
                }
            }
            );
        m_refThread.start();
    }

    public void add(Object referent, IDestructible d) {
        PhantomReference<Object> ref = new PhantomReference<Object>(referent, m_refQueue);
        // The map also keeps each reference object reachable, since a PhantomReference that is
        // itself collected is never enqueued.
        m_refMap.put(ref, d);
    }

    private Handler m_handler;
    private ReferenceQueue<Object> m_refQueue;
    private HashMap<PhantomReference<Object>,IDestructible> m_refMap;
    private Thread m_refThread;
}
