package location.internal;

import android.os.IInterface;

/**
 * Marker interface for the location manager binder; calls go through the proxy's transactions.
 */
public interface GoogleLocationManagerService extends IInterface {
}
