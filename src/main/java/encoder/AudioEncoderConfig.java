/*
 * Immutable audio encoder settings as plain ints, so unlike AudioSpec none can be null. Capture
 * and encode sample rates are kept apart, so the two can differ, and no value is checked.
 */
package encoder;

public final class AudioEncoderConfig {
    public final int audioSource;
    public final int captureSampleRate;
    public final int encodeSampleRate;
    public final int channelCount;
    public final int audioFormat;

    public AudioEncoderConfig(int audioSource, int captureSampleRate, int encodeSampleRate, int channelCount, int audioFormat) {
        this.audioSource = audioSource;
        this.captureSampleRate = captureSampleRate;
        this.encodeSampleRate = encodeSampleRate;
        this.channelCount = channelCount;
        this.audioFormat = audioFormat;
    }
}
