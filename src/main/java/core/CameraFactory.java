/*
 * Base for camera sources: the id list is fixed at construction and not copied, and subclasses
 * open a camera by id or throw CameraException.
 */
package core;

import camera.CameraException;

import java.util.List;

/**
 * Names the available cameras and opens each one.
 */
public abstract class CameraFactory {
    public final List<String> cameraIds;

    protected CameraFactory(List<String> cameraIds) {
        this.cameraIds = cameraIds;
    }

    public abstract Object getCamera(String cameraId) throws CameraException;
}
