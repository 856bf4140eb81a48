package unnamed;

/** A value made on first use. */
public interface LazyValue {
	Object getValue();
}
