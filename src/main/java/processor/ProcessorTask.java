/*
 * Runnable for surface termination: it releases the handle if there is one, then always logs the
 * output index, for example "Output 1 terminated".
 */
package processor;

import camera.ProcessorHandle;

import log.Logger;

/**
 * Runs once an output's surface has terminated: releases its handle, when there is one.
 */
public final class ProcessorTask implements Runnable {
    private final ProcessorHandle handle;
    private final int index;

    public ProcessorTask(ProcessorHandle handle, int index) {
        this.handle = handle;
        this.index = index;
    }

    @Override
    public void run() {
        // A null handle is allowed; then only the log line runs.
        if (this.handle != null) {
            this.handle.release();
        }
        Logger.debug("ProcessorTask", "Output " + this.index + " terminated");
    }
}
