/*
 * Pairs two SizeInfo values; without equals or hashCode, a map finds a key only by the same
 * object.
 */
package stream;

import spec.SizeInfo;

public final class StreamKey {
    public final SizeInfo primary;
    public final SizeInfo secondary;

    public StreamKey(SizeInfo primary, SizeInfo secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
