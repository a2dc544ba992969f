package location.internal;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;

/**
 * Adds geofences with a PendingIntent; the completion hook is attached before the call so no
 * result is missed.
 */
public final class AddGeofencesOperation extends O_2 {
    public final GeofencingRequest request;
    public final PendingIntent pendingIntent;

    public AddGeofencesOperation(GoogleApiClient googleApiClient, GeofencingRequest geofencingRequest, PendingIntent pendingIntent) {
        super(googleApiClient);
        this.request = geofencingRequest;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void doExecute(Api.AnyClient anyClient) {
        m0_2 locationClient = (m0_2) anyClient;
        u0.i_2 taskCompletionSource = new u0.i_2();
        taskCompletionSource.a.f(new A_2(this, 1));
        locationClient.f(this.request, this.pendingIntent, taskCompletionSource);
    }
}
