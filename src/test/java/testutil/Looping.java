/*
 * Drains the paused main looper while polling a condition, for tests whose results come through
 * background threads and then the main thread. `settle` reuses `until` with a time condition.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** Runs the paused main looper while background threads work, until a condition holds. */
public final class Looping {
    private Looping() {
    }

    public static void until(BooleanSupplier condition) {
        // The deadline is 20 s. On timeout the error lists every log item at WARN or above.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // `idle` runs every due main-looper task before each check. Because the check comes
            // before the deadline test, a condition that just became true still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                StringBuilder logs = new StringBuilder("condition not met in 20 s; warnings logged:");
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    if (item.type >= Log.WARN) {
                        logs.append('\n').append(item);
                    }
                }
                throw new AssertionError(logs.toString());
            }
            try {
                // The sleep gives background threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Gives replies already on their way half a second to arrive. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        // Keeps draining the main looper for 500 ms.
        until(() -> System.currentTimeMillis() > end);
    }
}
