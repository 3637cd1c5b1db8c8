/*
 * Exposes one resource id through the idSingle field.
 */
package app.tracking;

/**
 * Assigned at class load, so callers never inline the value.
 */
public final class OtherResourceIds {
    public static final int idSingle;

    static {
        idSingle = 0x7f0e0000;
    }
}
