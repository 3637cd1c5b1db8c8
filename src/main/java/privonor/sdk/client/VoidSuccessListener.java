package privonor.sdk.client;

/**
 * Success handler with no action. The helper argument is not stored.
 */
public class VoidSuccessListener implements e.i.b.c.n.f_2<Void> {

    public VoidSuccessListener(SmsVerificationHelper smsVerificationHelper) {
    }

    @Override
    public void onSuccess(Void innerTask) {

    }
}
