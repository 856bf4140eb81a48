package unnamed;

/** A Pair of a header name and its value. */
public class Header extends Pair {
	public Header(String name, String value) {
		super(name, value);
	}
}
