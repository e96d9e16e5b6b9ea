/*
 * Two one-method callbacks: one sends a message's answer back, the other reports whether a key
 * event was handled.
 */
package app.dispatch

/** Carries the answer to a message back to Dart. */
interface RequestHandler {
    fun reply(reply: Any?)
}

/** Learns whether Dart handled a key event. */
interface KeyEventSink {
    fun handle(handled: Boolean)
}
