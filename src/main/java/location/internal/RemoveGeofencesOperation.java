package location.internal;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.Preconditions;

/**
 * Removes every geofence registered with the PendingIntent; a null intent fails before any remote
 * call.
 */
public final class RemoveGeofencesOperation extends O_2 {
    public final PendingIntent pendingIntent;

    public RemoveGeofencesOperation(GoogleApiClient googleApiClient, PendingIntent pendingIntent) {
        super(googleApiClient);
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void doExecute(Api.AnyClient anyClient) {
        m0_2 locationClient = (m0_2) anyClient;
        PendingIntent pendingIntent = this.pendingIntent;
        Preconditions.checkNotNull(pendingIntent, "PendingIntent can not be null.");
        // No id list is given, so removal is keyed by the intent alone.
        s0_2 removalRequest = new s0_2(null, pendingIntent, "");
        u0.i_2 taskCompletionSource = new u0.i_2();
        taskCompletionSource.a.f(new A_2(this, 1));
        locationClient.g(removalRequest, taskCompletionSource);
    }
}
