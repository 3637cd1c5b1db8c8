package privonor.sdk.client;

/**
 * Holds a generated Android resource id; it must match the app's resource table.
 */
public final class TabletResources {
    // Android resource id
    public static final int tabletBoolResId = 2131165396;
}
