package com.torlelor.synthesizersoundboard;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client a weak reference to the service that returned it.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        this.serviceReference = new WeakReference<>(service);
    }
}
