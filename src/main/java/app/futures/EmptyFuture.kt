/*
 * A result callback, and one shared future completed with null when the object is first loaded.
 */
package app.futures

import app.concurrent.CompleterFuture

/** Receives the result of a future. */
interface Callback {
    fun onResult(o: Any?)
}

object EmptyFuture {
    /** Already completed with null. */
    @JvmField
    val EMPTY = CompleterFuture().apply { set(null) }
}
