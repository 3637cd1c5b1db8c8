/*
 * Holds four string resource ids: the engagement notification's title and message, plus idThird
 * and idFourth.
 */
package app.tracking;

/**
 * Static-block assignment keeps these out of compile-time constant inlining.
 */
public final class StringIds {
    public static final int engageNotificationTitle;
    public static final int engageNotificationMessage;
    public static final int idThird;
    public static final int idFourth;

    static {
        engageNotificationTitle = 0x7f0b001d;
        engageNotificationMessage = 0x7f0b001e;
        idThird = 0x7f0b001f;
        idFourth = 0x7f0b0022;
    }
}
