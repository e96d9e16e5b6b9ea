/*
 * Mutable holder; any of the three surfaces may be left null, and outputs is an untyped
 * Collection.
 */
package processor;

import surface.Surface;

import java.util.Collection;

/**
 * The surfaces a processor draws into, and its outputs.
 */
public final class ProcessorConfig {
    public Surface primarySurface;
    public Surface auxiliarySurface;
    public Surface secondarySurface;
    public Collection outputs;
}
