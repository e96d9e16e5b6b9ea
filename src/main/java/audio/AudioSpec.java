/*
 * Immutable audio settings: bitrate and sample rate as ranges, and source, source format and
 * channel count as boxed Integers that may be null. Nothing is checked, and the ranges are kept as
 * given.
 */
package audio;

import android.util.Range;

public final class AudioSpec {
    public final Range bitrate;
    public final Integer source;
    public final Integer sourceFormat;
    public final Range sampleRate;
    public final Integer channelCount;

    public AudioSpec(Range bitrate, Integer source, Integer sourceFormat, Range sampleRate, Integer channelCount) {
        this.bitrate = bitrate;
        this.source = source;
        this.sourceFormat = sourceFormat;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }
}
