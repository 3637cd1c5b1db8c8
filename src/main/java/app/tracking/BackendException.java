/*
 * Unchecked exception that carries a numeric error code with its message or cause, so callers can
 * branch on the code without declaring the exception.
 */
package app.tracking;

public final class BackendException extends RuntimeException {
    /**
     * Set once by every constructor; BackendResponseHandler passes 0 for status -998, and 403 or
     * 406 otherwise.
     */
    public final int errorCode;

    public BackendException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public BackendException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public BackendException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

}
