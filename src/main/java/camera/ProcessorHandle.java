/*
 * ProcessorTask calls release only when its handle is non-null, then logs.
 */
package camera;

/**
 * A processor's hold on an output, released once the output's surface has terminated.
 */
public interface ProcessorHandle {
    void release();
}
