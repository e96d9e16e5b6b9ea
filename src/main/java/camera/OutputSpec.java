/*
 * Immutable shape of one output; PendingStep hands two of these into every SurfaceOutput as
 * primary and secondary. Nothing checks rotationDegrees' range, and cropRect is a mutable Rect, so
 * its contents can still change after construction.
 */
package camera;

import android.graphics.Rect;
import android.util.Size;

import surface.CameraHandle;

/**
 * How one output is shaped: its size, crop, rotation and mirroring, and the camera whose
 * transform applies (null for none).
 */
public final class OutputSpec {
    public final Size resolution;
    public final Rect cropRect;
    public final CameraHandle camera;
    public final int rotationDegrees;
    public final boolean mirroring;

    public OutputSpec(Size resolution, Rect cropRect, CameraHandle camera, int rotationDegrees, boolean mirroring) {
        this.resolution = resolution;
        this.cropRect = cropRect;
        this.camera = camera;
        this.rotationDegrees = rotationDegrees;
        this.mirroring = mirroring;
    }
}
