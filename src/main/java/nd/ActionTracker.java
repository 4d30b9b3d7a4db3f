package nd;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts user actions (taps and saves) for the session and logs the running total. */
public final class ActionTracker {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private ActionTracker() {
    }

    public static void track() {
        Log.d("ActionTracker", "actions: " + COUNT.incrementAndGet());
    }
}
