/*
 * Guava future callback: on success it passes the output surface to the session's processor node.
 * On failure it only logs, so the node never hears of it.
 */
package callback;

import app.capture.CaptureSession;

import edge.StreamConfig;

import processor.ProcessorNode;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

/**
 * Hands a linked consumer's output to the session's processor node, held in lookupMap.
 */
public final class CallbackTask implements FutureCallback<Object> {
    private final int kind;
    private final CaptureSession node;
    private final StreamConfig consumer;

    public CallbackTask(int kind, CaptureSession node, StreamConfig consumer) {
        this.kind = kind;
        this.node = node;
        this.consumer = consumer;
    }

    /**
     * lookupMap must hold a ProcessorNode here, or the cast throws ClassCastException.
     */
    @Override
    public void onSuccess(Object output) {
        ((ProcessorNode) this.node.lookupMap).onOutputSurface(output);
    }

    @Override
    public void onFailure(Throwable t) {
        // The error is logged with its stack trace, and nothing is retried.
        Log.e("CallbackTask", "Failed to get the output surface", t);
    }
}
