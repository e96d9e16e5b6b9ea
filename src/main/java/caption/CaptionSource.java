/*
 * Turns a tree of timed caption nodes into per-region text and images for one moment.
 * collectEventTimes gathers every boundary in sorted order. For a chosen time, collectText walks
 * the active nodes depth-first, appending to each region's builder and recording each node's
 * range. applyRegions must follow for the same time and builders, because it styles exactly those
 * recorded ranges. In every walk an inactive node hides its whole subtree, and a child inherits
 * its parent's resolved region.
 */
package caption;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Pair;

import cue.CaptionBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One node of a timed caption tree. Times are in microseconds; an UNSET start or end leaves that
 * side open. A node shows in its own region, or in its parent's when regionId is empty.
 */
public final class CaptionSource {
    public static final long UNSET = -9223372036854775807L;
    public long start = UNSET;
    public long end = UNSET;
    public String regionId = "";
    public String imageId;
    public String[] styleIds = {};
    public String text;
    public boolean lineBreak;
    /**
     * Every walk visits these in insertion order, which sets the text order in each region.
     */
    public final List<CaptionSource> children = new ArrayList<>();
    // Where this node's text lies in its region's builder, from the last collectText.
    private int rangeStart;
    private int rangeEnd;

    public CaptionSource add(CaptionSource child) {
        this.children.add(child);
        return this;
    }

    /**
     * Start is inclusive and end exclusive: with start 1000 and end 2000, times 1000 and 1999 are
     * active and 2000 is not.
     */
    private boolean isActive(long timeUs) {
        return (this.start == UNSET || this.start <= timeUs) && (this.end == UNSET || timeUs < this.end);
    }

    private String resolve(String region) {
        return this.regionId.isEmpty() ? region : this.regionId;
    }

    /** Adds every start and end that is set, in the whole tree. */
    public void collectEventTimes(TreeSet<Long> times, boolean descendant) {
        // The TreeSet sorts and merges duplicates: a root 0..5000 with a child 1000..5000 gives
        // {0, 1000, 5000}.
        if (this.start != UNSET) {
            times.add(this.start);
        }
        if (this.end != UNSET) {
            times.add(this.end);
        }
        for (var child : this.children) {
            child.collectEventTimes(times, true);
        }
    }

    /** Adds a (region, image id) pair for each image node active at the time. */
    public void collectImages(long timeUs, String region, List images) {
        // Returning here skips every descendant too, even ones whose own times would match.
        if (!isActive(timeUs)) {
            return;
        }
        var own = resolve(region);
        // The image goes under the resolved region, so a node without its own region reports its
        // parent's.
        if (this.imageId != null) {
            images.add(new Pair<>(own, this.imageId));
        }
        for (var child : this.children) {
            child.collectImages(timeUs, own, images);
        }
    }

    /** Appends the text active at the time to its region's builder, and notes this node's range. */
    public void collectText(long timeUs, boolean descendant, String region, TreeMap<String, CaptionBuilder> builders) {
        // Cleared first, so a node skipped at this time keeps no range from an earlier call.
        this.rangeStart = 0;
        this.rangeEnd = 0;
        if (!isActive(timeUs)) {
            return;
        }
        var own = resolve(region);
        // Measured before this node's text, so it marks where the node begins in its region.
        this.rangeStart = length(builders.get(own));
        // lineBreak wins over text: a node with both appends only a newline.
        if (this.text != null || this.lineBreak) {
            // The cast needs builder.text to be a SpannableStringBuilder, as builders made here
            // are; a supplied builder holding another CharSequence throws ClassCastException.
            var builder = builders.get(own);
            // Builders are made only for regions that get text, so a region with none never
            // appears in the map.
            if (builder == null) {
                builder = new CaptionBuilder();
                builder.text = new SpannableStringBuilder();
                builders.put(own, builder);
            }
            ((SpannableStringBuilder) builder.text).append(this.lineBreak ? "\n" : this.text);
        }
        for (var child : this.children) {
            child.collectText(timeUs, true, own, builders);
        }
        // Measured after the children, so the range covers their text when they share the region:
        // parent "Hi" with child " there" gives "Hi there", child 2..8 and parent 0..8.
        this.rangeEnd = length(builders.get(own));
    }

    /**
     * A region without a builder yet counts as length 0.
     */
    private static int length(CaptionBuilder builder) {
        return builder == null ? 0 : builder.text.length();
    }

    /** Sets, over each active node's range, the span that styles gives for each of its style ids. */
    public void applyRegions(long timeUs, Map styles, HashMap regions, String region, TreeMap<String, CaptionBuilder> builders) {
        if (!isActive(timeUs)) {
            return;
        }
        var own = resolve(region);
        var builder = builders.get(own);
        // Empty ranges get no spans, which also skips nodes that added no text.
        if (builder != null && this.rangeEnd > this.rangeStart) {
            for (var styleId : this.styleIds) {
                // Ids missing from styles are skipped. Setting a span object that is already
                // attached moves it, so one span shared by two nodes ends up only on the later
                // one.
                var span = styles.get(styleId);
                if (span != null) {
                    ((SpannableStringBuilder) builder.text).setSpan(span, this.rangeStart, this.rangeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        for (var child : this.children) {
            child.applyRegions(timeUs, styles, regions, own, builders);
        }
    }
}
