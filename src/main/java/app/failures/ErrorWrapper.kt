/*
 * Builds the three-element error reply for any throwable.
 */
package app.failures

import android.util.Log
import app.pigeon.PigeonError

object ErrorWrapper {
    /** The error reply: code, message and details. */
    @JvmStatic
    fun fromThrowable(t: Throwable): List<Any?> = if (t is PigeonError) {
        listOf(t.code, t.message, t.details)
    } else {
        // Example: IllegalStateException("boom") with no cause gives "IllegalStateException",
        // "java.lang.IllegalStateException: boom" and "Cause: null, Stacktrace: ...".
        listOf(t.javaClass.simpleName, t.toString(), "Cause: " + t.cause + ", Stacktrace: " + Log.getStackTraceString(t))
    }
}
