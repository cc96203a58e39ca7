/*
 * Computes a value once on first use and caches it; async starts that computation on a background
 * pool so a later get can find it ready.
 */
package org.solovyev.android.topomaker;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

public abstract class Lazy<T> implements Runnable {

    private static final Object NONE = new Object();

    /**
     * NONE marks a value not yet made; volatile makes a finished value visible to threads that
     * skip the lock.
     */
    private volatile T mValue = (T) NONE;

    @NonNull
    public T get() {
        return mValue != NONE ? mValue : getSlowly();
    }

    @NonNull
    private T getSlowly() {
        synchronized (this) {
            if (mValue == NONE) {
                mValue = make();
            }
            return mValue;
        }
    }

    @NonNull
    protected abstract T make();

    @Override
    public void run() {
        get();
    }

    public Lazy<T> async() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this);
        return this;
    }
}
