// Stand-in for FaceTec's ZoomCustomization (the face scanner's look; library not available to
// this build).
package com.facetec.zoom.sdk;

public class ZoomCustomization {
}
