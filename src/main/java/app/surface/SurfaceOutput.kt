/*
 * Holds a processor's surface and both output specs, with a close future built as the object is
 * made.
 */
package app.surface

import app.camerax.CallbackAdapter
import app.concurrent.CallbackToFutureAdapter
import app.concurrent.Completer

typealias PendingFuture = edge.PendingFuture

/** A surface handed to a processor, with its format and both output specs; [close] completes [closeFuture]. */
class SurfaceOutput(val surface: Any?, val format: Int, val primary: Any?, val secondary: Any?) {
    var closeCompleter: Completer? = null
    val closeFuture = CallbackToFutureAdapter.getFuture(CallbackAdapter(21, this))

    fun close() {
        // closeCompleter must be set first; while it is null, the !! throws NullPointerException.
        closeCompleter!!.set(null)
    }
}
