// Stand-in for the shrunk AndroidX NotificationCompat (c.h.h.j_2: builder e_2, big-text style c_2),
// which cannot be had here; built on android.app.Notification.Builder.
package c.h.h;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public final class j_2 {

    /**
     * Notification builder. Each shrunk name makes one Notification.Builder call, chosen by what
     * the callers pass: where the callers disagree (i, C, M), the meaning UsageCollector and
     * EngageNotifier give it holds (auto cancel, alert once, time out).
     */
    public static class e_2 {
        public final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public e_2 a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        public e_2 A(boolean usesChronometer) {
            builder.setUsesChronometer(usesChronometer);
            return this;
        }

        public e_2 B(int progress) {
            builder.setProgress(100, progress, false);
            return this;
        }

        public Notification b() {
            return builder.build();
        }

        public e_2 C(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public e_2 D(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public e_2 E(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public e_2 F(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public e_2 G(boolean colorized) {
            builder.setColorized(colorized);
            return this;
        }

        public e_2 H(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public e_2 I(String groupKey) {
            builder.setGroup(groupKey);
            return this;
        }

        public e_2 i(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public e_2 j(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public e_2 K(Notification.Style style) {
            builder.setStyle(style);
            return this;
        }

        public e_2 k(String sortKey) {
            builder.setSortKey(sortKey);
            return this;
        }

        public e_2 L(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public e_2 M(long timeoutMillis) {
            builder.setTimeoutAfter(timeoutMillis);
            return this;
        }

        public e_2 m(int color) {
            builder.setColor(color);
            return this;
        }

        public e_2 n(boolean showWhen) {
            builder.setShowWhen(showWhen);
            return this;
        }

        public e_2 N(boolean localOnly) {
            builder.setLocalOnly(localOnly);
            return this;
        }

        public e_2 o(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public e_2 O(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public e_2 p(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public e_2 P(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public e_2 q(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public e_2 Q(long timeoutMillis) {
            builder.setTimeoutAfter(timeoutMillis);
            return this;
        }

        public e_2 r(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public e_2 s(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public e_2 v(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public e_2 w(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public e_2 x(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public e_2 y(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public e_2 z(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }
    }

    /**
     * Big-text style; l sets the text.
     */
    public static class c_2 extends Notification.BigTextStyle {
        public c_2 l(CharSequence text) {
            bigText(text);
            return this;
        }
    }
}
