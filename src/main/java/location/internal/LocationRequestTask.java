package location.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.LocationRequest;

/**
 * kind 0 calls k on the client with the listener and request; any other value calls l with the
 * same arguments.
 */
public final class LocationRequestTask implements RemoteCall {
    public final int kind;
    public final LocationRequest request;
    public final D_2 listener;

    public LocationRequestTask(D_2 listener, LocationRequest locationRequest, int i) {
        this.kind = i;
        this.listener = listener;
        this.request = locationRequest;
    }

    @Override
    public final void accept(Object clientObject, Object sourceObject) {
        switch (this.kind) {
            case 0:
                m0_2 locationClient = (m0_2) clientObject;
                u0.i_2 taskCompletionSource = (u0.i_2) sourceObject;
                Api.ClientKey clientKey = E.a;
                locationClient.k(this.listener, this.request, taskCompletionSource);
                return;
            default:
                m0_2 updatesClient = (m0_2) clientObject;
                u0.i_2 updatesSource = (u0.i_2) sourceObject;
                Api.ClientKey updatesClientKey = E.a;
                updatesClient.l(this.listener, this.request, updatesSource);
                return;
        }
    }
}
