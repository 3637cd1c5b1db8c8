package app.tracking;

/**
 * Assigned in a static block, so not inlined as compile-time constants.
 */
public final class ResourceIdsSet1 {
    public static final int idFirst;
    public static final int idSecond;

    static {
        idFirst = 0x7f070060;
        idSecond = 0x7f070061;
    }
}
