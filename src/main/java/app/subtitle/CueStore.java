/*
 * A contract for storing timed subtitle cues: adding them, discarding old ones, finding change
 * times around a time and listing the cues active at a time.
 */
package app.subtitle;

import collect.ReadOnlyList;

import io.bidmachine.media3.extractor.text.CuesWithTiming;

public interface CueStore {

    void clear();

    boolean addCues(CuesWithTiming cues, long arrivedAtUs);

    void discardCuesBeforeTimeUs(long timeUs);

    long getNextCueChangeTimeUs(long timeUs);

    long getPreviousCueChangeTimeUs(long timeUs);

    ReadOnlyList getCuesAtTimeUs(long timeUs);
}
