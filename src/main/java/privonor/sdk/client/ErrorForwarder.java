package privonor.sdk.client;

public class ErrorForwarder implements e.i.b.c.n.e_2 {
    public final SmsVerificationHelper owner;

    public ErrorForwarder(SmsVerificationHelper owner) {
        this.owner = owner;
    }

    /**
     * Passes the failure to the helper's listener, only if one is set.
     */
    @Override
    public void a(Exception e) {

        if (SmsVerificationHelper.getListener(owner) != null) {
            SmsVerificationHelper.getListener(owner).onError(e);
        }
    }
}
