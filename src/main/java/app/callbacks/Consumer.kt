/*
 * Consumer takes one value; Transformer maps a value to a ListenableResult or null.
 */
package app.callbacks

import app.listenable.ListenableResult

interface Consumer {
    fun accept(o: Any?)
}

/** Turns a value into a future of the next value. */
interface Transformer {
    fun apply(o: Any?): ListenableResult?
}
