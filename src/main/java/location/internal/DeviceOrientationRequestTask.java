package location.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.DeviceOrientationRequest;

/**
 * kind 0 and any other value make the same client call; the switch only keeps the dispatch form.
 */
public final class DeviceOrientationRequestTask implements RemoteCall {
    public final int kind;
    public final DeviceOrientationRequest request;
    public final ListenerHolder listenerHolder;

    public DeviceOrientationRequestTask(ListenerHolder listenerHolder, DeviceOrientationRequest deviceOrientationRequest, int i) {
        this.kind = i;
        this.listenerHolder = listenerHolder;
        this.request = deviceOrientationRequest;
    }

    @Override
    public final void accept(Object clientObject, Object sourceObject) {
        switch (this.kind) {
            case 0:
                m0_2 locationClient = (m0_2) clientObject;
                u0.i_2 taskCompletionSource = (u0.i_2) sourceObject;
                Api.ClientKey clientKey = E.a;
                locationClient.d(this.listenerHolder, this.request, taskCompletionSource);
                return;
            default:
                ((m0_2) clientObject).d(this.listenerHolder, this.request, (u0.i_2) sourceObject);
                return;
        }
    }
}
