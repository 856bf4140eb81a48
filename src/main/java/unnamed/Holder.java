package unnamed;

/** A mutable slot a lambda can write to. */
public final class Holder {
	public Object value;
}
