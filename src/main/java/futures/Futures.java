/*
 * Thin static wrappers over Guava's Futures, adapting this code's Transformer to Guava's async
 * transform.
 */
package futures;

import app.callbacks.Transformer;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * Hands on to Guava's futures.
 */
public final class Futures {
    /** Cancelling the returned future leaves the given one running. */
    public static <V> ListenableFuture<V> nonCancelling(ListenableFuture<V> future) {
        // The given future's result or failure still reaches the returned one.
        return com.google.common.util.concurrent.Futures.nonCancellationPropagating(future);
    }

    /** Completes with the future that the transformer returns for the given future's value. */
    public static ListenableFuture<Object> transform(ListenableFuture<Object> future, Transformer transformer, Executor executor) {
        // The transformer runs on executor once the input succeeds. An input failure or a thrown
        // exception fails the result, and cancelling the result also cancels the input.
        return com.google.common.util.concurrent.Futures.transformAsync(future, transformer::apply, executor);
    }

    /**
     * The callback runs on executor; a cancelled future reaches onFailure with a
     * CancellationException.
     */
    public static <V> void addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        com.google.common.util.concurrent.Futures.addCallback(future, callback, executor);
    }
}
