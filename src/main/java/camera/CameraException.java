/*
 * Checked exception carrying only a message, thrown by CameraFactory.getCamera.
 */
package camera;

public class CameraException extends Exception {
    public CameraException(String message) {
        super(message);
    }
}
