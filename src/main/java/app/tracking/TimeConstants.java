/*
 * Shared time-unit constant for converting durations through milliseconds.
 */
package app.tracking;

import java.util.concurrent.TimeUnit;

public final class TimeConstants {
    public static final TimeUnit millisUnit = TimeUnit.MILLISECONDS;
}
