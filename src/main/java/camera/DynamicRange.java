/*
 * Empty type; SurfaceConfig keeps one as a surface's dynamic range.
 */
package camera;

public final class DynamicRange {
}
