/*
 * Dispatcher is a Runnable that performs one follow-up step, chosen by kind, on two untyped
 * operands. Kind 12 ends a camera's release on a CaptureSession, kind 1 completes b, and any other
 * kind replies null to a and then completes b. ShutdownState pairs a session with its executor.
 */
package app.camerax

import android.view.Display
import app.capture.CaptureSession
import app.concurrent.Completer
import app.core.CameraInfo
import app.core.ImageSource
import app.dispatch.RequestHandler
import java.util.concurrent.Executor

/** A shutdown of the cameras held by [session]; its completion is reported on [executor]. */
class ShutdownState(val session: CaptureSession, val executor: Executor)

/** The follow-up step of one [CallbackAdapter] role, chosen by [kind]. */
class Dispatcher(private val kind: Int, private val a: Any?, private val b: Any?) : Runnable {
    override fun run() {
        when (kind) {
            12 -> {
                // One camera finished releasing; the last one completes the pending shutdown.
                val session = a as CaptureSession
                // holder is the lock that guards frameIndex. The last removal sets the bitmapById
                // completer and then clears bitmapById and lookupMap.
                synchronized(session.holder) {
                    val releasing = session.frameIndex as HashSet<*>
                    releasing.remove(b)
                    if (releasing.isEmpty()) {
                        (session.bitmapById as Completer).set(null)
                        session.bitmapById = null
                        session.lookupMap = null
                    }
                }
            }
            1 -> (b as Completer).set(null)
            else -> {
                (a as RequestHandler).reply(null)
                (b as Completer).set(null)
            }
        }
    }
}

/** Counts the frames that arrive and drains each one. */
class FrameTracker {
    val lock = Any()
    var frameCount = 0

    fun onFrame(source: ImageSource) {
        // acquireLatestImage may give null, and in that case nothing is closed.
        source.acquireLatestImage()?.close()
    }
}

class ImageException(message: String, cause: Throwable?) : Exception(message, cause)

class DisplayPointFactory(val display: Display, val cameraInfo: CameraInfo, val x: Float, val y: Float)
