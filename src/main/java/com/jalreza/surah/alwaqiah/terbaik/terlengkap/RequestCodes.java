/*
 * Codes start at 1001 and rise by one per call; the atomic counter keeps them distinct across
 * threads until the int wraps.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that no other PendingIntent of the app's process uses. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
