/*
 * Wraps a cause with a message and, when the message is read, stacks one more fixed prefix in
 * front of the base class prefix.
 */
package privonor.sdk.client;

public class NativeProtectionException extends ProtectionException{

    public NativeProtectionException(String message, Throwable throwable){
        super(message, throwable);
    }

    /**
     * Example: "Init error" reads "PrivonorProtectionNative: PrivonorProtection: Init error".
     */
    @Override
    public String getMessage() {
        return "PrivonorProtectionNative: " + super.getMessage();
    }
}
