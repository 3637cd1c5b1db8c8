/*
 * Callback that reports a success flag together with an untyped result object.
 */
package app.tracking;

public interface ResultCallback {
    void onResult(boolean result, Object object);
}
