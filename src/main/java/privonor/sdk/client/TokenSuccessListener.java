package privonor.sdk.client;

import android.content.Context;

public class TokenSuccessListener implements e.i.b.c.n.f_2<e.i.b.c.k.d_2> {
    public final SafetyNetAttestor owner;
    public final Context context;

    public TokenSuccessListener(SafetyNetAttestor owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onSuccess(e.i.b.c.k.d_2 innerTask) {
        SafetyNetAttestor.requestAttestation(owner, context, innerTask.c());
    }
}
