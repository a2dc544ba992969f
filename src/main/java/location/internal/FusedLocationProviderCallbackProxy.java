package location.internal;

import android.os.IBinder;

/**
 * Binder proxy for the fused location callback; the descriptor string must match the remote stub's
 * interface token.
 */
public final class FusedLocationProviderCallbackProxy extends a_2 implements FusedLocationProviderCallback {
    public FusedLocationProviderCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}
