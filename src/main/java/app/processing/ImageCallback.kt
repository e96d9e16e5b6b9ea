/*
 * Contract for receiving images, plus KeyEventHolder, which keeps a sink of any type.
 */
package app.processing

import app.errors.ErrorEvent

/** Receives images; errors are reported only while [errorState] is set. */
interface ImageCallback {
    val errorState: Any?

    fun onImage(image: AutoCloseable)

    fun reportError(event: ErrorEvent)
}

class KeyEventHolder(val sink: Any?)
