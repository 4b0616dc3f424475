/*
 * A client casts the binder it gets, then calls serviceRef.get(), which returns null once the
 * service has been collected.
 */
package com.garvevik.scary;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
