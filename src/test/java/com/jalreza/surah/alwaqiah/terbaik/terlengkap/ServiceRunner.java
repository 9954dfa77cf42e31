/*
 * Acts as the system for started services in Robolectric tests. run() takes each start request the
 * app has queued and passes it to start(), which sends it to one controller per service class.
 * service() creates that controller on first use and registers its binder, so the app's
 * bindService calls reach the same instance. destroyAll() must run between tests: it empties the
 * map, waits for IntentService worker threads, and delivers pending main-looper work.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Plays the system's part for started services: each request goes to one running instance of its class. */
final class ServiceRunner implements Runnable {
    /**
     * Keyed by class name, so every request for a class reaches the instance created first until
     * destroyAll clears the map.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Never reset, not even by destroyAll, so start ids keep rising across tests; the first start
     * ever gets 1.
     */
    private int startId;

    <T extends Service> T service(final Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            // The service's onCreate runs here once; later calls return the same instance.
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
            // The app binds with no action, or the audio service's START.
            final Application app = RuntimeEnvironment.getApplication();
            // The same binder, taken from onBind with an empty intent, is registered for both
            // intents, so a bind with either one resolves to this instance.
            for (String action : new String[] {null, AudioService.ACTION_START}) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                        new ComponentName(app, type), controller.get().onBind(new Intent()));
            }
        }
        return type.cast(controller.get());
    }

    void start(final Intent intent) {
        try {
            // The intent must name an explicit component, because the class is loaded by that
            // name.
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type);
            // The start flags are always 0, and the pre-increment gives each start a fresh id.
            running.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Stops every service, as the app's process ends between tests: their worker threads are let
     * finish, and what they broadcast is delivered now rather than to the next test.
     */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // Each worker thread gets up to 10 seconds to finish, so its results are in before the
        // looper is idled.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("IntentService[")) {
                try {
                    thread.join(10_000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Runs the broadcasts and other messages the services posted before they stopped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts every service request made so far. */
    @Override
    public void run() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop stops once the queue
        // is empty and also picks up starts made during the loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The app starts the cache service only with an action; one without is a bind.
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                start(intent);
            }
        }
    }
}
