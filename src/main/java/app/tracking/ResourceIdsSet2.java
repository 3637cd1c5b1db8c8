package app.tracking;

/**
 * Static-block assignment keeps these out of compile-time constant inlining.
 */
public final class ResourceIdsSet2 {
    public static final int idFirst;
    public static final int idSecond;
    public static final int idThird;
    public static final int idFourth;

    static {
        idFirst = 0x7f0b001d;
        idSecond = 0x7f0b001e;
        idThird = 0x7f0b001f;
        idFourth = 0x7f0b0022;
    }
}
