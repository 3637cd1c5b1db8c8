// Stand-in for Google Play services' OnSuccessListener under its shrunk name (not available to this build).
package e.i.b.c.n;

public interface f_2<T> {
    void onSuccess(T result);
}
