/*
 * Camera contracts: release hands back a future for tracking completion, and a frame listener is
 * given the source, from which it pulls the newest image itself.
 */
package app.core

import app.listenable.ListenableResult

/** A camera that the repository can release. */
interface CameraHandle : surface.CameraHandle {
    fun release(): ListenableResult
}

interface CameraInfo

/** Gives the newest image, or null when there is none. */
interface ImageSource {
    fun acquireLatestImage(): AutoCloseable?
}

interface FrameListener {
    fun onImageAvailable(source: ImageSource)
}
