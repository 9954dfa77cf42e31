/*
 * Collects local broadcasts whose actions were given to the constructor and lets a test block
 * until one arrives. The constructor registers with the application's LocalBroadcastManager and
 * close unregisters, so every instance must be closed after its test. Deliveries land in received
 * through onReceive. await repeatedly runs eachStep, idles the main looper so that posted
 * broadcasts get delivered, and asks last for the newest match; actions lists what did arrive for
 * the failure message.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Records the app's local broadcasts of the given actions, and waits for them across threads. */
final class BroadcastRecorder extends BroadcastReceiver {
    /**
     * Kept in arrival order; tests clear it between phases so that an await cannot return a
     * broadcast from an earlier step.
     */
    final List<Intent> received = new ArrayList<>();
    /** Run at each step of await, as the system would start services in between. */
    Runnable eachStep;

    BroadcastRecorder(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        // An intent's categories must all be in the filter for it to match, so adding the default
        // category lets broadcasts that carry it still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    void close() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of action arrives, and returns it. */
    Intent await(final String action) {
        // Ten seconds in nanoseconds. The deadline is checked only after last, so a broadcast
        // already present at the deadline still counts.
        final long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            if (eachStep != null) {
                eachStep.run();
            }
            // Asynchronous local broadcasts reach onReceive only when the main looper runs, so the
            // looper is idled before each look at received.
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = last(action);
            if (intent != null) {
                return intent;
            }
            if (System.nanoTime() > end) {
                fail("no broadcast " + action + " among " + actions());
            }
            try {
                // The pause gives worker threads and the test server time to make progress between
                // polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent last(final String action) {
        // Scans from the end so that the newest broadcast of the action wins; returns null when
        // none has arrived.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
