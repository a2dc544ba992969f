/*
 * Success listener for Google Play services tasks that hands the task result and the stored Kotlin
 * callback to MainActivity. Action 0 treats the result as received alerts, and any other value
 * passes it to invokeOnPlace.
 */
package com.ralroria.guardian;

import com.google.android.gms.tasks.OnSuccessListener;
import kotlin.jvm.functions.Function1;

public final class MainActivityCallback implements OnSuccessListener {
    public final int action;
    public final Function1 callback;

    public MainActivityCallback(Function1 callback, int action) {
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (this.action) {
            case 0:
                MainActivity.onAlertsReceived(this.callback, result);
                break;
            default:
                MainActivity.invokeOnPlace(this.callback, result);
                break;
        }
    }
}
