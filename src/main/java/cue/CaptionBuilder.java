/*
 * Mutable per-region collector that CaptionSource fills with text; build turns it into an
 * immutable CaptionCue.
 */
package cue;

import android.graphics.Color;

/**
 * Collects one region's text and placement for a text cue.
 */
public final class CaptionBuilder {
    public CharSequence text;
    public float line;
    public int lineType;
    public int lineAnchor;
    public float position;
    public float size;
    public float textSize;
    public int textSizeType;
    public int verticalType;

    /**
     * Text cues get fixed values: no alignments, no bitmap, positionAnchor 0, bitmapHeight
     * -Float.MAX_VALUE, window colour unset and black, shear 0. The cue keeps this same text
     * object, so changing the text later changes the cue's text.
     */
    public CaptionCue build() {
        return new CaptionCue(this.text, null, null, null, this.line, this.lineType, this.lineAnchor, this.position, 0, this.textSizeType, this.textSize, this.size, -Float.MAX_VALUE, false, Color.BLACK, this.verticalType, 0.0f);
    }
}
