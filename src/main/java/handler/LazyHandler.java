/*
 * Marker-interface implementation that only keeps a fixed reference to one capture session.
 */
package handler;

import app.capture.CaptureSession;

import callback.CallbackHandler;

public final class LazyHandler implements CallbackHandler {
    public final CaptureSession session;

    public LazyHandler(CaptureSession session) {
        this.session = session;
    }
}
