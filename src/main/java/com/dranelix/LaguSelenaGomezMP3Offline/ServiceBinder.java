/*
 * Lets a bound client reach its service through serviceReference. get() gives null once the
 * service has been collected, so every use must check for null.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. It holds the service weakly, so a client that keeps the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
