package caption;

/**
 * Marks caption text that is dropped when the cues are built.
 */
public final class SpanMarker {
}
