package app.listenable

import com.google.common.util.concurrent.ListenableFuture

/** A future that takes listeners. */
interface ListenableResult : ListenableFuture<Any?>
