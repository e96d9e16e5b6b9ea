package surface;

/**
 * A camera, as the surface code refers to it.
 */
public interface CameraHandle {
}
