// Stand-in for Google Play services' SafetyNet AttestationResponse under its shrunk name (not
// available to this build).
package e.i.b.c.k;

public class d_2 {
    private final String jwsResult;

    public d_2(String jwsResult) {
        this.jwsResult = jwsResult;
    }

    /**
     * getJwsResult.
     */
    public String c() {
        return jwsResult;
    }
}
