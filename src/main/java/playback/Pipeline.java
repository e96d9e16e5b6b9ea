/*
 * Callers map a time to an event index, read event times by index, and build cues for a time.
 */
package playback;

import java.util.List;

/**
 * Timed captions: the event times in order and the cues at a time.
 */
public interface Pipeline {
    int findTimestampIndex(long timeUs);

    long getTimestamp(int index);

    int size();

    List buildCaptions(long timeUs);
}
