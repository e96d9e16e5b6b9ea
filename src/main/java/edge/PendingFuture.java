/*
 * Holds one future, made once at construction and returned by every getFuture call; completer is a
 * public slot for whoever provides the surface.
 */
package edge;

import app.camerax.CallbackAdapter;
import app.concurrent.CallbackToFutureAdapter;
import app.concurrent.Completer;
import app.concurrent.CompleterFuture;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * A future for the surface that its caller provides through completer.
 */
public final class PendingFuture {
    public Completer completer;
    /**
     * Built during field initialization, so the adapter receives this object before construction
     * has finished.
     */
    private final CompleterFuture future = CallbackToFutureAdapter.getFuture(new CallbackAdapter(20, this));

    public ListenableFuture<Object> getFuture() {
        return this.future;
    }
}
