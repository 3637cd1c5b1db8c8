/*
 * Signals that the face verification classes are missing from the app, with a message naming the
 * dependency to add.
 */
package privonor.sdk.client;

public class FaceVerificationDependencyException extends ProtectionException {

    public FaceVerificationDependencyException(){
        super("To use the face verification, you must add the dependency 'io.privonor:privonor-sdk-android-face-verification:1.0.0'");
    }
}
