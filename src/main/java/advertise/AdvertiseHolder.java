/*
 * A mutable holder for one AdvertiseCallback, replaced by direct assignment.
 */
package advertise;

import android.bluetooth.le.AdvertiseCallback;

/**
 * Holds the callback that learns whether advertising started.
 */
public final class AdvertiseHolder {
    public AdvertiseCallback callback;
}
