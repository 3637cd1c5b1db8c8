package privonor.sdk.client;

public class TokenFailureListener implements e.i.b.c.n.e_2 {
    public final SafetyNetAttestor owner;

    public TokenFailureListener(SafetyNetAttestor owner) {
        this.owner = owner;
    }

    /**
     * Nothing is reported without a listener. For b_2 failures the message adds the a() value and
     * the exception message. Any other failure is wrapped as is.
     */
    @Override
    public void a(Exception e) {
        if (SafetyNetAttestor.getListener(owner) == null) {
            return;
        }
        if (e instanceof e.i.b.c.f.o.b_2) {
            e.i.b.c.f.o.b_2 apiException = (e.i.b.c.f.o.b_2) e;
            String msg = "safety net attestation api error, Status code: " + apiException.a() + " Message: " + apiException.getMessage();
            SafetyNetAttestor.getListener(owner).onError(new ProtectionException(msg, apiException));
        } else {
            SafetyNetAttestor.getListener(owner).onError(new ProtectionException("safety net attestation error ", e));
        }
    }
}
