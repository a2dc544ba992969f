package location.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.location.LocationRequest;

public final class GoogleLocationManagerServiceProxy extends a_2 implements GoogleLocationManagerService {
    public GoogleLocationManagerServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    /**
     * One-way transaction 59 with the availability request parcelled in.
     */
    public final void requestLocationAvailability(q0_2 updateData) {
        Parcel data = zza();
        J_2.b(data, updateData);
        zzc(59, data);
    }

    /**
     * Argument order in the parcel must match the remote side: receiver, request, then callback
     * binder.
     */
    public final void requestLocationUpdates(o0_2 receiver, LocationRequest locationRequest, b0_2 callback) {
        Parcel data = zza();
        J_2.b(data, receiver);
        J_2.b(data, locationRequest);
        data.writeStrongBinder(callback.asBinder());
        zzc(88, data);
    }
}
