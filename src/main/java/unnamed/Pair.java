package unnamed;

/**
 * Two values side by side. ValuePair, Placeholder and Header are the same pair under the names
 * their callers use.
 */
public class Pair {
	public final Object first;
	public final Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}
}
