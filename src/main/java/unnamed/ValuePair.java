package unnamed;

/** A Pair, under the name the browser code uses. */
public class ValuePair extends Pair {
	public ValuePair(Object first, Object second) {
		super(first, second);
	}
}
