/*
 * Generic over the result type, so each asynchronous call states what a success delivers.
 */
package app.tracking;

/**
 * Reports an asynchronous outcome: a result on success, or the exception on failure.
 */
public interface OutcomeCallback<T> {
    void onSuccess(T result);
    void onError(Exception e);
}
