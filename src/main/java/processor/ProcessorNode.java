/*
 * CallbackTask calls this with each output whose future succeeded.
 */
package processor;

/**
 * Receives each output surface once it is ready.
 */
public interface ProcessorNode {
    void onOutputSurface(Object output);
}
