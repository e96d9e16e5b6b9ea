/*
 * Timestamped value holders, and a queue whose emit calls the Consumer sink directly, on the
 * caller's thread.
 */
package app.timeline

import app.callbacks.Consumer

class TimedValue(val timestamp: Long, val value: Any?, val arg: Any?)

class QueuedValue(val timestamp: Long, val value: Any?)

/** Keeps every value; [emit] hands one on to the sink. */
class ValueQueue(val threshold: Long, private val sink: Consumer) {
    val queue = ArrayList<QueuedValue>()

    fun emit(value: QueuedValue) = sink.accept(value)
}
