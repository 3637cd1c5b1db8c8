/*
 * Exposes one integer resource id, fixed once by the static initializer.
 */
package privonor.sdk.client;

public final class ProtectionResources {

    public static final int resourceId;

    static
    {
        resourceId = 2130968581;
    }
}
