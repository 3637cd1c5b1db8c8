/*
 * Holds the resource ids of the regular and the engagement notification icons.
 */
package app.tracking;

/**
 * Assigned in a static block, so not inlined as compile-time constants.
 */
public final class DrawableIds {
    public static final int notificationIcon;
    public static final int engageNotificationIcon;

    static {
        notificationIcon = 0x7f070060;
        engageNotificationIcon = 0x7f070061;
    }
}
