// Stand-in for the shrunk AndroidX NotificationManagerCompat (c.h.h.m_2), which cannot be had here;
// built on android.app.NotificationManager.
package c.h.h;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class m_2 {
    public final NotificationManager manager;

    public m_2(NotificationManager manager) {
        this.manager = manager;
    }

    public static m_2 d(Context context) {
        return new m_2((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Posts the notification under id. */
    public void f(int id, Notification notification) {
        manager.notify(id, notification);
    }

    /** Cancels the notification with id. */
    public void a(int id) {
        manager.cancel(id);
    }
}
