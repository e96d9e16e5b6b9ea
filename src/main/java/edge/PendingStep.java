/*
 * Transformer for Futures.transform: once the surface future completes, apply builds a
 * SurfaceOutput from that surface, the fixed format and both specs. Each call makes a fresh
 * output, and a null surface passes through unchecked.
 */
package edge;

import app.callbacks.Transformer;
import app.concurrent.CompleterFuture;
import app.listenable.ListenableResult;
import app.surface.SurfaceOutput;

import camera.OutputSpec;

/**
 * Wraps the surface, once provided, in a SurfaceOutput with the format and both specs.
 */
public final class PendingStep implements Transformer {
    private final StreamConfig consumer;
    private final PendingFuture pending;
    private final int format;
    private final OutputSpec primarySpec;
    private final OutputSpec secondarySpec;

    public PendingStep(StreamConfig consumer, PendingFuture pending, int format, OutputSpec primarySpec, OutputSpec secondarySpec) {
        this.consumer = consumer;
        this.pending = pending;
        this.format = format;
        this.primarySpec = primarySpec;
        this.secondarySpec = secondarySpec;
    }

    @Override
    public ListenableResult apply(Object surface) {
        // An already-set future lets the transformed future complete with the SurfaceOutput
        // straight away, with no further wait.
        var future = new CompleterFuture();
        future.set(new SurfaceOutput(surface, this.format, this.primarySpec, this.secondarySpec));
        return future;
    }
}
