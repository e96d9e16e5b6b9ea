/*
 * Mutable placement holder; unset fields keep Java's zero defaults, and its fields match
 * CaptionBuilder's placement fields.
 */
package caption;

/**
 * The placement and size of one caption region.
 */
public final class CaptionStyle {
    public float line;
    public int lineAnchor;
    public float position;
    public float width;
    public float height;
    public int verticalType;
    public int lineType;
    public float textSize;
    public int textSizeType;
}
