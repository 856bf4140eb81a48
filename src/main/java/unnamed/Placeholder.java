package unnamed;

/** A Pair of a text key and its value, as BrowserText uses it. */
public class Placeholder extends Pair {
	public Placeholder(Object first, Object second) {
		super(first, second);
	}
}
