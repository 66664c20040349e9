/*
 * Holds one object of type T, fixed at construction, inside a Binder; a bound caller casts the
 * IBinder back to ServiceBinder to reach it.
 */
package com.lornevel.roro;

import android.os.Binder;

/**
 * Returned by onBind: a caller in the same process reaches the service through getService().
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
