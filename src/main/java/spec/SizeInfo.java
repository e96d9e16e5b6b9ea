/*
 * Immutable per-output sizing and format, paired by StreamKey. cropRect is a mutable Rect, so its
 * contents can still change after construction.
 */
package spec;

import android.graphics.Rect;

public final class SizeInfo {
    public final Rect cropRect;
    public final int rotationDegrees;
    public final boolean mirroring;
    public final int outputFormat;

    public SizeInfo(Rect cropRect, int rotationDegrees, boolean mirroring, int outputFormat) {
        this.cropRect = cropRect;
        this.rotationDegrees = rotationDegrees;
        this.mirroring = mirroring;
        this.outputFormat = outputFormat;
    }
}
