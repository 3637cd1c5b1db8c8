// Stand-in for Google Play services' ConnectionResult under its shrunk name (not available to this build).
package e.i.b.c.f;

public class b_2 {
    private final int errorCode;

    public b_2(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * getErrorCode.
     */
    public int O() {
        return errorCode;
    }
}
