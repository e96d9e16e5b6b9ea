/*
 * A Guava AbstractFuture whose set and setException are made public and which is completed through
 * a Completer. While pending, its toString shows tag=[label].
 */
package app.concurrent

import app.listenable.ListenableResult
import com.google.common.util.concurrent.AbstractFuture

/** Receives the completer of a new future; what it returns labels the future while it is pending. */
fun interface Resolver {
    fun attachCompleter(completer: Completer): Any?
}

/** Completes its future from outside. */
class Completer(private val future: CompleterFuture) {
    /**
     * Returns false when the future is already done, as AbstractFuture.set does.
     */
    fun set(value: Any?): Boolean = future.set(value)
}

/** A future completed through its [Completer]. */
class CompleterFuture : AbstractFuture<Any?>(), ListenableResult {
    var label: Any? = null

    public override fun set(value: Any?): Boolean = super.set(value)

    public override fun setException(throwable: Throwable): Boolean = super.setException(throwable)

    override fun pendingToString(): String = "tag=[$label]"
}
