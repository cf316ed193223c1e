package com.eldevan.semongko;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to the clients bound to it. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder (final T service)
    {
        // Once the service is collected, get() on this reference returns null, so clients must
        // check for it.
        serviceRef = new WeakReference<>(service);
    }
}
