/*
 * A bound client reads serviceRef to reach the service; the weak reference does not keep the
 * service alive and returns null once it is collected.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients: it holds the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
