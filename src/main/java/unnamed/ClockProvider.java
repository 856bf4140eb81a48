/*
 * Declares four clock queries; three of them take a time, and two also take a period.
 */
package unnamed;

/** A playback clock. */
public interface ClockProvider {
	long getCurrentTime();

	long getSpeed(long timeUs);

	long getRate(long timeUs, long periodUs);

	long resolveTime(long timeUs, long periodUs);
}
