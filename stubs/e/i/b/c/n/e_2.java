// Stand-in for Google Play services' OnFailureListener under its shrunk name (not available to this build).
package e.i.b.c.n;

public interface e_2 {
    /**
     * onFailure.
     */
    void a(Exception e);
}
