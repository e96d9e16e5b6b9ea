/*
 * Immutable surface configuration: the main surface, the surfaces sharing it, and an optional
 * mirror mode, group id and dynamic range. The boxed Integers may be null, and sharedSurfaces is
 * kept as given, not copied.
 */
package surface;

import camera.DynamicRange;

import java.util.List;

public final class SurfaceConfig {
    public final Surface surface;
    public final List sharedSurfaces;
    public final Integer mirrorMode;
    public final Integer surfaceGroupId;
    public final DynamicRange dynamicRange;

    public SurfaceConfig(Surface surface, List sharedSurfaces, Integer mirrorMode, Integer surfaceGroupId, DynamicRange dynamicRange) {
        this.surface = surface;
        this.sharedSurfaces = sharedSurfaces;
        this.mirrorMode = mirrorMode;
        this.surfaceGroupId = surfaceGroupId;
        this.dynamicRange = dynamicRange;
    }
}
