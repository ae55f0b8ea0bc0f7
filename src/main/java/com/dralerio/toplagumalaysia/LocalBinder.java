/*
 * A Binder that holds only a weak reference to the service; serviceReference.get() returns null
 * once the service has been collected.
 */
package com.dralerio.toplagumalaysia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its local clients. The reference is weak so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
