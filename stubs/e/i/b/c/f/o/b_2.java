// Stand-in for Google Play services' ApiException under its shrunk name (not available to this build).
package e.i.b.c.f.o;

public class b_2 extends Exception {
    private final int statusCode;

    public b_2(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    /**
     * getStatusCode.
     */
    public int a() {
        return statusCode;
    }
}
