/*
 * Untyped holder; each field needs a cast to the type its doc names.
 */
package core;

/**
 * config holds a ProcessorConfig, primaryHandle and secondaryHandle a ProcessorHandle each.
 */
public final class ImageCallback {
    public Object config;
    public Object primaryHandle;
    public Object secondaryHandle;
}
