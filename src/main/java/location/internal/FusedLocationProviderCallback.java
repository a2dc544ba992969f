package location.internal;

import android.os.IInterface;

/**
 * Callback the location service invokes with availability changes and location results.
 */
public interface FusedLocationProviderCallback extends IInterface {
    void onLocationAvailability();

    void onLocationResult(D0_2 locationResult);
}
