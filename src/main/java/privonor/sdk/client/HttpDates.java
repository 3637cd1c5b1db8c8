/*
 * Formats dates for HTTP headers.
 */
package privonor.sdk.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpDates {
    private HttpDates() {
    }

    /**
     * RFC 1123 date in GMT, as HTTP headers carry it, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    public static String formatHttpDate(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // English day and month names on any device.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        // Without this the device's time zone would be used, while the pattern would still print
        // GMT.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
