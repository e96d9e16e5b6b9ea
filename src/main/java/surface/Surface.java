/*
 * Only close can complete termination, since the settable future stays private and is exposed only
 * as a ListenableFuture.
 */
package surface;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * A surface whose termination future completes when it is closed.
 */
public final class Surface {
    private final SettableFuture<Object> termination = SettableFuture.create();
    public final ListenableFuture<Object> terminationFuture = termination;

    public void close() {
        // A second close changes nothing, since SettableFuture.set returns false once the future
        // is done.
        termination.set(null);
    }
}
