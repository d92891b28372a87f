package com.miritix.michaelbolton;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
