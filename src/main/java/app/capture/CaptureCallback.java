/*
 * Callback pair that reports a capture session's success or failure.
 */
package app.capture;

public interface CaptureCallback {
    void onSuccess(CaptureSession captureSession);

    void onFailure(CaptureSession captureSession);
}
