package location.internal;

import android.location.Location;
import android.os.Parcel;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.ICancelToken;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.zzo;
import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * One class serves several callback roles; kind selects the remote call in accept, and captured
 * holds the object each role works on.
 */
public final class TaskDispatcher implements RemoteCall, u0.d_2, J.w_2, K.t_2 {
    public final int kind;
    public final Object captured;

    @Override
    public final J.B0_2 f(View view, J.B0_2 insets) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.captured;
        if (!Objects.equals(coordinatorLayout.n, insets)) {
            coordinatorLayout.n = insets;
            // Drawing stays enabled while there is a top inset to paint behind or a background
            // exists.
            boolean z = insets.d() > 0;
            coordinatorLayout.o = z;
            coordinatorLayout.setWillNotDraw(!z && coordinatorLayout.getBackground() == null);
            J.z0_2 impl = insets.a;
            if (!impl.m()) {
                int childCount = coordinatorLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = coordinatorLayout.getChildAt(i);
                    WeakHashMap viewMap = J.W_2.a;
                    // The loop only breaks early; it never changes a child, so every pass ends in
                    // the layout request below.
                    if (childAt.getFitsSystemWindows() && ((v.d_2) childAt.getLayoutParams()).a != null && impl.m()) {
                        break;
                    }
                }
            }
            coordinatorLayout.requestLayout();
        }
        return insets;
    }

    @Override
    public final void onComplete(u0.h_2 task) {
        if (!task.d()) {
            Exception exception = task.b();
            // A failed task must carry an exception, since it is passed straight on to the
            // captured source.
            Objects.requireNonNull(exception);
            ((u0.i_2) this.captured).b(exception);
        }
    }

    @Override
    public final boolean a(View view) {
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) this.captured;
        boolean r = swipeDismissBehavior.r(view);
        if (r) {
            WeakHashMap viewMap = J.W_2.a;
            boolean z = false;
            // A layout direction of 1 is right-to-left.
            if (view.getLayoutDirection() == 1) {
                z = true;
            }
            int direction = swipeDismissBehavior.d;
            // Dismiss to the left for start-to-end in RTL or end-to-start in LTR.
            if ((direction == 0 && z) || (direction == 1 && !z)) {
                view.offsetLeftAndRight(-view.getWidth());
            } else {
                view.offsetLeftAndRight(view.getWidth());
            }
            view.setAlpha(0.0f);
            return true;
        }
        return false;
    }

    public TaskDispatcher(int i, Object obj) {
        this.kind = i;
        this.captured = obj;
    }

    @Override
    public final void accept(Object clientObject, Object sourceObject) {
        switch (this.kind) {
            case 0:
                m0_2 locationClient = (m0_2) clientObject;
                u0.i_2 taskCompletionSource = (u0.i_2) sourceObject;
                Api.ClientKey clientKey = E.a;
                locationClient.c((Location) this.captured, taskCompletionSource);
                return;
            case 1:
                u0.i_2 resultSource = (u0.i_2) sourceObject;
                m0_2 currentClient = (m0_2) clientObject;
                Api.ClientKey currentClientKey = E.a;
                currentClient.getClass();
                // Prefer the newest service call the remote side supports, then the older one,
                // then fall back to location updates.
                boolean supportsFeature = currentClient.h(zzo.zzj);
                Object request = this.captured;
                if (supportsFeature) {
                    GoogleLocationManagerService service = (GoogleLocationManagerService) currentClient.getService();
                    Z_2 callback = new Z_2(1, resultSource);
                    CurrentLocationRequest currentLocationRequest = (CurrentLocationRequest) request;
                    // The callback is wrapped in a receiver for transaction 92, while transaction
                    // 87 takes the bare callback binder.
                    o0_2 receiver = new o0_2(4, null, callback, null, null);
                    GoogleLocationManagerServiceProxy googleLocationManagerServiceProxy = (GoogleLocationManagerServiceProxy) service;
                    Parcel data = googleLocationManagerServiceProxy.zza();
                    J_2.b(data, currentLocationRequest);
                    J_2.b(data, receiver);
                    Parcel reply = googleLocationManagerServiceProxy.zzb(92, data);
                    // The returned cancel token is read to consume the reply but is not kept, so
                    // this request cannot be cancelled from here.
                    ICancelToken.Stub.asInterface(reply.readStrongBinder());
                    reply.recycle();
                } else if (currentClient.h(zzo.zze)) {
                    GoogleLocationManagerService service = (GoogleLocationManagerService) currentClient.getService();
                    Z_2 callback = new Z_2(1, resultSource);
                    CurrentLocationRequest currentLocationRequest = (CurrentLocationRequest) request;
                    GoogleLocationManagerServiceProxy googleLocationManagerServiceProxy = (GoogleLocationManagerServiceProxy) service;
                    Parcel data = googleLocationManagerServiceProxy.zza();
                    J_2.b(data, currentLocationRequest);
                    data.writeStrongBinder(callback.asBinder());
                    Parcel reply = googleLocationManagerServiceProxy.zzb(87, data);
                    ICancelToken.Stub.asInterface(reply.readStrongBinder());
                    reply.recycle();
                } else {
                    // Fall back to a one-shot location update request built from the current-location request.
                    ListenerHolder createListenerHolder = ListenerHolders.createListenerHolder(new a0_2(currentClient, resultSource), z0_2.INSTANCE, "GetCurrentLocation");
                    Objects.requireNonNull(createListenerHolder.getListenerKey());
                    G.c_2 listener = new G.c_2(createListenerHolder, 17, resultSource);
                    u0.i_2 updatesSource = new u0.i_2();
                    CurrentLocationRequest currentLocationRequest = (CurrentLocationRequest) request;
                    // An interval of 0 and a minimum update interval of 0 ask for the first fix as
                    // soon as possible.
                    LocationRequest.Builder builder = new LocationRequest.Builder(currentLocationRequest.getPriority(), 0);
                    builder.setMinUpdateIntervalMillis(0);
                    builder.setDurationMillis(currentLocationRequest.getDurationMillis());
                    builder.setGranularity(currentLocationRequest.getGranularity());
                    builder.setMaxUpdateAgeMillis(currentLocationRequest.getMaxUpdateAgeMillis());
                    builder.zzb(currentLocationRequest.zza());
                    builder.zza(currentLocationRequest.zzb());
                    // Waits for an accurate fix rather than taking the first coarse one.
                    builder.setWaitForAccurateLocation(true);
                    builder.zzc(currentLocationRequest.zzc());
                    currentClient.l(listener, builder.build(), updatesSource);
                    // Any failure to register the updates is passed on to resultSource by kind 4.
                    updatesSource.a.f(new TaskDispatcher(4, resultSource));
                }
                return;
            case 2:
                List list = (List) this.captured;
                Preconditions.checkNotNull(list, "geofence can't be null.");
                // An empty id list is rejected before any remote call.
                Preconditions.checkArgument(!list.isEmpty(), "Geofences must contains at least one id.");
                ((m0_2) clientObject).g(new s0_2(list, null, ""), (u0.i_2) sourceObject);
                return;
            default:
                LocationSettingsRequest locationSettingsRequest = (LocationSettingsRequest) this.captured;
                Preconditions.checkArgument(locationSettingsRequest != null, "locationSettingsRequest can't be null");
                GoogleLocationManagerService settingsService = (GoogleLocationManagerService) ((m0_2) clientObject).getService();
                X_2 settingsCallback = new X_2((u0.i_2) sourceObject);
                GoogleLocationManagerServiceProxy settingsProxy = (GoogleLocationManagerServiceProxy) settingsService;
                Parcel settingsData = settingsProxy.zza();
                J_2.b(settingsData, locationSettingsRequest);
                settingsData.writeStrongBinder(settingsCallback.asBinder());
                // The trailing null string fills a slot the transaction layout requires.
                settingsData.writeString(null);
                settingsProxy.zzc(63, settingsData);
                return;
        }
    }
}
