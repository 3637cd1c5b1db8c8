/*
 * Base checked exception for this package; getMessage always prepends a fixed prefix, a colon and
 * a space to the stored message.
 */
package privonor.sdk.client;

public class ProtectionException extends Exception{

    public ProtectionException(String message) {
        super(message);
    }

    @Override
    public String getMessage() {
        return "PrivonorProtection: " + super.getMessage();
    }

    public ProtectionException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
