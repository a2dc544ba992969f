package location.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.LastLocationRequest;

/**
 * One shared instance per operation; kind picks the branch in accept, a and then.
 */
public final class LocationOperationType implements u0.b_2, RemoteCall, C_2 {
    public static final LocationOperationType CLEAR_OP = new LocationOperationType(6);
    public static final LocationOperationType CURRENT_LOCATION_CALLBACK_OP = new LocationOperationType(1);
    public static final LocationOperationType CURRENT_LOCATION_OP = new LocationOperationType(0);
    public static final LocationOperationType FLUSH_LOCATIONS_OP = new LocationOperationType(5);
    public static final LocationOperationType LAST_LOCATION_OP = new LocationOperationType(2);
    public static final LocationOperationType NOTIFY_OP = new LocationOperationType(9);
    public static final LocationOperationType REGISTER_AVAILABILITY_OP = new LocationOperationType(4);
    public static final LocationOperationType REMOVE_UPDATES_OP = new LocationOperationType(3);
    public static final LocationOperationType SET_BATCHING_OP = new LocationOperationType(8);
    public static final LocationOperationType SET_MOCK_OP = new LocationOperationType(7);
    public final int kind;

    public LocationOperationType(int i) {
        this.kind = i;
    }

    @Override
    public final void accept(Object clientObject, Object sourceObject) {
        switch (this.kind) {
            // Asks for the last location with a default request.
            case 2:
                ((m0_2) clientObject).j(new LastLocationRequest.Builder().build(), (u0.i_2) sourceObject);
                return;
            case 4:
                u0.i_2 taskCompletionSource = (u0.i_2) sourceObject;
                GoogleLocationManagerService service = (GoogleLocationManagerService) ((m0_2) clientObject).getService();
                W_2 availabilityCallback = new W_2(null, taskCompletionSource);
                GoogleLocationManagerServiceProxy googleLocationManagerServiceProxy = (GoogleLocationManagerServiceProxy) service;
                Parcel data = googleLocationManagerServiceProxy.zza();
                // Read for its side effect only; the callback binder is the sole argument.
                int i = J_2.a;
                data.writeStrongBinder(availabilityCallback.asBinder());
                googleLocationManagerServiceProxy.zzc(67, data);
                return;
            case 5:
                ((m0_2) clientObject).q((u0.i_2) sourceObject);
                return;
            case 6:
                ((m0_2) clientObject).r((u0.i_2) sourceObject);
                return;
            // Kinds without a branch, such as 0, 1, 3, 7, 8 and 9, all send transaction 95.
            default:
                u0.i_2 defaultSource = (u0.i_2) sourceObject;
                GoogleLocationManagerService defaultService = (GoogleLocationManagerService) ((m0_2) clientObject).getService();
                Z_2 defaultCallback = new Z_2(3, defaultSource);
                GoogleLocationManagerServiceProxy defaultProxy = (GoogleLocationManagerServiceProxy) defaultService;
                Parcel defaultData = defaultProxy.zza();
                J_2.c(defaultData, defaultCallback);
                defaultProxy.zzc(95, defaultData);
                return;
        }
    }

    @Override
    public final void a(m0_2 locationClient, ListenerHolder.ListenerKey listenerKey, boolean z, u0.i_2 taskCompletionSource) {
        switch (this.kind) {
            case 3:
                locationClient.o(listenerKey, z, taskCompletionSource);
                return;
            default:
                locationClient.n(listenerKey, z, taskCompletionSource);
                return;
        }
    }

    @Override
    public final Object then(u0.h_2 task) {
        switch (this.kind) {
            case 0:
                Api.ClientKey clientKey = E.a;
                return null;
            case 1:
                Api.ClientKey callbackClientKey = E.a;
                return null;
            default:
                return null;
        }
    }
}
