/*
 * Mutable per-stream state. checkNotClosed throws IllegalStateException once closed is true, and
 * nothing in this class sets or clears that flag.
 */
package edge;

import camera.OutputSpec;

/**
 * One stream's output spec and the state of its consumer link.
 */
public final class StreamConfig {
    public OutputSpec spec;
    public boolean hasCameraTransform;
    public boolean linked;
    public PendingFuture pending;
    public boolean closed;

    public void checkNotClosed() {
        if (this.closed) {
            throw new IllegalStateException("Consumer was closed.");
        }
    }
}
