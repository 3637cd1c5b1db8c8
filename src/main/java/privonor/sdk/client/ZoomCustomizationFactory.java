/*
 * Gives callers a new ZoomCustomization on every call, so no two callers share one instance; the
 * private constructor keeps the class from being instantiated.
 */
package privonor.sdk.client;

import com.facetec.zoom.sdk.ZoomCustomization;

public final class ZoomCustomizationFactory {
    private ZoomCustomizationFactory() {
    }

    /**
     * The face scanner's look: the library's defaults.
     */
    public static ZoomCustomization create() {
        return new ZoomCustomization();
    }
}
