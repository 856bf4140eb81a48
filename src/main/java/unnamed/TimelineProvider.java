/*
 * Declares lookups over a media timeline, each taking a time and some also a period.
 */
package unnamed;

/** Times of a media timeline. */
public interface TimelineProvider {
	Timeline getTimeline(long timeUs);

	long getEarliestTime(long timeUs);

	long seekToTime(long timeUs, long periodUs);

	long computeDuration(long timeUs, long periodUs);

	long getDefaultTimeUs(long timeUs, long periodUs);
}
