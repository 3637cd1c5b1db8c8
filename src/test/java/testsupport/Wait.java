/*
 * Test helper that polls a condition, idling Robolectric's main looper between checks, and fails
 * the test once 15000 ms have passed.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, so AsyncTask results and posted work arrive. */
public final class Wait {
    private Wait() {
    }

    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives other threads time before the next check. An interrupt is
                // restored and turned into a test failure.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
