package testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, while background threads do the network work. The looper's clock
 * moves on with the real one, so that delayed tasks run in time.
 */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        // Ten seconds of wall time, since the awaited work runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advances the looper's clock 10 ms and runs what falls due, keeping pace with the
            // sleep below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given time, for checking that something does not happen. */
    public static void during(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what is due once more; with millis zero or less this is the only run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
